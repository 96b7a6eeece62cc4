package com.pritelio.ate.internal

import android.content.Intent
import com.pritelio.ate.AteGameCallbackManager
import com.pritelio.ate.AteGameSDK

/**
 * Keeps one callback per request code and hands each activity result to the callback registered
 * for its request code.
 */
class AteGameCallbackManagerImpl : AteGameCallbackManager {

    private val callbacks = HashMap<Int, GGameCallback>()

    /**
     * A later registration for the same request code replaces the earlier one.
     */
    fun registerCallback(requestCode: Int, callback: GGameCallback) {
        callbacks[requestCode] = callback
    }

    /**
     * Returns false when no callback is registered for requestCode. A missing data Intent is
     * handed on as an empty one.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean {
        val callback = callbacks[requestCode] ?: return false
        return callback.onActivityResult(resultCode, data ?: Intent())
    }

    interface GGameCallback {
        fun onActivityResult(resultCode: Int, data: Intent): Boolean
    }

    /**
     * Request codes are the SDK's callback offset (64250 unless the manifest sets
     * com.ate.sdk.CallbackOffset) plus the request's own offset.
     */
    enum class RequestCodeOffset(private val offset: Int) {
        Login(0);

        fun toRequestCode(): Int {
            return AteGameSDK.getCallbackRequestCodeOffset() + offset
        }
    }
}
