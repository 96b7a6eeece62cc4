/*
 * Callbacks for a charge to the game: a result that may be null, or an error message.
 */
package com.pritelio.ate.function.payment

import com.pritelio.ate.models.IAPGameResult

interface PaymentListener {
    fun onPaymentSuccess(chargeToGameResult: IAPGameResult?)

    fun onPaymentFail(e: String?)
}
