/*
 * Fetches a User for an access token by posting a signed form to a server endpoint, inside a task
 * handed to submitSubTask. The JSON reply's "r" field is turned into a User by Gson, and the
 * listener receives the user or the exception through mainThreadCallback.
 */
package com.pritelio.ate.api

import com.pritelio.ate.AteGameSDK
import com.pritelio.ate.api.request.PostRequest
import com.pritelio.ate.constants.Constants
import com.pritelio.ate.models.User
import com.google.gson.Gson
import org.json.JSONObject

class UserApi : BaseInteractor() {
    companion object {
        @JvmStatic
        @Synchronized
        fun getUserByAccessToken(accessToken: String, deviceId: String, linkAPI: String, time: String, sign: String, listener: (User?, Exception?) -> Unit) {
            submitSubTask {
                try {
                    // linkAPI is joined to domainAPI with a slash added here, so a linkAPI that
                    // starts with "/" yields a double slash.
                    val api = domainAPI + "/" + linkAPI

                    // The same time value fills both RequestTime and ClientTimeRequest, and the
                    // caller's sign is sent unchanged.
                    val response = PostRequest(api, "UTF-8")
                        .addHeader("Content-Type", "application/x-www-form-urlencoded")
                        .addField("AppKey", AteGameSDK.appKey)
                        .addField("AccessToken", accessToken)
                        .addField("DeviceID", deviceId)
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

                    // The response is parsed here, so parse errors reach the listener below
                    val resObj = JSONObject(response)

                    // If "r" is missing, getString throws JSONException, which the catch below
                    // reports.
                    val resultObj = resObj.getString("r")

                    val user = Gson().fromJson(resultObj, User::class.java)

                    mainThreadCallback {
                        listener(user, null)
                    }
                } catch (e: Exception) {
                    mainThreadCallback {
                        listener(null, e)
                    }
                }
            }
        }
    }
}
