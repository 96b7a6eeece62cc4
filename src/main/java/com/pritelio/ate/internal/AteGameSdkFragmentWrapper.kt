package com.pritelio.ate.internal

import android.app.Activity
import android.content.Intent
import androidx.fragment.app.Fragment

/**
 * Lets the SDK start its activity for a result from either an androidx Fragment or a platform
 * android.app.Fragment.
 */
@Suppress("DEPRECATION")
class AteGameSdkFragmentWrapper {

    private var supportFragment: Fragment? = null
    private var nativeFragment: android.app.Fragment? = null

    constructor(fragment: Fragment) {
        supportFragment = fragment
    }

    constructor(fragment: android.app.Fragment) {
        nativeFragment = fragment
    }

    /**
     * The activity the fragment is attached to; an androidx fragment that is not attached throws
     * IllegalStateException.
     */
    val activity: Activity
        get() = supportFragment?.requireActivity() ?: nativeFragment!!.activity

    fun startActivityForResult(intent: Intent, requestCode: Int) {
        if (supportFragment != null) {
            supportFragment!!.startActivityForResult(intent, requestCode)
        } else {
            nativeFragment!!.startActivityForResult(intent, requestCode)
        }
    }
}
