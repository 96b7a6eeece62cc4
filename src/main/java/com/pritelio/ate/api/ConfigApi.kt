/*
 * Sends two signed, form-encoded POST requests whose JSON replies carry a configuration, and hands
 * each outcome to a listener. Both functions follow one path. The blocking PostRequest.execute
 * call runs inside the block given to submitSubTask, and the reply's "r" field is read as text and
 * mapped by Gson onto Configs. The result, or the caught exception, then goes to the listener
 * inside mainThreadCallback. The caller supplies time and sign, and time fills both RequestTime
 * and ClientTimeRequest.
 */
package com.pritelio.ate.api

import com.pritelio.ate.AteGameSDK
import com.pritelio.ate.api.request.PostRequest
import com.pritelio.ate.constants.Constants
import com.pritelio.ate.models.Configs
import com.google.gson.Gson
import org.json.JSONObject

/**
 * ApiRequest get config from api
 */

class ConfigApi : BaseInteractor() {

    companion object {
        @JvmStatic
        @Synchronized
        fun getConfig(deviceID: String,
                      time: String,
                      sign: String,
                      listener: (Configs?, java.lang.Exception?) -> Unit) {
            submitSubTask {
                try {
                    // The endpoint is Constants.BASE_URL joined directly to "Configs/masterconfig"
                    // with no separator added, so BASE_URL must end with a slash; AppKey and
                    // PackageName are read from AteGameSDK when the block runs, not when getConfig
                    // is called.
                    val response = PostRequest("${Constants.BASE_URL}Configs/masterconfig", "UTF-8")
                            .addHeader("Content-Type", "application/x-www-form-urlencoded")
                            .addField("AppKey", AteGameSDK.appKey)
                            .addField("BundleID", AteGameSDK.packageName)
                            .addField("ClientOS", "android")
                            .addField("RequestTime", time)
                            .addField("ClientTimeRequest", time)
                            .addField("Sign", sign)
                            .addField("DeviceID", deviceID)
                            .addField("Enviroment", "production")
                            .addField("VersionSDK", "1.0.0")
                            .addField("PackageName", AteGameSDK.packageName)
                            .addField("ClientIP", Constants.CLIENT_IP)
                            .addField("MacAddress", Constants.MAC_ADDRESS)
                            .execute()
                    // getString returns the "r" value as text, which Gson then parses into
                    // Configs; a missing "r" or a body that is not JSON throws here, and the catch
                    // routes it to the listener as (null, ex).
                    val config = Gson().fromJson(JSONObject(response).getString("r"), Configs::class.java)
                    mainThreadCallback {
                        listener.invoke(config, null)
                    }
                } catch (ex: Exception) {
                    // Any exception while building, executing or parsing the request reaches the
                    // listener as (null, ex) through the main-thread callback.
                    mainThreadCallback {
                        listener.invoke(null, ex)
                    }
                }
            }
        }
         fun trackerIAP(data: String,
                        deviceID: String,
                        clientOS: String,
                        clientIP: String,
                        linkAPI: String,
                        time: String,
                        sign: String,
                        listener: (Configs?, java.lang.Exception?) -> Unit) {
            submitSubTask {
                try {
                    // linkAPI arrives already joined to domainApi by the caller, and no BundleID
                    // field is sent.
                    val response = PostRequest(linkAPI, "UTF-8")
                            .addHeader("Content-Type", "application/x-www-form-urlencoded")
                            .addField("AppKey", AteGameSDK.appKey)
                            .addField("ClientOS", "android")
                            .addField("RequestTime", time)
                            .addField("ClientTimeRequest", time)
                            .addField("Sign", sign)
                            .addField("Enviroment", "production")
                            .addField("VersionSDK", "1.0.0")
                            .addField("PackageName", AteGameSDK.packageName)
                            .addField("ClientIP", Constants.CLIENT_IP)
                            .addField("MacAddress", Constants.MAC_ADDRESS)
                            .addField("Data", data)
                            .addField("ClientIP", clientIP)
                            .addField("DeviceID", deviceID)
                            .addField("ClientOS", clientOS)
                            .execute()
                    val config = Gson().fromJson(JSONObject(response).getString("r"), Configs::class.java)
                    mainThreadCallback {
                        listener.invoke(config, null)
                    }
                } catch (ex: Exception) {
                    mainThreadCallback {
                        listener.invoke(null, ex)
                    }
                }
            }
        }
    }
}
