/*
 * Posts a signed forgot-password form to a path under domainAPI and reports the server's yes/no
 * reply together with its message. The request runs in the block given to submitSubTask, the reply
 * is read for "r" and "m", and the listener receives them, or (null, ex) on failure, inside
 * mainThreadCallback.
 */
package com.pritelio.ate.api

import com.pritelio.ate.AteGameSDK
import com.pritelio.ate.api.request.PostRequest
import com.pritelio.ate.constants.Constants
import org.json.JSONObject

/**
 * ApiRequest forgot password
 */
class ForgotPasswordApi : BaseInteractor() {
    companion object {
        @JvmStatic
        @Synchronized
        fun getForgotPassword(email: String,
                              deviceID: String,
                              linkAPI: String,
                              time: String,
                              sign: String,
                              listener: (Boolean?, java.lang.Exception?) -> Unit) {
            submitSubTask {
                try {
                    // linkAPI is appended after a slash, so "User/forgot" gives domainAPI +
                    // "/User/forgot"; the email is sent as both Email and UserName.
                    val responseString = PostRequest("$domainAPI/$linkAPI", "UTF-8")
                            .addHeader("Content-Type", "application/x-www-form-urlencoded")
                            .addField("Email", email)
                            .addField("UserName", email)
                            .addField("DeviceID", deviceID)
                            .addField("AppKey", AteGameSDK.appKey)
                            .addField("ClientOS", "android")
                            .addField("RequestTime", time)
                            .addField("ClientTimeRequest", time)
                            .addField("Sign", sign)
                            .addField("Enviroment", "production")
                            .addField("VersionSDK", "1.0.0")
                            .addField("PackageName", AteGameSDK.packageName)
                            .addField("ClientIP", Constants.CLIENT_IP)
                            .addField("MacAddress", Constants.MAC_ADDRESS)
                            .execute()

                    // The "m" message is wrapped in an Exception on every successful parse, so the
                    // listener gets it alongside the result; a reply without "m" throws here and
                    // lands in the catch even when "r" is present.
                    val exception = java.lang.Exception(JSONObject(responseString).getString("m"))
                    val result = JSONObject(responseString).getString("r")
                    mainThreadCallback {
                        result?.let {
                            // toBoolean is true only for "true" in any letter case, so an "r" of
                            // "1" or "yes" arrives as false.
                            listener.invoke(result.toBoolean(), exception)
                        }
                    }
                } catch (ex: Exception) {
                    mainThreadCallback {
                        listener.invoke(null, ex)
                    }
                }
            }
        }
    }
}
