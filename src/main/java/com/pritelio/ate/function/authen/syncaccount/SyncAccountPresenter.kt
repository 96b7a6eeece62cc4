/*
 * Relays three kinds of account sync to SynQuickDeviceApi: one with a self-made username, password
 * and profile, one with Google IDs and one with Facebook credentials. Each call also sends device
 * ID, API link, time and sign, and maps the reply onto one listener shape: a user with a null
 * exception, or null with the exception.
 */
package com.pritelio.ate.function.authen.syncaccount

import com.pritelio.ate.api.SynQuickDeviceApi
import com.pritelio.ate.base.BasePresenter
import com.pritelio.ate.models.User

class SyncAccountPresenter : BasePresenter() {

    /**
     * Phương thức sync tài khoản với tài khoản người dùng tự tạo
     *
     * */
    fun getSyncAccount(typeSync:String,deviceID:String, userName:String,password:String, email:String,
                       primaryMobile:String, displayName:String, dob:String, cardID:String,
                       dateCard:String, address:String, gender : String, accessToken :  String, linkAPI : String,
                       time :String, sign : String, listener : ((User?,
                       Exception?) -> Unit)){
        // typeSync and accessToken travel with the profile fields; the positional order here must
        // match getSynQuickDevice.
        SynQuickDeviceApi.getSynQuickDevice(typeSync, deviceID,userName,password,email,primaryMobile,displayName,dob,
                cardID,dateCard,address,gender,accessToken, linkAPI,time,sign){ user, exception -> if (user != null) listener(user,null) else listener(null, exception)}
    }

    /**
     * Phương thức sync tài khoản với tài khoản Google
     *
     * */
    fun getSyncAccountGoogle(googleID :String, googleTokenID :String, deviceID :String, linkAPI : String, time :String,  sign : String, listener : ((User?,
            Exception?) -> Unit)){
        // A returned user hides any exception, as in the other sync calls.
        SynQuickDeviceApi.getSynQuickDeviceGoogle(googleID, googleTokenID, deviceID, linkAPI, time, sign){user, exception -> if (user != null) listener(user,null) else listener(null, exception)}
    }

    /**
     * Phương thức sync tài khoản với tài khoản Facebook
     *
     * */
    fun getSyncAccountFacebook(facebookID :String, fbAccesstoken : String, deviceID :String, linkAPI : String, time :String,  sign : String, listener : ((User?,
            Exception?) -> Unit)){
        // Facebook sync sends the Facebook ID and its access token in place of the Google values.
        SynQuickDeviceApi.getSynQuickDeviceFacebook(facebookID, fbAccesstoken, deviceID, linkAPI, time, sign){user, exception -> if (user != null) listener(user,null) else listener(null, exception)}
    }
}
