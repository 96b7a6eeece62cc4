/*
 * Shows a titled message through a small builder. The setters store the title, message and
 * listener and return the same instance for chaining; build() reads them once, then picks and
 * shows one of two dialogs. Both dialogs pass the title and message through Utilities.fromHtml, so
 * HTML tags format the text and null shows as empty. The listener methods default to doing
 * nothing, and a null listener is allowed.
 */
package com.pritelio.ate.utils

import android.content.Context
import android.text.method.LinkMovementMethod
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.pritelio.ate.R

/**
 * A message dialog built in steps: showMessage gives the one-button form (dialog_message, closed
 * by its button or by cancelling), showMessageConfirm the form with confirm and cancel buttons.
 * Nothing shows until build().
 */
class AppMessage(private val context: Context, private val withCancel: Boolean) {

    private var title: String? = null
    private var message: String? = null
    private var listener: EventMessage? = null

    interface EventMessage {
        fun onClickConfirm() {}
        fun onClickCancel() {}
    }

    fun setTitle(title: String?): AppMessage {
        this.title = title
        return this
    }

    fun setMessage(message: String?): AppMessage {
        this.message = message
        return this
    }

    fun setListener(listener: EventMessage?): AppMessage {
        this.listener = listener
        return this
    }

    fun build() {
        if (withCancel) buildConfirm() else buildMessage()
    }

    private fun buildMessage() {
        val dialog = AlertDialog.Builder(context).setView(R.layout.dialog_message).create()
        dialog.setCancelable(true)
        // Back or a tap outside cancels the dialog and calls onClickCancel. dismiss() from the
        // button below does not call it, so a confirm never also reports a cancel.
        dialog.setOnCancelListener { listener?.onClickCancel() }
        // The layout's views exist only once the dialog is shown.
        dialog.show()
        dialog.findViewById<TextView>(R.id.tvTitle)?.text = Utilities.fromHtml(title)
        dialog.findViewById<TextView>(R.id.tvMessage)?.text = Utilities.fromHtml(message)
        // Lets links in the HTML message open when tapped.
        dialog.findViewById<TextView>(R.id.tvMessage)?.movementMethod = LinkMovementMethod.getInstance()
        dialog.findViewById<TextView>(R.id.btnConfirm)?.setOnClickListener {
            dialog.dismiss()
            listener?.onClickConfirm()
        }
    }

    private fun buildConfirm() {
        val dialog = AlertDialog.Builder(context)
            .setTitle(Utilities.fromHtml(title))
            .setMessage(Utilities.fromHtml(message))
            .setNegativeButton(android.R.string.cancel) { _, _ -> listener?.onClickCancel() }
            .setPositiveButton(android.R.string.ok) { _, _ -> listener?.onClickConfirm() }
            .create()
        // The dialog can't be cancelled, so only its two buttons close it and exactly one callback
        // runs.
        dialog.setCancelable(false)
        dialog.show()
    }
}

fun showMessage(context: Context): AppMessage = AppMessage(context, false)

fun showMessageConfirm(context: Context): AppMessage = AppMessage(context, true)
