package com.pritelio.ate.api

import com.pritelio.ate.AteGameSDK
import com.pritelio.ate.api.request.PostRequest
import com.pritelio.ate.constants.Constants
import com.pritelio.ate.models.User
import com.google.gson.Gson
import org.json.JSONObject

/**
 * Links a quick-play (device) account to a real account: a new account name and password, a
 * Google account or a Facebook account. Each call posts a form to "$domainAPI/$linkAPI" and
 * answers with the linked User under "r"; when there is none the reply's "m" is the error
 * message.
 *
 * Form fields, in the order sent (every call ends with the common ones):
 * - getSynQuickDevice:         AppKey, TypeSync, AccessToken, UserName, Password, Email, Phone,
 *                              FullName, Birthday, IDCard, IDCardDate, Address, Gender, DeviceID,
 *                              common
 * - getSynQuickDeviceGoogle:   AppKey, GoogleID, GoogleToken, DeviceID, common
 * - getSynQuickDeviceFacebook: AppKey, FacebookID, FacebookToken, DeviceID, common
 * - common: ClientOS ("android"), RequestTime, ClientTimeRequest (both the caller's time), Sign,
 *   Enviroment ("production"), VersionSDK ("1.0.0"), PackageName, ClientIP, MacAddress
 */
class SynQuickDeviceApi : BaseInteractor() {

    companion object {

        /**
         * typeSync is the account type of the quick-play account being linked and accessToken its
         * token; password is sent as the caller gives it (the sync screen sends its MD5).
         */
        @JvmStatic
        fun getSynQuickDevice(typeSync: String,
                              deviceID: String,
                              userName: String,
                              password: String,
                              email: String,
                              primaryMobile: String,
                              displayName: String,
                              dob: String,
                              cardID: String,
                              dateCard: String,
                              address: String,
                              gender: String,
                              accessToken: String,
                              linkAPI: String,
                              time: String,
                              sign: String,
                              listener: (User?, Exception?) -> Unit) {
            submitSubTask {
                try {
                    val response = PostRequest("$domainAPI/$linkAPI", "UTF-8")
                            .addHeader("Content-Type", "application/x-www-form-urlencoded")
                            .addField("AppKey", AteGameSDK.appKey)
                            .addField("TypeSync", typeSync)
                            .addField("AccessToken", accessToken)
                            .addField("UserName", userName)
                            .addField("Password", password)
                            .addField("Email", email)
                            .addField("Phone", primaryMobile)
                            .addField("FullName", displayName)
                            .addField("Birthday", dob)
                            .addField("IDCard", cardID)
                            .addField("IDCardDate", dateCard)
                            .addField("Address", address)
                            .addField("Gender", gender)
                            .addField("DeviceID", deviceID)
                            .addCommonFields(time, sign)
                            .execute()
                    postUser(response, listener)
                } catch (ex: Exception) {
                    mainThreadCallback {
                        listener.invoke(null, ex)
                    }
                }
            }
        }

        @JvmStatic
        fun getSynQuickDeviceGoogle(googleID: String,
                                    googleTokenID: String,
                                    deviceID: String,
                                    linkAPI: String,
                                    time: String,
                                    sign: String,
                                    listener: (User?, Exception?) -> Unit) {
            submitSubTask {
                try {
                    val response = PostRequest("$domainAPI/$linkAPI", "UTF-8")
                            .addHeader("Content-Type", "application/x-www-form-urlencoded")
                            .addField("AppKey", AteGameSDK.appKey)
                            .addField("GoogleID", googleID)
                            .addField("GoogleToken", googleTokenID)
                            .addField("DeviceID", deviceID)
                            .addCommonFields(time, sign)
                            .execute()
                    postUser(response, listener)
                } catch (ex: Exception) {
                    mainThreadCallback {
                        listener.invoke(null, ex)
                    }
                }
            }
        }

        @JvmStatic
        fun getSynQuickDeviceFacebook(facebookID: String,
                                      facebookAccessToken: String,
                                      deviceID: String,
                                      linkAPI: String,
                                      time: String,
                                      sign: String,
                                      listener: (User?, Exception?) -> Unit) {
            submitSubTask {
                try {
                    val response = PostRequest("$domainAPI/$linkAPI", "UTF-8")
                            .addHeader("Content-Type", "application/x-www-form-urlencoded")
                            .addField("AppKey", AteGameSDK.appKey)
                            .addField("FacebookID", facebookID)
                            .addField("FacebookToken", facebookAccessToken)
                            .addField("DeviceID", deviceID)
                            .addCommonFields(time, sign)
                            .execute()
                    postUser(response, listener)
                } catch (ex: Exception) {
                    mainThreadCallback {
                        listener.invoke(null, ex)
                    }
                }
            }
        }

        private fun PostRequest.addCommonFields(time: String, sign: String): PostRequest {
            return addField("ClientOS", "android")
                    .addField("RequestTime", time)
                    .addField("ClientTimeRequest", time)
                    .addField("Sign", sign)
                    .addField("Enviroment", "production")
                    .addField("VersionSDK", "1.0.0")
                    .addField("PackageName", AteGameSDK.packageName)
                    .addField("ClientIP", Constants.CLIENT_IP)
                    .addField("MacAddress", Constants.MAC_ADDRESS)
        }

        /**
         * Parses the reply on the worker thread, so a malformed reply also reaches the listener as
         * an error. A reply whose "r" is not an object carries no user, and its "m" becomes the
         * error.
         */
        private fun postUser(response: String, listener: (User?, Exception?) -> Unit) {
            val resObj = JSONObject(response)
            val result = resObj.optJSONObject("r")
            val user = if (result == null) null else Gson().fromJson(result.toString(), User::class.java)
            val error = if (user == null) Exception(resObj.optString("m")) else null
            mainThreadCallback {
                listener.invoke(user, error)
            }
        }
    }
}
