/*
 * Holds payment parameters. Unlike ParamsIAP, amount is a String and productId is included, but
 * otherData, transactionID and valueVND are not.
 */
package com.pritelio.ate

import java.io.Serializable

data class ParamsPaymentATE(
    var packageId: String = "",
    var orderId: String = "",
    var serverId: String = "",
    var accessToken:String ="",
    var continueAfterLogin: Boolean = true,
    var packageStoreID: String = "",
    var amount: String = "",
    var productId: String = "",
    var roleID: String = "",
    var roleName: String = "",
):Serializable
