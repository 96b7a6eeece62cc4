package com.pritelio.ate.utilities

import android.annotation.SuppressLint
import android.content.Context
import android.provider.Settings
import com.pritelio.ate.AteGameSDK
import java.net.Inet4Address
import java.net.NetworkInterface
import java.util.UUID

object DeviceUtils {

    private const val PREFERENCES = "com.pritelio.ate.device"
    private const val KEY_DEVICE_ID = "device_id"

    /**
     * A stable id for this device: Settings.Secure.ANDROID_ID, or, where the system has none, a
     * random UUID made once and kept in the SDK's preferences. Without a context the SDK's
     * application context is used; "" when there is none either.
     */
    @JvmStatic
    @SuppressLint("HardwareIds")
    fun getDeviceID(context: Context?): String {
        val ctx = context ?: AteGameSDK.applicationContext ?: return ""
        val androidId = Settings.Secure.getString(ctx.contentResolver, Settings.Secure.ANDROID_ID)
        if (!androidId.isNullOrEmpty()) return androidId
        val preferences = ctx.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
        var deviceId = preferences.getString(KEY_DEVICE_ID, null)
        if (deviceId.isNullOrEmpty()) {
            deviceId = UUID.randomUUID().toString()
            preferences.edit().putString(KEY_DEVICE_ID, deviceId).apply()
        }
        return deviceId
    }

    /**
     * The first address of a network interface that is not a loopback one, IPv4 when [useIPv4],
     * otherwise IPv6 without its zone; "" when there is none.
     */
    @JvmStatic
    fun getIPAddress(useIPv4: Boolean): String {
        try {
            for (networkInterface in NetworkInterface.getNetworkInterfaces()?.toList().orEmpty()) {
                for (address in networkInterface.inetAddresses.toList()) {
                    if (address.isLoopbackAddress) continue
                    val host = address.hostAddress ?: continue
                    val isIPv4 = address is Inet4Address
                    if (useIPv4 && isIPv4) return host
                    if (!useIPv4 && !isIPv4) return host.substringBefore('%').uppercase()
                }
            }
        } catch (ignored: Exception) {
        }
        return ""
    }

    /**
     * The hardware address of the Wi-Fi interface (wlan0) as "AA:BB:CC:DD:EE:FF"; "" when it can't
     * be read.
     */
    @JvmStatic
    fun getMacAddr(): String {
        try {
            for (networkInterface in NetworkInterface.getNetworkInterfaces()?.toList().orEmpty()) {
                if (!networkInterface.name.equals("wlan0", ignoreCase = true)) continue
                val mac = networkInterface.hardwareAddress ?: return ""
                return mac.joinToString(":") { String.format("%02X", it.toInt() and 0xff) }
            }
        } catch (ignored: Exception) {
        }
        return ""
    }
}
