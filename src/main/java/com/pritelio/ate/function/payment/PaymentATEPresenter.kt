/*
 * Wraps PaymentApi.payFromWallet and rewrites its callback so that a result arrives with a null
 * exception; otherwise the data is null and the API's exception, which may itself be null, is
 * passed on.
 */
package com.pritelio.ate.function.payment

import com.pritelio.ate.api.PaymentApi
import com.pritelio.ate.base.BasePresenter
import com.pritelio.ate.models.PaymentATEGameResult

class PaymentATEPresenter : BasePresenter() {

    /**
     * Payment từ ví ATEGame
     */
    fun getChargeATEToGame(
        accessToken: String,
        packageID: String,
        orderId: String,
        storeProductID: String,
        serverID: String,
        amount: String,
        deviceID: String,
        linkAPI: String,
        time: String, sign: String,
        listener: (data: PaymentATEGameResult?, exception: Exception?) -> Unit
    ) {
        // payFromWallet takes deviceID before amount, the reverse of this method's parameter
        // order.
        PaymentApi.payFromWallet(
            accessToken, packageID, orderId, storeProductID, serverID,
            deviceID, amount, linkAPI, time, sign
        ) { data, exception ->
            if (data != null) {
                listener.invoke(data, null)
            } else {
                listener.invoke(null, exception)
            }
        }
    }
}
