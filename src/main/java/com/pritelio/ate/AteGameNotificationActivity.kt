/*
 * Shows a notification payload passed as JSON in the "DataNotification" intent extra. Both
 * onCreate and onNewIntent send their intent to one handler. The handler parses the extra with
 * Gson into a NotificationModel. It then either opens a dialog built by showMessage or
 * showMessageConfirm, or finishes the activity at once. Parse or dialog errors are caught and
 * logged, and the activity stays open.
 */
package com.pritelio.ate

import android.content.Intent
import android.os.Bundle
import android.util.Log

import androidx.appcompat.app.AppCompatActivity

import com.pritelio.ate.models.NotificationModel
import com.pritelio.ate.utils.AppMessage
import com.pritelio.ate.utils.checkNull
import com.pritelio.ate.utils.showMessage
import com.pritelio.ate.utils.showMessageConfirm
import com.google.gson.Gson

class AteGameNotificationActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_sdk_ate_notification)

        handleActionNotificationFCM(intent)

    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)

        // An instance that is already running receives later notifications here. The new intent is
        // passed in directly because getIntent() still returns the old one unless setIntent is
        // called.
        handleActionNotificationFCM(intent)
    }

    private fun handleActionNotificationFCM(intent: Intent?) {
        // A null intent, or one without the extra, is ignored and the activity stays on screen.
        if (intent?.hasExtra("DataNotification") == true) {
            try {
                val dataNotified = intent.getStringExtra("DataNotification").checkNull()
                // An empty payload skips parsing, so nothing is shown and the activity is not
                // finished.
                if (dataNotified.isNotEmpty()) {
                    val notificationModel = Gson().fromJson<NotificationModel>(
                        dataNotified,
                        NotificationModel::class.java
                    )

                    // When no dialog is requested the activity finishes at once, so it stays
                    // visible only while a dialog is up.
                    if (notificationModel.isShowDialog) {
                        //show dialog ok / ok cancel
                        if (notificationModel.isDialogMessage) {
                            showMessage(this).setTitle(notificationModel.titleDialog)
                                .setMessage(notificationModel.messageDialog)
                                .setListener(object : AppMessage.EventMessage {
                                    // In this branch cancel leaves the activity open; only confirm
                                    // finishes it.
                                    override fun onClickCancel() {
                                        super.onClickCancel()
                                    }

                                    override fun onClickConfirm() {
                                        super.onClickConfirm()
                                        finish()
                                    }
                                }).build()
                        } else {
                            showMessageConfirm(this).setTitle(notificationModel.titleDialog)
                                .setMessage(notificationModel.messageDialog)
                                .setListener(object : AppMessage.EventMessage {
                                    // Both buttons of this dialog close the activity.
                                    override fun onClickConfirm() {
                                        super.onClickConfirm()
                                        finish()
                                    }

                                    override fun onClickCancel() {
                                        super.onClickCancel()
                                        finish()
                                    }
                                }).build()
                        }

                    } else {
                        finish()
                    }
                }

            } catch (ex: Exception) {
                // Malformed JSON (Gson throws) or a dialog failure is only logged at debug level,
                // and finish() is not called.
                Log.d("LogCheckNoti", ex.message.checkNull())
            }
        }
    }
}
