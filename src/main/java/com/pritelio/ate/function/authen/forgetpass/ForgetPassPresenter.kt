/*
 * Forwards a forgot-password request to ForgotPasswordApi and relays the Boolean result to the
 * listener.
 */
package com.pritelio.ate.function.authen.forgetpass

import com.pritelio.ate.api.ForgotPasswordApi
import com.pritelio.ate.base.BasePresenter

class ForgetPassPresenter : BasePresenter() {
    fun getForgotPassword(email :String,deviceID:String,linkAPI:String,time:String,sign : String,listener : ((Boolean?,Exception?)-> Unit)){
        // A non-null response is passed along with its exception; otherwise the listener gets null
        // and the exception.
        ForgotPasswordApi.getForgotPassword(email, deviceID, linkAPI, time, sign) { response, exception -> if (response != null) listener(response,exception) else listener(null, exception)}
    }
}
