package com.pritelio.ate.utils

import android.app.Activity
import android.app.DatePickerDialog
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.drawable.Drawable
import android.text.Html
import android.text.Spanned
import android.util.Base64
import android.util.Patterns
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import androidx.core.content.ContextCompat
import com.appsflyer.AFInAppEventParameterName
import com.appsflyer.AppsFlyerLib
import org.json.JSONException
import org.json.JSONObject
import java.security.MessageDigest
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

object Utilities {

    /** The form dates are written in, e.g. "05/01/2000"; single digits are read too. */
    private const val DATE_FORMAT = "dd/MM/yyyy"

    /** Mobile numbers: 0 or 84 or +84, then nine digits. */
    private val PHONE_NUMBER = Regex("^(0|\\+?84)[0-9]{9}$")

    /** Answers the date picker of [showDate]; implement either form. */
    interface DateSelectedListener {
        /** [month] is zero-based, as the picker gives it. */
        fun getDateSelected(day: Int, month: Int, year: Int) {}

        /** The date written as "dd/MM/yyyy". */
        fun onDateSelected(date: String?) {}
    }

    @JvmStatic
    fun isStringNullOrEmpty(text: String?): Boolean = text.isNullOrEmpty()

    @JvmStatic
    fun fromHtml(text: String?): Spanned = Html.fromHtml(text ?: "", Html.FROM_HTML_MODE_LEGACY)

    /**
     * Sends [eventName] to AppsFlyer with the values of [values] (none when null). A null context
     * sends nothing.
     */
    @JvmStatic
    @Throws(JSONException::class)
    fun trackEventCount(context: Context?, eventName: String, values: JSONObject?) {
        if (context == null) return
        AppsFlyerLib.getInstance().logEvent(context, eventName, toMap(values))
    }

    /**
     * Sends [eventName] to AppsFlyer as revenue: [revenue] in VND for the role [roleID], with the
     * values of [values].
     */
    @JvmStatic
    fun trackEventRevenue(context: Context?, roleID: String, eventName: String, revenue: String, values: JSONObject?) {
        if (context == null) return
        val eventValues = toMap(values)
        eventValues[AFInAppEventParameterName.REVENUE] = revenue.toDoubleOrNull() ?: revenue
        eventValues[AFInAppEventParameterName.CURRENCY] = "VND"
        eventValues[AFInAppEventParameterName.CUSTOMER_USER_ID] = roleID
        AppsFlyerLib.getInstance().logEvent(context, eventName, eventValues)
    }

    private fun toMap(values: JSONObject?): MutableMap<String, Any> {
        val map = HashMap<String, Any>()
        if (values != null) {
            for (key in values.keys()) {
                map[key] = values.opt(key) ?: continue
            }
        }
        return map
    }

    /** Hides the soft keyboard, from [view]'s window or else from the activity's. */
    @JvmStatic
    fun forceHideKeyboard(activity: Activity?, view: View?) {
        if (activity == null) return
        val inputManager = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager? ?: return
        val token = view?.windowToken ?: activity.currentFocus?.windowToken ?: activity.window?.decorView?.windowToken
        if (token != null) inputManager.hideSoftInputFromWindow(token, 0)
    }

    @JvmStatic
    fun getDrawable(context: Context?, id: Int): Drawable? {
        if (context == null) return null
        return ContextCompat.getDrawable(context, id)
    }

    /**
     * The app's key hash as Facebook wants it: Base64 of the SHA-1 of each signing certificate,
     * comma-separated; "" when it can't be read.
     */
    @JvmStatic
    @Suppress("DEPRECATION")
    fun getHashKey(context: Context?): String {
        if (context == null) return ""
        return try {
            val info = context.packageManager.getPackageInfo(context.packageName, PackageManager.GET_SIGNATURES)
            info.signatures.orEmpty().joinToString(",") { signature ->
                val digest = MessageDigest.getInstance("SHA")
                digest.update(signature.toByteArray())
                Base64.encodeToString(digest.digest(), Base64.NO_WRAP)
            }
        } catch (e: Exception) {
            ""
        }
    }

    @JvmStatic
    fun isEmailAddress(text: String?): Boolean = text != null && Patterns.EMAIL_ADDRESS.matcher(text).matches()

    /** The date [text] names when it is a real "dd/MM/yyyy" date, else null. */
    @JvmStatic
    fun parseDate(text: String?): Date? {
        if (text.isNullOrEmpty()) return null
        val format = SimpleDateFormat(DATE_FORMAT, Locale.US)
        format.isLenient = false
        return try {
            format.parse(text.trim())
        } catch (e: ParseException) {
            null
        }
    }

    @JvmStatic
    fun setError(editText: EditText?, message: String?) {
        editText?.error = message
    }

    /** Marks [editText] with [message] when it is empty; true when it was. */
    @JvmStatic
    fun showCheckTextEmpty(activity: Activity?, editText: EditText?, message: String?): Boolean {
        if (editText == null || editText.text.toString().trim().isNotEmpty()) return false
        setError(editText, message)
        return true
    }

    /** Marks [editText] with [message] when [phone] is not a mobile number; true when it isn't. */
    @JvmStatic
    fun showCheckPhoneNumber(activity: Activity?, editText: EditText?, phone: String?, message: String?): Boolean {
        if (phone != null && PHONE_NUMBER.matches(phone.trim())) return false
        setError(editText, message)
        return true
    }

    /**
     * Opens a date picker at [currentDate] (when it is a date) and hands the chosen date to
     * [listener]. With [minAge] above 0 no date later than that many years ago can be chosen.
     */
    @JvmStatic
    @JvmOverloads
    fun showDate(activity: Activity?, currentDate: String?, listener: DateSelectedListener, minAge: Int = 0) {
        if (activity == null) return
        val latest = Calendar.getInstance()
        if (minAge > 0) latest.add(Calendar.YEAR, -minAge)
        val start = Calendar.getInstance()
        val current = parseDate(currentDate)
        if (current != null) start.time = current else start.time = latest.time
        val dialog = DatePickerDialog(
            activity,
            { _, year, month, day ->
                val chosen = Calendar.getInstance()
                chosen.set(year, month, day)
                listener.getDateSelected(day, month, year)
                listener.onDateSelected(SimpleDateFormat(DATE_FORMAT, Locale.US).format(chosen.time))
            },
            start.get(Calendar.YEAR),
            start.get(Calendar.MONTH),
            start.get(Calendar.DAY_OF_MONTH)
        )
        if (minAge > 0) dialog.datePicker.maxDate = latest.timeInMillis
        dialog.show()
    }
}
