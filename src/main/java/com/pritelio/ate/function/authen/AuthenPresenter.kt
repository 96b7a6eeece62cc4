/*
 * Wraps the authentication calls of AuthenApi and a token lookup from BasePresenter, passing each
 * result to a listener given by the caller. Login and lookup methods give the listener either a
 * user with a null error or a null user with the API's error. Logout never hands the listener a
 * null boolean. Callers supply time and signature values, except in getUser, which builds them
 * from the current time and the app secret.
 */
package com.pritelio.ate.function.authen

import com.pritelio.ate.AccountManager
import com.pritelio.ate.AteGameSDK
import com.pritelio.ate.api.AuthenApi
import com.pritelio.ate.base.BasePresenter
import com.pritelio.ate.models.Configs
import com.pritelio.ate.models.User
import com.pritelio.ate.utilities.DateTimeUtils
import com.pritelio.ate.utilities.HashUtils

open class AuthenPresenter : BasePresenter() {

    fun getLoginQuickDevice(
        deviceID: String,
        linkAPI: String,
        time: String,
        sign: String,
        listener: (user: User?, e: Exception?) -> Unit
    ) {

        AuthenApi.getLoginQuickDevice(deviceID, linkAPI, time, sign) { user: User?, e: Exception? ->
            user?.let {
                listener(user, null)
            } ?: run {
                listener(null, e)
            }
        }
    }

    fun getUser(
        accessToken: String,
        deviceId: String,
        listener: (user: User?, e: Exception?) -> Unit
    ) {
        // The timestamp is read once so the request time and the hash share the same value.
        val timeUTC = DateTimeUtils.currentTimeString
        // Without configs there is no endpoint for the lookup, so the listener gets an Exception
        // with a fixed message and no request is made.
        if (AccountManager.instance.configs == null) {
            listener(null, Exception("Lỗi kết nối"))
            return
        }
        // A fresh BasePresenter runs the lookup rather than this instance; the signature hashes
        // the token and timestamp with the app secret key.
        AccountManager.instance.configs?.let { config: Configs ->
            BasePresenter().getUserByAccessToken(
                accessToken,
                deviceId,
                config.user_GetByToken,
                timeUTC,
                HashUtils.getHashCodeGetUser(accessToken, timeUTC, AteGameSDK.appSecretKey)
            ) { user: User?, e: Exception? ->
                user?.let {
                    listener(user, null)
                } ?: run {
                    listener(null, e)
                }
            }
        }
    }

    fun getLoginFacebook(
        facebookID: String,
        facebookAccessToken: String,
        deviceId: String,
        linkAPI: String,
        time: String,
        sign: String,
        listener: (user: User?, e: Exception?) -> Unit
    ) {
        AuthenApi.getLoginFacebook(
            facebookID, facebookAccessToken, deviceId, linkAPI,
            time, sign
        ) { user: User?, e: Exception? ->
            user?.let {
                listener(user, null)
            } ?: run {
                listener(null, e)
            }
        }
    }

    fun logout(
        accessToken: String, deviceId: String, linkAPI: String, time: String, sign: String,
        listener: (b: Boolean?, e: Exception?) -> Unit
    ) {
        AuthenApi.getLogoutByAccessToken(accessToken, deviceId, linkAPI, time, sign) { b: Boolean?, e: Exception? ->
            b?.let {
                // The error is passed along even when a boolean arrived.
                listener(b, e)
            } ?: run {
                // No boolean from the API counts as false.
                listener(false, e)
            }
        }
    }

    fun getLoginGoogle(
        googleID: String,
        googleTokenID: String,
        deviceId: String,
        linkAPI: String,
        time: String,
        sign: String,
        listener: (user: User?, e: Exception?) -> Unit
    ) {
        AuthenApi.getLoginGoogle(googleID, googleTokenID, deviceId, linkAPI, time, sign) { user: User?, e: Exception? ->
            user?.let {
                listener(user, null)
            } ?: run {
                listener(null, e)
            }
        }
    }

}
