/*
 * Lets code start an activity for a result through a host Activity that may be absent.
 */
package com.pritelio.ate

import android.app.Activity
import android.content.Intent

internal interface AteGameSdkStartActivityDelegate {

    val activityContext: Activity?

    fun startActivityForResult(intent: Intent, requestCode: Int)
}
