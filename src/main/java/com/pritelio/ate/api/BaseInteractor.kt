package com.pritelio.ate.api

import android.os.Handler
import android.os.Looper
import com.pritelio.ate.AccountManager
import com.pritelio.ate.AteGameSDK
import com.pritelio.ate.api.request.PostRequest
import com.pritelio.ate.constants.Constants
import com.pritelio.ate.models.User
import com.google.gson.Gson
import org.json.JSONObject
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Base of the API classes. Their calls live in their own companion objects and reach these
 * helpers unqualified: the request runs on a worker thread and its result is posted back to the
 * main thread.
 */
open class BaseInteractor {

    companion object {

        private val executor: ExecutorService = Executors.newCachedThreadPool()

        /**
         * The API root of the loaded master config, read at each call; empty while no config is
         * loaded.
         */
        val domainAPI: String
            get() = AccountManager.getInstance().configs?.domainApi ?: ""

        /**
         * Runs the task off the main thread.
         */
        fun submitSubTask(task: () -> Unit) {
            executor.execute(task)
        }

        /**
         * Posts the block to the main looper.
         */
        fun mainThreadCallback(block: () -> Unit) {
            Handler(Looper.getMainLooper()).post(block)
        }

        /**
         * The fields every account call ends with.
         */
        internal fun PostRequest.addCommonFields(time: String, sign: String): PostRequest {
            return addField("ClientOS", "android")
                    .addField("RequestTime", time)
                    .addField("ClientTimeRequest", time)
                    .addField("Sign", sign)
                    .addField("Enviroment", "production")
                    .addField("VersionSDK", "1.0.0")
                    .addField("PackageName", AteGameSDK.packageName)
                    .addField("ClientIP", Constants.CLIENT_IP)
                    .addField("MacAddress", Constants.MAC_ADDRESS)
        }

        /**
         * Posts an account form to "$domainAPI/$linkAPI" off the main thread: AppKey, the call's
         * own [fields], then the common ones. The reply's user, or the error, reaches the listener
         * on the main thread.
         */
        internal fun postUserForm(linkAPI: String,
                                  time: String,
                                  sign: String,
                                  listener: (User?, Exception?) -> Unit,
                                  fields: PostRequest.() -> PostRequest) {
            submitSubTask {
                try {
                    val response = PostRequest("$domainAPI/$linkAPI", "UTF-8")
                            .addHeader("Content-Type", "application/x-www-form-urlencoded")
                            .addField("AppKey", AteGameSDK.appKey)
                            .fields()
                            .addCommonFields(time, sign)
                            .execute()
                    postUser(response, listener)
                } catch (ex: Exception) {
                    mainThreadCallback {
                        listener.invoke(null, ex)
                    }
                }
            }
        }

        /**
         * Parses the reply on the worker thread, so a malformed reply also reaches the listener as
         * an error. A reply whose "r" is not an object carries no user, and its "m" becomes the
         * error.
         */
        internal fun postUser(response: String, listener: (User?, Exception?) -> Unit) {
            val resObj = JSONObject(response)
            val result = resObj.optJSONObject("r")
            val user = if (result == null) null else Gson().fromJson(result.toString(), User::class.java)
            val error = if (user == null) Exception(resObj.optString("m")) else null
            mainThreadCallback {
                listener.invoke(user, error)
            }
        }
    }
}
