/*
 * Adds username and password login to the shared authentication presenter, handing the listener a
 * user with no error or a null user with the API's error; the caller's time and signature go to
 * the API unchanged.
 */
package com.pritelio.ate.function.authen.first

import com.pritelio.ate.api.AuthenApi
import com.pritelio.ate.function.authen.AuthenPresenter
import com.pritelio.ate.models.User

class FirstPresenter : AuthenPresenter() {

    fun getLogin(
        deviceID: String,
        userName: String,
        password: String,
        linkAPI: String,
        time: String,
        sign: String,
        listener: (user: User?, e: Exception?) -> Unit
    ) {

        AuthenApi.getLoginUser(deviceID, userName, password, linkAPI, time, sign) { user: User?, e: Exception? ->
            user?.let {
                listener(user, null)
            } ?: run {
                listener(null, e)
            }
        }
    }
}
