/*
 * Wraps the list of IAPCheckResult records that Gson reads from the JSON key r.
 */
package com.pritelio.ate.models

import com.google.gson.annotations.SerializedName

data class IAPChecksResult (
    @SerializedName("r")
    val listIAPCheckResult: List<IAPCheckResult>
)
