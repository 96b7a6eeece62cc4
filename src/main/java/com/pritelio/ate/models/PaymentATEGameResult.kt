package com.pritelio.ate.models

import com.google.gson.annotations.SerializedName

/**
 * The wallet payment's result ("r" of the wallet call). Java reads isSuccess as isSuccess().
 */
data class PaymentATEGameResult(
    @SerializedName("IsSuccess")
    val isSuccess: Boolean
)
