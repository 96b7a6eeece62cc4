/*
 * Forwards three calls to PaymentApi: listing defined packages, creating a transaction, and the
 * charge to the game. Each one passes the caller's arguments through together with the time and
 * signature the caller worked out. Each also rewrites the API callback so that a non-null result
 * arrives with a null exception, and otherwise the result is null and the API's exception, which
 * may itself be null, is passed on.
 */
package com.pritelio.ate.function.payment

import com.pritelio.ate.api.PaymentApi
import com.pritelio.ate.base.BasePresenter
import com.pritelio.ate.models.IAPGameResult
import com.pritelio.ate.models.Package
import com.pritelio.ate.models.Transaction

class PaymentPresenter : BasePresenter() {
    fun getListDefinePackage(
        accessToken: String,
        deviceID: String,
        linkAPI: String,
        time: String, sign: String,
        listener: (data: List<Package>?, exception: Exception?) -> Unit
    ) {
        PaymentApi.getListDefinePackage(
            accessToken, deviceID, linkAPI, time, sign
        ) { data, exception ->
            if (data != null) {
                listener.invoke(data, null)
            } else {
                listener.invoke(null, exception)
            }
        }
    }

    /**
     * storeProductID is the only nullable argument here, and it is passed to the API unchanged.
     */
    fun getCreateTrans(
        accessToken: String,
        packageID: String,
        serverID: String,
        deviceID: String,
        storeProductID: String?,
        linkAPI: String,
        time: String, sign: String,
        listener: (data: Transaction?, exception: Exception?) -> Unit
    ) {
        PaymentApi.getCreateTrans(
            accessToken, packageID, serverID, deviceID, storeProductID, linkAPI, time, sign
        ) { data, exception ->
            if (data != null) {
                listener.invoke(data, null)
            } else {
                listener.invoke(null, exception)
            }
        }
    }

    /**
     * The IAP order ID, product ID, IAP signature and receipt data go together with the order,
     * server and role fields in one request, in the same order as this method's parameters.
     */
    fun getChargeToGame(
        accessToken: String,
        transactionID: String,
        packageID: String,
        orderIDIAP: String,
        productID: String,
        signatureIAP: String,
        dataReceipt: String,
        orderID: String,
        serverID: String,
        roleID: String,
        roleName: String,
        clientOS: String,
        deviceID: String,
        otherData: String,
        linkAPI: String,
        time: String, sign: String,
        listener: (data: IAPGameResult?, exception: Exception?) -> Unit
    ) {
        PaymentApi.getChargeToGame(
            accessToken, transactionID, packageID,
            orderIDIAP, productID, signatureIAP, dataReceipt, orderID, serverID,
            roleID, roleName, clientOS, deviceID, otherData, linkAPI, time, sign
        ) { data, exception ->
            if (data != null) {
                listener.invoke(data, null)
            } else {
                listener.invoke(null, exception)
            }
        }
    }
}
