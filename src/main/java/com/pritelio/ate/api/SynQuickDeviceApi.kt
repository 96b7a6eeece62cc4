package com.pritelio.ate.api

import com.pritelio.ate.models.User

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
            postUserForm(linkAPI, time, sign, listener) {
                addField("TypeSync", typeSync)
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
            postUserForm(linkAPI, time, sign, listener) {
                addField("GoogleID", googleID)
                        .addField("GoogleToken", googleTokenID)
                        .addField("DeviceID", deviceID)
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
            postUserForm(linkAPI, time, sign, listener) {
                addField("FacebookID", facebookID)
                        .addField("FacebookToken", facebookAccessToken)
                        .addField("DeviceID", deviceID)
            }
        }
    }
}
