/*
 * Contract for routing activity results into the SDK; the Factory returns a new
 * AteGameCallbackManagerImpl on each create() call.
 */
package com.pritelio.ate

import android.content.Intent

import com.pritelio.ate.internal.AteGameCallbackManagerImpl

interface AteGameCallbackManager {

    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean

    object Factory {
        fun create(): AteGameCallbackManager {
            return AteGameCallbackManagerImpl()
        }
    }

}
