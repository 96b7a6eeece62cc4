package com.pritelio.ate.utils

import android.content.Context
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.util.Locale

object CommonUtils {

    private const val DEFINE_PHONE = 0
    const val DEFINE_TABLET = 1
    const val DEFINE_LARGE_TABLET = 2

    /** Phone, tablet (smallest width 600dp) or large tablet (smallest width 720dp). */
    @JvmStatic
    fun getTypeDevice(context: Context): Int {
        val smallestWidthDp = context.resources.configuration.smallestScreenWidthDp
        return when {
            smallestWidthDp >= 720 -> DEFINE_LARGE_TABLET
            smallestWidthDp >= 600 -> DEFINE_TABLET
            else -> DEFINE_PHONE
        }
    }

    /**
     * A VND amount with "." between thousands and no decimals: "10000" or "10000.0" gives
     * "10.000". A value that is not a number comes back as given.
     */
    @JvmStatic
    fun formatVnCurrence(amount: String): String {
        val value = amount.trim().toDoubleOrNull() ?: return amount
        val symbols = DecimalFormatSymbols(Locale.US)
        symbols.groupingSeparator = '.'
        symbols.decimalSeparator = ','
        return DecimalFormat("#,##0", symbols).format(value)
    }
}
