/*
 * Sends login credentials and request fields to AuthenApi and reports the user or the error
 * through a callback.
 */
package com.pritelio.ate.function.authen.login

import com.pritelio.ate.api.AuthenApi
import com.pritelio.ate.function.authen.AuthenPresenter
import com.pritelio.ate.models.User

class LoginPresenter : AuthenPresenter() {
    fun getLogin(deviceID :String, userName :String, password :String, linkAPI :String, time :String, sign : String, listener : ((User?,Exception?)->Unit)){
        // A returned user drops any exception; otherwise only the exception is passed.
        AuthenApi.getLoginUser(deviceID, userName, password, linkAPI, time, sign) { user, exception -> if (user != null) listener(user,null) else listener(null, exception)}
    }

}
