/*
 * Callbacks for an IAP check: a result with payment params, or an error message.
 */
package com.pritelio.ate.function.checkIAP

import com.pritelio.ate.ParamsPaymentATE
import com.pritelio.ate.models.IAPChecksResult

interface CheckIAPListener {
    fun onIAPCheckSuccess(iAPChecksResult: IAPChecksResult?, params: ParamsPaymentATE)
    fun onIAPCheckFail(e: String?)
}
