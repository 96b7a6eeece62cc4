package com.pritelio.ate.api

import com.pritelio.ate.AteGameSDK
import com.pritelio.ate.api.request.PostRequest
import com.pritelio.ate.models.User
import org.json.JSONObject

/**
 * Login, logout and register calls. Each posts a form to "$domainAPI/$linkAPI" and reads the
 * reply's "r"; when there is no result the reply's "m" is the error message.
 *
 * Form fields, in the order sent (every call ends with the common ones):
 * - getLoginUser:           AppKey, UserName, Password, DeviceID, common
 * - getLoginQuickDevice:    AppKey, DeviceID, common
 * - getLoginFacebook:       AppKey, FacebookID, FacebookToken, DeviceID, common
 * - getLoginGoogle:         AppKey, GoogleID, GoogleToken, DeviceID, common
 * - getLogoutByAccessToken: AppKey, AccessToken, DeviceID, common
 * - getRegister:            AppKey, UserName, Password, Phone, FullName, Email, Birthday, IDCard,
 *                           IDCardDate, Address, Gender, DeviceID, common
 * - common: ClientOS ("android"), RequestTime, ClientTimeRequest (both the caller's time), Sign,
 *   Enviroment ("production"), VersionSDK ("1.0.0"), PackageName, ClientIP, MacAddress
 *
 * The user calls answer with the User under "r"; logout answers true/false under "r".
 */
class AuthenApi : BaseInteractor() {

    companion object {

        @JvmStatic
        fun getLoginUser(deviceID: String,
                         userName: String,
                         password: String,
                         linkAPI: String,
                         time: String,
                         sign: String,
                         listener: (User?, Exception?) -> Unit) {
            postUserForm(linkAPI, time, sign, listener) {
                addField("UserName", userName)
                        .addField("Password", password)
                        .addField("DeviceID", deviceID)
            }
        }

        @JvmStatic
        fun getLoginQuickDevice(deviceID: String,
                                linkAPI: String,
                                time: String,
                                sign: String,
                                listener: (User?, Exception?) -> Unit) {
            postUserForm(linkAPI, time, sign, listener) {
                addField("DeviceID", deviceID)
            }
        }

        @JvmStatic
        fun getLoginFacebook(facebookID: String,
                             facebookAccessToken: String,
                             deviceID: String,
                             linkAPI: String,
                             time: String,
                             sign: String,
                             listener: (User?, Exception?) -> Unit) {
            postUserForm(linkAPI, time, sign, listener) {
                addField("FacebookID", facebookID)
                        .addField("FacebookToken", facebookAccessToken)
                        .addField("DeviceID", deviceID)
            }
        }

        @JvmStatic
        fun getLoginGoogle(googleID: String,
                           googleTokenID: String,
                           deviceID: String,
                           linkAPI: String,
                           time: String,
                           sign: String,
                           listener: (User?, Exception?) -> Unit) {
            postUserForm(linkAPI, time, sign, listener) {
                addField("GoogleID", googleID)
                        .addField("GoogleToken", googleTokenID)
                        .addField("DeviceID", deviceID)
            }
        }

        /**
         * The listener gets true with no error when the server answers true under "r"; otherwise
         * false with the server's "m" as the error.
         */
        @JvmStatic
        fun getLogoutByAccessToken(accessToken: String,
                                   deviceID: String,
                                   linkAPI: String,
                                   time: String,
                                   sign: String,
                                   listener: (Boolean?, Exception?) -> Unit) {
            submitSubTask {
                try {
                    val response = PostRequest("$domainAPI/$linkAPI", "UTF-8")
                            .addHeader("Content-Type", "application/x-www-form-urlencoded")
                            .addField("AppKey", AteGameSDK.appKey)
                            .addField("AccessToken", accessToken)
                            .addField("DeviceID", deviceID)
                            .addCommonFields(time, sign)
                            .execute()
                    val resObj = JSONObject(response)
                    // optBoolean takes both a JSON true and the string "true".
                    val result = resObj.optBoolean("r", false)
                    val error = if (result) null else Exception(resObj.optString("m"))
                    mainThreadCallback {
                        listener.invoke(result, error)
                    }
                } catch (ex: Exception) {
                    mainThreadCallback {
                        listener.invoke(null, ex)
                    }
                }
            }
        }

        @JvmStatic
        fun getRegister(deviceID: String,
                        userName: String,
                        password: String,
                        primaryMobile: String,
                        displayName: String,
                        email: String,
                        dob: String,
                        cardID: String,
                        dateCard: String,
                        address: String,
                        gender: String,
                        linkAPI: String,
                        time: String,
                        sign: String,
                        listener: (User?, Exception?) -> Unit) {
            postUserForm(linkAPI, time, sign, listener) {
                addField("UserName", userName)
                        .addField("Password", password)
                        .addField("Phone", primaryMobile)
                        .addField("FullName", displayName)
                        .addField("Email", email)
                        .addField("Birthday", dob)
                        .addField("IDCard", cardID)
                        .addField("IDCardDate", dateCard)
                        .addField("Address", address)
                        .addField("Gender", gender)
                        .addField("DeviceID", deviceID)
            }
        }
    }
}
