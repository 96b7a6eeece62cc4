/*
 * Base presenter that passes ConfigApi and UserApi calls through to caller-supplied lambdas, and
 * keeps an optional LoadableView set by attachView for subclasses to use.
 */
package com.pritelio.ate.base

import com.pritelio.ate.api.ConfigApi
import com.pritelio.ate.api.UserApi
import com.pritelio.ate.models.Configs
import com.pritelio.ate.models.User

open class BasePresenter {
    /**
     * This stays null until attachView is called.
     */
    protected var loadableView:LoadableView ?= null

    fun attachView(loadableView:LoadableView) {
        this.loadableView = loadableView
    }

    /**
     * Each wrapper passes the result with a null error when the API returns a value. Otherwise it
     * passes null and the API's error, which may itself be null.
     */
    fun getConfig(deviceID: String, time: String, sign: String,  listener: (model: Configs?, error: Exception?) -> Unit) {
        ConfigApi.getConfig(deviceID,time,sign) { configs, error ->
            if (configs != null) {
                listener(configs,null)
            } else
                listener(null, error)
        }
    }

    fun trackerIAP(data: String, deviceID: String, clientOS:String, clientIP:String,linkAPI: String, time: String, sign: String, listener: (model: Configs?, error: Exception?) -> Unit) {
        ConfigApi.trackerIAP(data, deviceID, clientOS, clientIP,linkAPI,time, sign) { configs, error ->
            if (configs != null) {
                listener(configs,null)
            } else
                listener(null, error)
        }
    }

    fun getUserByAccessToken(accessToken: String, deviceId: String, linkAPI: String, time :String, sign: String, listener: (model: User?, error: Exception?) -> Unit) {
        UserApi.getUserByAccessToken(accessToken, deviceId, linkAPI, time, sign){ user, error ->
            if(user != null)
                listener(user,null)
            else listener(null,error)
        }
    }
}
