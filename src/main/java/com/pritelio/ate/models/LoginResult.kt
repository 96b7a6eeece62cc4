/*
 * Gson model of a login reply whose type_login, error and user fields may each be absent, so all
 * three are nullable and the class is Serializable.
 */
package com.pritelio.ate.models

import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class LoginResult (
    @SerializedName("type_login")
    val typeLogin: String?,
    @SerializedName("error")
    val error: String?,
    @SerializedName("user")
    val user: User?
) : Serializable
