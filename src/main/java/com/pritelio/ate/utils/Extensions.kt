package com.pritelio.ate.utils

import android.app.Activity
import com.pritelio.ate.models.IAPGameResult
import com.pritelio.ate.models.User

/** The string, or "" for null. */
fun String?.checkNull(): String = this ?: ""

/** The name to greet [user] by: the display name, else the account name; "" for no user. */
fun getDisplayName(user: User?): String {
    if (user == null) return ""
    val displayName: String? = user.displayName
    return if (!displayName.isNullOrEmpty()) displayName else user.userName.checkNull()
}

/** The amount of a charge as shown to the player: the server's text, else the amount in VND. */
fun getDisplayAmount(result: IAPGameResult?): String {
    if (result == null) return ""
    val displayAmount: String? = result.displayAmount
    return if (!displayAmount.isNullOrEmpty()) displayAmount
    else CommonUtils.formatVnCurrence(result.amount.toString()) + " VND"
}

/** The width of [activity]'s screen in pixels. */
fun getWidthScreen(activity: Activity): Int = activity.resources.displayMetrics.widthPixels
