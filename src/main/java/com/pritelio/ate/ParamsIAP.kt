/*
 * Holds in-app purchase parameters. It is Serializable, so it can be put in an Intent or Bundle.
 * Every field is mutable and defaults to empty, zero or true.
 */
package com.pritelio.ate

import java.io.Serializable

data class ParamsIAP(
    var packageId: String = "",
    var orderId: String = "",
    var serverId: String = "",
    var accessToken:String ="",
    var roleID: String = "",
    var roleName: String = "",
    var otherData: String = "",
    var continueAfterLogin: Boolean = true,
    var packageStoreID: String = "",
    var transactionID: String = "",
    var valueVND: Float = 0F,
):Serializable
