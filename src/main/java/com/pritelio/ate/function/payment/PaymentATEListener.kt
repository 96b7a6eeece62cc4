/*
 * Callbacks for the outcome of a wallet payment: a result or an error message.
 */
package com.pritelio.ate.function.payment

import com.pritelio.ate.models.PaymentATEGameResult

interface PaymentATEListener {
    fun onPaymentATESuccess(result: PaymentATEGameResult)
    fun onPaymentATEFail(e: String?)
}
