package com.pritelio.ate.utilities

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

object DateTimeUtils {

    private const val REQUEST_TIME_FORMAT = "yyyyMMddHHmmss"

    /**
     * The request time that is sent as RequestTime and signed: the current UTC time as
     * "yyyyMMddHHmmss", e.g. "20240131235959".
     */
    val currentTimeString: String
        @JvmName("currentTimeString")
        get() = getCurrentTimeString()

    @JvmStatic
    fun getCurrentTimeString(): String {
        val format = SimpleDateFormat(REQUEST_TIME_FORMAT, Locale.US)
        format.timeZone = TimeZone.getTimeZone("UTC")
        return format.format(Date())
    }
}
