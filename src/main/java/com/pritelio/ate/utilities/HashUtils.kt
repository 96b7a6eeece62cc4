/*
 * Builds the signature sent with each SDK request. Every getHashCode function joins its arguments
 * into one string in the order of its parameters, appends the key, and hands the result to md5. No
 * state is kept between calls, and each call fetches its own digest, so the functions can run in
 * any order and on any thread. Fields are joined with no separator, so swapping two arguments
 * changes the result, and every argument must be the exact text sent with the request.
 */
package com.pritelio.ate.utilities

import java.security.MessageDigest

/**
 * Request signatures. Each sign is the lower-case hex MD5 of the request's own fields, in the
 * order listed, concatenated with nothing between them, followed by the app secret key.
 */
object HashUtils {

    /** Lower-case hex MD5 of the UTF-8 bytes of [input]. */
    @JvmStatic
    fun md5(input: String): String {
        // MD5 always yields 16 bytes, which become 32 hex characters below.
        val digest = MessageDigest.getInstance("MD5").digest(input.toByteArray(Charsets.UTF_8))
        val hex = StringBuilder(digest.size * 2)
        for (b in digest) {
            // Kotlin bytes are signed, so masking with 0xff turns -1 into 255, printed "ff"; %02x
            // keeps the leading zero, so byte 10 prints "0a" rather than "a".
            hex.append(String.format("%02x", b.toInt() and 0xff))
        }
        return hex.toString()
    }

    /** md5(data + key). */
    @JvmStatic
    fun getHashString(data: String, key: String): String = md5(data + key)

    /**
     * Example: deviceID "d1", time "t1" and key "k" give md5("d1t1k"). getHashCodeLoginQuickDevice
     * and getHashCodeGetListDefinePackage build the same string, so equal inputs give equal
     * signatures.
     */
    @JvmStatic
    fun getHashCodeConfig(deviceID: String, time: String, key: String): String =
        getHashString(deviceID + time, key)

    @JvmStatic
    fun getHashCodeLogin(userName: String, password: String, time: String, key: String): String =
        getHashString(userName + password + time, key)

    @JvmStatic
    fun getHashCodeLoginFB(facebookToken: String, facebookID: String, time: String, key: String): String =
        getHashString(facebookToken + facebookID + time, key)

    @JvmStatic
    fun getHashCodeLoginGG(googleTokenID: String, googleID: String, time: String, key: String): String =
        getHashString(googleTokenID + googleID + time, key)

    @JvmStatic
    fun getHashCodeLoginQuickDevice(deviceID: String, time: String, key: String): String =
        getHashString(deviceID + time, key)

    /**
     * Builds the same string as getHashCodeGetUser, so equal inputs give equal signatures.
     */
    @JvmStatic
    fun getHashCodeLogout(accessToken: String, time: String, key: String): String =
        getHashString(accessToken + time, key)

    /**
     * Builds the same string as getHashCodeLogin, so equal inputs give equal signatures.
     */
    @JvmStatic
    fun getHashCodeRegister(userName: String, password: String, time: String, key: String): String =
        getHashString(userName + password + time, key)

    @JvmStatic
    fun getHashCodeForgotPassword(emailPhone: String, time: String, key: String): String =
        getHashString(emailPhone + time, key)

    @JvmStatic
    fun getHashCodeGetUser(accessToken: String, time: String, key: String): String =
        getHashString(accessToken + time, key)

    /**
     * An empty email adds nothing, so the password then follows userName directly, as in "ab" for
     * "a" and "b".
     */
    @JvmStatic
    fun getHashCodeSyncAccount(
        userName: String,
        email: String,
        password: String,
        deviceID: String,
        time: String,
        key: String
    ): String = getHashString(userName + email + password + deviceID + time, key)

    @JvmStatic
    fun getHashCodeSyncAccountFacebook(
        facebookToken: String,
        facebookID: String,
        deviceID: String,
        time: String,
        key: String
    ): String = getHashString(facebookToken + facebookID + deviceID + time, key)

    @JvmStatic
    fun getHashCodeSyncAccountGoogle(
        googleTokenID: String,
        googleID: String,
        deviceID: String,
        time: String,
        key: String
    ): String = getHashString(googleTokenID + googleID + deviceID + time, key)

    @JvmStatic
    fun getHashCodeGetListDefinePackage(deviceID: String, time: String, key: String): String =
        getHashString(deviceID + time, key)

    @JvmStatic
    fun getHashCodeGetCreateTrans(
        accessToken: String,
        packageID: String,
        deviceID: String,
        time: String,
        key: String
    ): String = getHashString(accessToken + packageID + deviceID + time, key)

    @JvmStatic
    fun getHashCodeGetChargeToGame(
        accessToken: String,
        transactionID: String,
        orderID: String,
        orderIDIAP: String,
        productID: String,
        time: String,
        key: String
    ): String = getHashString(accessToken + transactionID + orderID + orderIDIAP + productID + time, key)

    /**
     * amount is hashed as the text given, so "10000" and "10000.0" give different signatures.
     */
    @JvmStatic
    fun getHashCodePaymentATE(
        accessToken: String,
        packageID: String,
        orderID: String,
        productID: String,
        serverID: String,
        amount: String,
        time: String,
        key: String
    ): String = getHashString(accessToken + packageID + orderID + productID + serverID + amount + time, key)
}
