package com.pritelio.ate.constants

/**
 * Settings and counters shared across the SDK. The fields are JVM fields, so Java reads them
 * directly; the get/set functions are the same values for callers written in that form.
 */
object Constants {

    /**
     * Address of the publisher's server, ending in "/"; the master config is fetched from
     * "${BASE_URL}Configs/masterconfig". Set by the host through the system property
     * "com.ate.sdk.BaseUrl" or by assigning this field before the SDK starts.
     */
    @JvmField
    var BASE_URL: String = System.getProperty("com.ate.sdk.BaseUrl", "")

    /** The device's IPv4 address, filled in when the SDK initialises; sent with every request. */
    @JvmField
    var CLIENT_IP: String = ""

    /** The device's MAC address, filled in when the SDK initialises; sent with every request. */
    @JvmField
    var MAC_ADDRESS: String = ""

    /** How long an auto-closing dialog stays up, in milliseconds. */
    const val TIMER_CLOSE_DIALOG: Long = 3000L

    /** The same for dialogs that carry an error to read, in milliseconds. */
    const val LONG_TIMER_CLOSE_DIALOG: Long = 6000L

    /** The read permissions asked of Facebook at login. */
    @JvmField
    val PERMISSION_FACEBOOK: List<String> = listOf("public_profile", "email")

    /** Taps counted on the debug label; past six the SDK turns its logs on. */
    @JvmField
    var stepDebug: Int = 0

    /** Payment screens opened; the unsent purchases are tracked on every other one. */
    @JvmField
    var numberRequestTracker: Int = 0

    @JvmStatic
    fun getPERMISSION_FACEBOOK(): List<String> = PERMISSION_FACEBOOK

    @JvmStatic
    fun getStepDebug(): Int = stepDebug

    @JvmStatic
    fun setStepDebug(step: Int) {
        stepDebug = step
    }
}
