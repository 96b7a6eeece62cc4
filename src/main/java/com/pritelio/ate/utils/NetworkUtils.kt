/*
 * Reports whether the device counts as online, returning false only when the network-state
 * permission check passes and the connectivity service reports no connected active network.
 */
package com.pritelio.ate.utils

import android.content.Context
import android.net.ConnectivityManager
import com.pritelio.ate.AtegameSDKValidate

object NetworkUtils {
    fun isNetworkConnected(context: Context): Boolean {
        // Starts true, so a failed permission check or a missing service still reports connected.
        var connected = true
        //具备权限&网络不可用，则判断为游戏运行在非网络环境下
        if (AtegameSDKValidate.hasNetworkStatePermission(context)) {
            val connectivityManager: ConnectivityManager? =
                context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager?
            if (connectivityManager != null) {
                // A null active network counts as disconnected.
                connected =
                    (connectivityManager.activeNetworkInfo != null && connectivityManager.activeNetworkInfo!!.isConnected)
            }
        }
        return connected
    }
}
