/*
 * Gson model of one JSON record pairing a game's Id, GameID and GameName with a boolean flag under
 * IAP_IsIAPCheck.
 */
package com.pritelio.ate.models

import com.google.gson.annotations.SerializedName

data class IAPCheckResult(
    @SerializedName("Id")
    val id: Int,
    @SerializedName("IAP_IsIAPCheck")
    val iAP_IsIAPCheck: Boolean,
    @SerializedName("GameID")
    val gameId: Int,
    @SerializedName("GameName")
    val gameName: String
)
