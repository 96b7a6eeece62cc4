/*
 * Gson reads a name and a link from the JSON keys Name and Link.
 */
package com.pritelio.ate.models

import com.google.gson.annotations.SerializedName

data class Event (
    @SerializedName("Name")
    val name: String,
    @SerializedName("Link")
    val link: String
)
