package com.pritelio.ate.models

import com.google.gson.annotations.SerializedName

/**
 * The "DataNotification" payload of a notification. isDialogMessage picks the one-button dialog,
 * otherwise the two-button one is shown; nothing is shown unless isShowDialog.
 */
data class NotificationModel(
    @SerializedName("IsShowDialog")
    val isShowDialog: Boolean,
    @SerializedName("IsDialogMessage")
    val isDialogMessage: Boolean,
    @SerializedName("TitleDialog")
    val titleDialog: String?,
    @SerializedName("MessageDialog")
    val messageDialog: String?
)
