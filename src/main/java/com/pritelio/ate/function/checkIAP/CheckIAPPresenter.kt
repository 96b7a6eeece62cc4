/*
 * Wraps PaymentApi.checkIAP_API so the listener gets either a non-null result with a null
 * exception, or a null result with the API's exception.
 */
package com.pritelio.ate.function.checkIAP

import com.pritelio.ate.api.PaymentApi
import com.pritelio.ate.base.BasePresenter
import com.pritelio.ate.models.IAPChecksResult

class CheckIAPPresenter : BasePresenter() {
    fun checkIAP(linkAPI: String, listener: (IAPChecksResult?, Exception?) -> Unit) {
        PaymentApi.checkIAP_API(linkAPI) { result: IAPChecksResult?, e: Exception? ->
            if (result != null) {
                listener(result, null)
            } else {
                listener(null, e)
            }
        }
    }
}
