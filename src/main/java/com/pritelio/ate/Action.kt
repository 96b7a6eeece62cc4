/*
 * Nine string constants naming SDK actions (register, login, payment, payment check, logout and
 * others), each prefixed with "sdk-".
 */
package com.pritelio.ate

internal object Action {
    const val REGISTER = "sdk-register"
    const val LOGIN = "sdk-login"
    const val FORGET_PASS = "sdk-forget-pass"
    const val SYNC_ACCOUNT = "sdk-sync-account"
    const val PAYMENT = "sdk-payment"
    const val PAYMENT_CHECK = "sdk-payment-check"
    const val LOGOUT = "sdk-logout"
    const val FORCE_PAYMENT = "sdk-force-payment"
    const val PAYMENT_ATE = "sdk-payment-ate"
}
