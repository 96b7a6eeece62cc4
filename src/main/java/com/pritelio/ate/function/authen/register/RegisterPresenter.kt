/*
 * Passes the full registration form, with device ID, API link, time and sign, to AuthenApi and
 * reports the created user or the error to a listener.
 */
package com.pritelio.ate.function.authen.register

import com.pritelio.ate.api.AuthenApi
import com.pritelio.ate.function.authen.AuthenPresenter
import com.pritelio.ate.models.User

class RegisterPresenter : AuthenPresenter() {
        fun getRegister(deviceID:String, userName:String, password:String,
        primaryMobile:String, displayName:String, email:String, dob:String,
                        cardID:String, dateCard:String, address:String,
                        gender : String, linkAPI : String, time :String, sign : String, listener: ((User?,
                        Exception?) -> Unit)){
            // Argument order must match AuthenApi.getRegister's positional parameters; a non-null
            // user is passed with a null exception.
            AuthenApi.getRegister(deviceID,userName,password,primaryMobile,displayName,email,dob, cardID,dateCard,address,
                    gender,linkAPI,time,sign) { user, exception -> if(user != null) listener(user, null) else listener(null, exception) }
        }
}
