package com.pritelio.ate.function.authen.login

import com.pritelio.ate.models.User

/**
 * Callbacks from the auth screens. Login, register and sync report their outcome. The click
 * methods switch between the first, login, register and forgot-password layouts.
 */
interface AuthListener{
    /**
     * Đăng nhập thành công
     */
    fun onLoginSuccess(user: User?)

    /**
     * Đăng nhập thất bại
     * */
    fun onLoginFail(e: String?)

    /**
     * Đồng bộ thành công
     */
    fun onSyncSuccess(user: User?)

    /**
     * Hủy đồng bộ
     */
    fun onSyncCancel()

    /**
     * Yêu cầu đồng bộ
     * @param user account needs synchronous
     */
    fun needSyncAccount(user: User?)

    /**
     * Đăng ký thành công
     */
    fun onRegisterSuccess(user: User?)

    /**
     * Đăng ký thất bại
     * @param e error information
     */
    fun onRegisterFail(e: String?)

    /**
     * Change layout fragment to login Fragment
     */
    fun onChangeLoginClick()

    /**
     * Change layout fragment to register Fragment
     */
    fun onChangeRegisterClick()

    /**
     * Quay lại layout đầu tiên
     */
    fun onChangeFirstClick()

    /**
     * Sự kiện click quên mật khẩu
     */
    fun onForgotPasswordClick()

    /**
     * Trở về đăng nhập sau khi quên mật khẩu
     */
    fun onBackFromForgotPassword()
}
