/*
 * Callbacks an SDK host implements to learn the outcome of login, logout, registration, account
 * sync, payments, ATE payments and IAP checks, and when the dialog closes. Failures carry only an
 * error message, which may be null.
 */
package com.pritelio.ate.function.main

import com.pritelio.ate.ParamsPaymentATE
import com.pritelio.ate.models.IAPChecksResult
import com.pritelio.ate.models.IAPGameResult
import com.pritelio.ate.models.PaymentATEGameResult
import com.pritelio.ate.models.User

interface AteGameSDKListener {
    fun onLoginSuccess(user: User?)
    fun onLoginFail(e: String?)

    fun onLogoutSuccess()
    fun onLogoutFail(e: String?)

    fun onRegisterAccountSuccess(user: User?)
    fun onRegisterAccountFail(e: String?)

    /**
     * Sync prompts and cancellation pass the user instead of an error.
     */
    fun needSyncAccount(user: User?)
    fun onSyncAccountSuccess(user: User?)
    fun onSyncAccountFail(e: String?)
    fun onSyncCancel(user: User?)

    fun onPaymentSuccess(chargeToGameResult: IAPGameResult?)
    fun onPaymentFail(e: String?)

    fun onPaymentATESuccess(paymentATEGameResult: PaymentATEGameResult?, params: ParamsPaymentATE?)
    fun onPaymentATEFail(e: String?)

    fun onIAPCheckSuccess(iAPChecksResult: IAPChecksResult?, params: ParamsPaymentATE?)
    fun onIAPCheckFail(e: String?)

    fun onDialogClose()
}
