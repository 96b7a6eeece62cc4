package com.pritelio.ate

import android.Manifest
import android.content.ComponentName
import android.content.Context
import android.content.pm.PackageManager
import android.util.Log

/**
 * Checks of the host app's setup: non-null arguments, an initialised SDK, and the manifest
 * entries the SDK needs (AteGameActivity, INTERNET, ACCESS_NETWORK_STATE).
 */
object AtegameSDKValidate {

    private const val TAG = "AtegameSDKValidate"

    private const val ATE_GAME_ACTIVITY_NOT_FOUND_REASON =
        "AteGameActivity is not declared in the AndroidManifest.xml, please add " +
                "com.pritelio.ate.AteGameActivity to your AndroidManifest.xml file."

    private const val NO_INTERNET_PERMISSION_REASON =
        "No internet permissions granted for the app, please add " +
                "<uses-permission android:name=\"android.permission.INTERNET\" /> " +
                "to your AndroidManifest.xml."

    @JvmStatic
    fun notNull(arg: Any?, name: String) {
        if (arg == null) {
            throw NullPointerException("Argument '$name' cannot be null")
        }
    }

    @JvmStatic
    fun sdkInitialized() {
        if (!AteGameSDK.isInitialized) {
            throw AteGameException(
                "The SDK has not been initialized, make sure to call AteGameSDK.sdkInitialize() first."
            )
        }
    }

    /**
     * Looks AteGameActivity up among the app's declared activities. When it is missing this
     * throws if shouldThrow is set, and only logs a warning otherwise.
     */
    @JvmStatic
    fun hasAteGameActivity(context: Context, shouldThrow: Boolean) {
        notNull(context, "context")
        val activityInfo = try {
            context.packageManager.getActivityInfo(
                ComponentName(context, AteGameActivity::class.java),
                PackageManager.GET_ACTIVITIES
            )
        } catch (e: PackageManager.NameNotFoundException) {
            null
        }
        if (activityInfo == null) {
            if (shouldThrow) {
                throw IllegalStateException(ATE_GAME_ACTIVITY_NOT_FOUND_REASON)
            } else {
                Log.w(TAG, ATE_GAME_ACTIVITY_NOT_FOUND_REASON)
            }
        }
    }

    /**
     * Checks that the app holds INTERNET. When it does not this throws if shouldThrow is set, and
     * only logs a warning otherwise.
     */
    @JvmStatic
    fun hasInternetPermissions(context: Context, shouldThrow: Boolean) {
        notNull(context, "context")
        if (context.checkCallingOrSelfPermission(Manifest.permission.INTERNET) ==
            PackageManager.PERMISSION_DENIED
        ) {
            if (shouldThrow) {
                throw IllegalStateException(NO_INTERNET_PERMISSION_REASON)
            } else {
                Log.w(TAG, NO_INTERNET_PERMISSION_REASON)
            }
        }
    }

    /**
     * Whether the app holds ACCESS_NETWORK_STATE, without which the connectivity state can't be
     * read.
     */
    @JvmStatic
    fun hasNetworkStatePermission(context: Context): Boolean {
        return context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_NETWORK_STATE) ==
                PackageManager.PERMISSION_GRANTED
    }
}
