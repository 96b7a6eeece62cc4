/*
 * Full-screen dialog with no title bar that loads the given URL into its LollipopFixedWebView over
 * a semi-transparent dark backdrop, and the close button or back dismisses it.
 */
package com.pritelio.ate.base

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.Window
import android.widget.Button
import com.pritelio.ate.R

class WebviewDialog (context: Context, url: String):
    Dialog(context, android.R.style.Theme_Black_NoTitleBar){
    init {
        this.requestWindowFeature(Window.FEATURE_NO_TITLE)
        this.setContentView(R.layout.pritelio_dialog_webview)
        this.setCancelable(true)
        // Loading starts here in the constructor, before show() is ever called.
        findViewById<LollipopFixedWebView>(R.id.dialog_webview).loadUrl(url)
        this.window?.setBackgroundDrawable(ColorDrawable(Color.parseColor("#44000000")))
        findViewById<Button>(R.id.dialog_webview_close).setOnClickListener {
            this.dismiss()
        }
    }
}
