package com.pritelio.ate.base

import android.content.Context
import android.content.res.Configuration
import android.os.Build
import android.util.AttributeSet
import android.webkit.WebView

/**
 * A WebView that can be inflated on Android 5.0-5.1 (API 21-22), where WebView crashes when
 * built with an AppCompat context; there it is given a fresh configuration context instead.
 */
class LollipopFixedWebView : WebView {

    constructor(context: Context) : super(getFixedContext(context))

    constructor(context: Context, attrs: AttributeSet?) : super(getFixedContext(context), attrs)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) :
            super(getFixedContext(context), attrs, defStyleAttr)

    companion object {
        private fun getFixedContext(context: Context): Context {
            return if (Build.VERSION.SDK_INT == 21 || Build.VERSION.SDK_INT == 22) {
                context.createConfigurationContext(Configuration())
            } else {
                context
            }
        }
    }
}
