/*
 * Full-screen dialog with no title bar that shows the loading layout over a semi-transparent dark
 * backdrop, and back can cancel it.
 */
package com.pritelio.ate.base

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.Window
import com.pritelio.ate.R

class LoadingDialog (context: Context)
    : Dialog(context, android.R.style.Theme_Black_NoTitleBar) {
    init {
        this.requestWindowFeature(Window.FEATURE_NO_TITLE)
        this.setContentView(R.layout.pritelio_dialog_loading_block)
        this.setCancelable(true)
        this.window?.setBackgroundDrawable(ColorDrawable(Color.parseColor("#44000000")))
    }
}
