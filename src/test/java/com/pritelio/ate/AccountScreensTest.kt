/*
 * Robolectric tests of the SDK's account screens inside AteGameActivity: login, quick play,
 * register, forgotten password, account sync, logout, auto login, payment, news, policy, captcha
 * and saved password. startGame launches MainActivity, waits for AccountManager's configs and
 * registers Heard as the auth listener. openSdk then runs an AccountManager entry point against
 * the game and builds AteGameActivity from the intent that call started. Page helpers move the
 * auth pager: the tests treat index 0 as the first page with quick play, 1 as login and 2 as
 * register. Results are read from Heard's fields, from the stored user in AccountManager and from
 * the latest toast or dialog, so each test resets Heard's fields before waiting on a new callback.
 */
package com.pritelio.ate

import android.app.Activity
import android.app.DatePickerDialog
import android.provider.Settings
import android.content.DialogInterface
import android.view.MotionEvent
import android.widget.RadioButton
import com.pritelio.ate.constants.Constants
import java.util.Calendar
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.viewpager.widget.ViewPager
import com.game.sqdl.main.MainActivity
import com.pritelio.ate.function.authen.AuthAdapter
import com.pritelio.ate.function.authen.AuthFragment
import com.pritelio.ate.function.authen.AuthenPresenter
import com.pritelio.ate.function.authen.forgetpass.ForgetPassFragment
import android.text.method.HideReturnsTransformationMethod
import android.text.method.PasswordTransformationMethod
import android.webkit.WebView
import com.google.gson.Gson
import com.pritelio.ate.base.WebviewDialog
import com.pritelio.ate.function.authen.syncaccount.SyncAccountFragment
import com.pritelio.ate.function.payment.PaymentFragment
import com.pritelio.ate.models.LoginResult
import com.pritelio.ate.models.User
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import testsupport.AppTest

class AccountScreensTest : AppTest() {

    /** What the game hears through AccountManager's AuthCallback. */
    private class Heard : AccountManager.AuthCallback {
        /**
         * Each callback only overwrites its field, so a test sets a field back to null before
         * waiting for a fresh result.
         */
        var login: LoginResult? = null
        var fail: String? = null
        /**
         * Counts every failure, which lets a test wait for the nth one, as the captcha test does
         * for 1 through 11.
         */
        var failCount = 0
        var logout = false
        var sync: LoginResult? = null
        var syncCancel: LoginResult? = null
        var cancel = false
        override fun onLoginFail(e: String?) { fail = e; failCount++ }
        override fun onLoginSuccess(loginResult: LoginResult?) { login = loginResult }
        override fun onLogoutSuccess() { logout = true }
        override fun onLogoutFail(e: String?) {}
        override fun onSyncSuccess(loginResult: LoginResult) { sync = loginResult }
        override fun onSyncCancel(loginResult: LoginResult?) { syncCancel = loginResult }
        override fun onCancel() { cancel = true }
    }

    /**
     * JUnit builds a new test-class instance for each test, so every test starts with an empty
     * Heard.
     */
    private val heard = Heard()
    /**
     * Set by startGame; helpers that use game before it throw
     * UninitializedPropertyAccessException.
     */
    private lateinit var game: MainActivity

    private fun startGame() {
        game = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        waitFor { AccountManager.getInstance().configs != null }
        // Registered after the configs arrive, replacing whatever listener MainActivity set, so
        // the test hears every callback.
        AccountManager.getInstance().setAuthenListener(heard)
    }

    /** Opens the SDK screen the way the game does and returns it once its pager shows. */
    private fun openSdk(open: (Activity) -> Unit): AteGameActivity {
        open(game)
        // Consumes the intent that the open call started; it must come right after that call.
        val intent = shadowOf(game).nextStartedActivity
        return Robolectric.buildActivity(AteGameActivity::class.java, intent).setup().get()
    }

    /**
     * Casts whatever fragment the container holds, so this throws when the container holds any
     * other fragment type.
     */
    private fun authOf(sdk: AteGameActivity) =
        sdk.supportFragmentManager.findFragmentById(R.id.activity_ate_frContainer) as AuthFragment

    private fun pagerOf(sdk: AteGameActivity): ViewPager {
        val pager = authOf(sdk).requireView().findViewById<ViewPager>(R.id.fragment_auth_vpAuth)
        // The pager is only made visible once the screen is ready, so its pages cannot be used
        // before then.
        waitFor { pager.visibility == View.VISIBLE }
        return pager
    }

    private fun page(sdk: AteGameActivity, index: Int): View {
        val pager = pagerOf(sdk)
        pager.currentItem = index
        // Idling lets the pager create the selected page's view before requireView reads it.
        shadowOf(android.os.Looper.getMainLooper()).idle()
        // Reads the page through the adapter's getItem, so index 1 gives the login page and 2 the
        // register page.
        return ((pager.adapter as AuthAdapter).getItem(index) as Fragment).requireView()
    }

    /**
     * Fails on a missing view as well as on a hidden one.
     */
    private fun visible(v: View?) = assertTrue("view shown", v != null && v.visibility == View.VISIBLE)

    private fun loginPage(sdk: AteGameActivity): View {
        val login = page(sdk, 1)
        listOf(R.id.fragment_login_ed_account, R.id.fragment_login_ed_pass, R.id.fragment_login_ck_policy,
            R.id.fragment_login_tv_login).forEach { visible(login.findViewById(it)) }
        return login
    }

    private fun typeAndLogin(login: View, account: String, password: String) {
        login.findViewById<EditText>(R.id.fragment_login_ed_account).setText(account)
        login.findViewById<EditText>(R.id.fragment_login_ed_pass).setText(password)
        // The policy box is always ticked here, so tests that need it unticked set the fields by
        // hand.
        login.findViewById<CheckBox>(R.id.fragment_login_ck_policy).isChecked = true
        login.findViewById<View>(R.id.fragment_login_tv_login).performClick()
    }

    @Test
    fun loginPageRefusesUntickedPolicyEmptyAccountAndWrongPasswordThenLogsIn() {
        startGame()
        // With true the login form is shown even when a user is stored; the auto-login test passes
        // false to use the stored token.
        val sdk = openSdk { AccountManager.getInstance().logInAte(it, "sdk-login", true) }
        val login = loginPage(sdk)

        login.findViewById<EditText>(R.id.fragment_login_ed_account).setText("demo01")
        login.findViewById<EditText>(R.id.fragment_login_ed_pass).setText("123456")
        // The policy box is left unticked, so the press stops at the privacy warning toast.
        login.findViewById<View>(R.id.fragment_login_tv_login).performClick()
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertEquals(sdk.getString(R.string.pritelio_text_warning_policy_privacy),
            ShadowToast.getTextOfLatestToast()?.toString())

        typeAndLogin(login, "", "123456")
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertEquals(sdk.getString(R.string.pritelio_text_warning_empty_account),
            login.findViewById<EditText>(R.id.fragment_login_ed_account).error?.toString())
        // A real-time pause, then idling, gives any request the press might have sent time to
        // answer, which proves none reached the callbacks.
        Thread.sleep(300)
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertNull(heard.fail)
        assertNull(heard.login)

        typeAndLogin(login, "demo01", "654321")
        // A wrong password reaches the server; its message comes back through onLoginFail and the
        // toast, and no user is stored.
        waitFor { heard.fail != null }
        assertEquals("Sai tên đăng nhập hoặc mật khẩu", heard.fail)
        assertEquals("Sai tên đăng nhập hoặc mật khẩu", ShadowToast.getTextOfLatestToast()?.toString())
        assertNull(AccountManager.getInstance().getUser())

        typeAndLogin(login, "demo01", "123456")
        waitFor { heard.login != null }
        assertEquals("demo01", heard.login!!.user!!.userName)
        val stored = AccountManager.getInstance().getUser()!!
        assertEquals("demo01", stored.userName)
        assertFalse(stored.accessToken.isNullOrEmpty())
        // A successful login stores the user with a token and closes the SDK screen.
        assertTrue(sdk.isFinishing)
    }

    @Test
    fun quickPlayLogsInByDeviceAndOpensTheSyncScreen() {
        startGame()
        // The first page and the login page both offer quick play.
        for (index in 0..1) {
            heard.login = null
            val sdk = openSdk { AccountManager.getInstance().logInAte(it, "sdk-login", true) }
            val first = page(sdk, index)
            visible(first.findViewById(R.id.fragment_login_ll_qp))
            first.findViewById<CheckBox>(R.id.fragment_login_ck_policy).isChecked = true
            first.findViewById<View>(R.id.fragment_login_ll_qp).performClick()

            waitFor { heard.login != null }
            val user = heard.login!!.user!!
            // Quick-play account names start with "QP".
            assertTrue(user.userName!!.startsWith("QP"))
            assertEquals(user.accessToken, AccountManager.getInstance().getUser()!!.accessToken)
            // Quick play leads to SyncAccountFragment, and the SDK screen stays open.
            waitFor { sdk.supportFragmentManager.fragments.any { it is SyncAccountFragment } }
            val sync = sdk.supportFragmentManager.fragments.first { it is SyncAccountFragment }.requireView()
            listOf(R.id.fragment_sync_account_ed_account, R.id.fragment_sync_account_ed_pass,
                R.id.fragment_sync_account_tv_sync).forEach { assertTrue(sync.findViewById<View>(it).isShown) }
            assertFalse(sdk.isFinishing)
        }
    }

    @Test
    fun logoutEndsTheTokenAndClearsTheStoredUser() {
        startGame()
        val loginSdk = openSdk { AccountManager.getInstance().logInAte(it, "sdk-login", true) }
        typeAndLogin(loginPage(loginSdk), "demo01", "123456")
        waitFor { AccountManager.getInstance().getUser() != null }
        val token = AccountManager.getInstance().getUser()!!.accessToken

        val sdk = openSdk { AccountManager.getInstance().logoutAte(it, true) }
        waitFor { heard.logout }
        // The stored user is cleared as soon as onLogoutSuccess arrives.
        assertNull(AccountManager.getInstance().getUser())
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing)
        assertEquals(sdk.getString(R.string.pritelio_text_logout_success),
            dialog.findViewById<TextView>(R.id.tvMessage).text.toString())
        var stillValid: Boolean? = null
        // The server answering false for the old token shows that logout ended it there, not just
        // on the device.
        AccountManager.getInstance().verifyAccessToken(game, token, object : AccountManager.VerifyAccessTokenCallback {
            override fun onResult(result: Boolean, user: User?, error: String?) { stillValid = result }
        })
        waitFor { stillValid != null }
        assertFalse(stillValid!!)
    }

    @Test
    fun registerWithAGoodFormCreatesTheAccountAndLogsIn() {
        startGame()
        val sdk = openSdk { AccountManager.getInstance().logInAte(it, "sdk-login", true) }
        val form = page(sdk, 2)
        val name = newName()
        // Fills a field only when it is shown, since which fields appear depends on the layout and
        // the configs; hidden ones are skipped.
        fun field(id: Int, text: String) {
            val ed = form.findViewById<EditText>(id)
            if (ed.isShown) ed.setText(text)
        }
        listOf(R.id.fragment_register_ed_account, R.id.fragment_register_ed_pass, R.id.fragment_register_ck_policy,
            R.id.fragment_register_tv_register).forEach { visible(form.findViewById(it)) }
        field(R.id.fragment_register_ed_account, name)
        field(R.id.fragment_register_ed_pass, "secret1")
        // The confirm field has two layout variants, and only the shown one takes the text.
        field(R.id.fragment_register_ed_Confirmpass, "secret1")
        field(R.id.fragment_register_portrait_ed_Confirmpass, "secret1")
        field(R.id.fragment_register_ed_email, "$name@example.com")
        field(R.id.fragment_register_ed_phone, "0912345678")
        field(R.id.fragment_register_ed_fullname, "Nguyen Van A")
        field(R.id.fragment_register_ed_dob, "01/02/2000")
        field(R.id.fragment_register_ed_id, "012345678")
        field(R.id.fragment_register_ed_date_id, "01/02/2018")
        field(R.id.fragment_register_ed_address, "Ha Noi")
        form.findViewById<CheckBox>(R.id.fragment_register_ck_policy).isChecked = true
        form.findViewById<View>(R.id.fragment_register_tv_register).performClick()

        waitFor { AccountManager.getInstance().getUser() != null }
        assertEquals(name, AccountManager.getInstance().getUser()!!.userName)
        // The user is stored first; the login callback is posted later, so each check advances the
        // looper a second until it arrives.
        waitFor {
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1))
            heard.login != null
        }
        assertEquals(name, heard.login!!.user!!.userName)
        // Registration reports through onLoginSuccess with typeLogin "register_success".
        assertEquals("register_success", heard.login!!.typeLogin)
        assertTrue(sdk.isFinishing)
    }

    private fun idle() = shadowOf(android.os.Looper.getMainLooper()).idle()

    /**
     * Returns the first of the given views that is shown, for screens with landscape and portrait
     * variants; throws NoSuchElementException if none is shown.
     */
    private fun shown(root: View, vararg ids: Int): View = ids.map { root.findViewById<View>(it) }.first { it.isShown }

    /**
     * Null when there is no dialog, when it is not showing or when it has no tvMessage text.
     */
    private fun dialogText(): String? =
        ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.findViewById<TextView>(R.id.tvMessage)?.text?.toString()

    /** The URL the latest WebviewDialog loads. */
    private fun webviewUrl(): String? {
        // Null when the latest dialog is not a WebviewDialog.
        val dialog = ShadowDialog.getLatestDialog() as? WebviewDialog ?: return null
        assertTrue(dialog.isShowing)
        return shadowOf(dialog.findViewById<WebView>(R.id.dialog_webview)).lastLoadedUrl
    }

    private fun fragmentView(sdk: AteGameActivity, type: Class<*>): View {
        // The fragment is added after the click is handled, so the helper waits before looking it
        // up.
        waitFor { sdk.supportFragmentManager.fragments.any { type.isInstance(it) } }
        return sdk.supportFragmentManager.fragments.first { type.isInstance(it) }.requireView()
    }

    @Test
    fun forgotPasswordRefusesAMalformedEmailAndShowsTheServersAnswer() {
        startGame()
        val sdk = openSdk { AccountManager.getInstance().logInAte(it, "sdk-login", true) }
        shown(loginPage(sdk), R.id.fragment_login_tv_forget_pass, R.id.fragment_login_tv_forget_pass_land).performClick()
        val form = fragmentView(sdk, ForgetPassFragment::class.java)
        val email = form.findViewById<EditText>(R.id.fragment_forget_pass_ed_email)
        assertTrue(email.isShown)

        // A space and a missing domain ending make the address invalid. The field shows the error
        // and no dialog appears, because no request is sent.
        email.setText("demo 01@example")
        form.findViewById<View>(R.id.fragment_foget_pass_submit).performClick()
        idle()
        assertEquals(sdk.getString(R.string.pritelio_text_warning_invalid_account2), email.error?.toString())
        assertNull(dialogText())

        email.setText("demo01@example.com")
        form.findViewById<View>(R.id.fragment_foget_pass_submit).performClick()
        // The server's answer, which names the submitted email, is shown in the message dialog.
        waitFor { dialogText() != null }
        assertEquals("Hướng dẫn lấy lại mật khẩu đã được gửi tới email demo01@example.com. " +
            "Cần hỗ trợ xin liên hệ 1900 0000 hoặc hotro@example.com.", dialogText())
    }

    /** Stores a new quick-play account with the given syncQP, as after playing once without an account. */
    private fun storeQuickPlayUser(syncQP: Int) {
        var user: User? = null
        AuthenPresenter().getLoginQuickDevice(newName(), AccountManager.getInstance().configs!!.user_RegisterDevice, "t", "s") { u, _ -> user = u }
        waitFor { user != null }
        // A new quick-play account arrives with syncQP 1.
        assertEquals(1, user!!.syncAccount.syncQP)
        // Round-trips the user through Gson and replaces the serialized "SyncQP":1 with the wanted
        // value, for example "SyncQP":2. This depends on that field name and Gson's compact
        // output; if the text does not match, the value stays 1.
        AccountManager.getInstance().saveUser(
            Gson().fromJson(Gson().toJson(user).replace("\"SyncQP\":1", "\"SyncQP\":$syncQP"), User::class.java))
    }

    private fun openSync(): Pair<AteGameActivity, View> {
        // "sdk-sync-account" opens the sync screen directly for the stored quick-play user.
        val sdk = openSdk { AccountManager.getInstance().logInAte(it, "sdk-sync-account", false) }
        val sync = fragmentView(sdk, SyncAccountFragment::class.java)
        idle()
        return sdk to sync
    }

    private fun submitSync(sync: View, name: String) {
        sync.findViewById<EditText>(R.id.fragment_sync_account_ed_account).setText(name)
        sync.findViewById<EditText>(R.id.fragment_sync_account_ed_pass).setText("secret1")
        // The confirm field exists in two layout variants, and only the shown one is filled.
        listOf(R.id.fragment_sync_account_ed_Confirmpass, R.id.fragment_sync_account_portrait_ed_Confirmpass)
            .map { sync.findViewById<EditText>(it) }.filter { it.isShown }.forEach { it.setText("secret1") }
        sync.findViewById<View>(R.id.fragment_sync_account_tv_sync).performClick()
    }

    @Test
    fun syncLinksTheQuickPlayAccountToANewNameThatThenLogsIn() {
        startGame()
        storeQuickPlayUser(1)
        val (sdk, sync) = openSync()
        val name = newName()
        submitSync(sync, name)

        waitFor { heard.sync != null }
        assertEquals(name, heard.sync!!.user!!.userName)
        val stored = AccountManager.getInstance().getUser()!!
        assertEquals(name, stored.userName)
        // A completed sync stores the new name with syncQP 0, and the new name then logs in with
        // "secret1".
        assertEquals(0, stored.syncAccount.syncQP)
        assertTrue(sdk.isFinishing)

        heard.login = null
        typeAndLogin(loginPage(openSdk { AccountManager.getInstance().logInAte(it, "sdk-login", true) }), name, "secret1")
        waitFor { heard.login != null }
        assertEquals(name, heard.login!!.user!!.userName)
    }

    @Test
    fun withThePopupOnASyncIsReportedWhenItsDialogCloses() {
        startGame()
        storeQuickPlayUser(1)
        // With the popup on, onSyncSuccess waits for the success dialog to be dismissed.
        AteGameSDK.isShowPopup = true
        val (sdk, sync) = openSync()
        submitSync(sync, newName())
        waitFor { dialogText() != null }
        assertNull(heard.sync)
        ShadowDialog.getLatestDialog().dismiss()
        idle()
        assertEquals("sync_success", heard.sync!!.typeLogin)
        assertTrue(sdk.isFinishing)
    }

    @Test
    fun skipLeavesTheAccountUnsyncedUnlessTheSyncIsForced() {
        startGame()
        storeQuickPlayUser(1)
        // Declared with var because the second part reopens the sync screen into the same names.
        var (sdk, sync) = openSync()
        val qp = AccountManager.getInstance().getUser()!!.userName
        shown(sync, R.id.fragment_sync_skip, R.id.fragment_sync_skip_land).performClick()
        waitFor { heard.syncCancel != null }
        assertEquals("sync_cancel", heard.syncCancel!!.typeLogin)
        assertEquals(qp, AccountManager.getInstance().getUser()!!.userName)
        // Skipping with syncQP 1 reports sync_cancel and leaves the quick-play user unsynced and
        // stored.
        assertEquals(1, AccountManager.getInstance().getUser()!!.syncAccount.syncQP)
        assertTrue(sdk.isFinishing)

        heard.syncCancel = null
        // syncQP 2 makes the sync forced: skip and close both show the force-sync dialog instead
        // of leaving.
        storeQuickPlayUser(2)
        openSync().let { sdk = it.first; sync = it.second }
        val forced = sdk.getString(R.string.pritelio_text_force_sync_account)
        shown(sync, R.id.fragment_sync_skip, R.id.fragment_sync_skip_land).performClick()
        idle()
        assertEquals(forced, dialogText())
        ShadowDialog.getLatestDialog().dismiss()
        sdk.findViewById<View>(R.id.activity_ate_ivClose).performClick()
        idle()
        assertEquals(forced, dialogText())
        assertFalse(sdk.isFinishing)
        ShadowDialog.getLatestDialog().dismiss()
        // Back still finishes the screen, but without onSyncCancel, and the stored syncQP stays 2.
        sdk.onBackPressed()
        idle()
        assertTrue(sdk.isFinishing)
        assertNull(heard.syncCancel)
        assertEquals(2, AccountManager.getInstance().getUser()!!.syncAccount.syncQP)
    }

    @Test
    fun autoLoginUsesAValidStoredTokenAndShowsTheFormForAnExpiredOne() {
        startGame()
        typeAndLogin(loginPage(openSdk { AccountManager.getInstance().logInAte(it, "sdk-login", true) }), "demo01", "123456")
        waitFor { heard.login != null }
        val stored = AccountManager.getInstance().getUser()!!

        heard.login = null
        // With false the stored token logs in without showing the pager and closes the screen.
        val auto = openSdk { AccountManager.getInstance().logInAte(it, "sdk-login", false) }
        waitFor { heard.login != null }
        assertEquals("demo01", heard.login!!.user!!.userName)
        assertEquals(stored.accessToken, heard.login!!.user!!.accessToken)
        assertTrue(auto.isFinishing)
        assertFalse(authOf(auto).requireView().findViewById<View>(R.id.fragment_auth_vpAuth).isShown)

        openSdk { AccountManager.getInstance().logoutAte(it, true) }
        waitFor { heard.logout }
        // Logout ended this token on the server, so saving it back gives the next auto login a
        // dead token. That fails exactly once and falls back to the login form.
        AccountManager.getInstance().saveUser(stored)
        heard.login = null
        val expired = openSdk { AccountManager.getInstance().logInAte(it, "sdk-login", false) }
        waitFor { heard.failCount == 1 }
        loginPage(expired)
        assertNull(heard.login)
        assertFalse(expired.isFinishing)
    }

    @Test
    fun paymentWithAnExpiredTokenShowsTheFormAndStopsForAnotherAccountThatSkipsItsSync() {
        startGame()
        // Sets ANDROID_ID to a value from newName() before the device-based quick play below.
        Settings.Secure.putString(game.contentResolver, Settings.Secure.ANDROID_ID, newName())
        typeAndLogin(loginPage(openSdk { AccountManager.getInstance().logInAte(it, "sdk-login", true) }), "demo01", "123456")
        waitFor { heard.login != null }
        val stored = AccountManager.getInstance().getUser()!!
        openSdk { AccountManager.getInstance().logoutAte(it, true) }
        waitFor { heard.logout }
        AccountManager.getInstance().saveUser(stored)

        val pay = openSdk { AccountManager.getInstance().paymentIAPAte(it, "goi_20k", "E1", "3") }
        // The stored token is dead, so payment first shows the auth pager. Quick play there logs
        // in another account, whose sync is then skipped.
        val first = page(pay, 0)
        first.findViewById<CheckBox>(R.id.fragment_login_ck_policy).isChecked = true
        first.findViewById<View>(R.id.fragment_login_ll_qp).performClick()
        shown(fragmentView(pay, SyncAccountFragment::class.java), R.id.fragment_sync_skip, R.id.fragment_sync_skip_land).performClick()
        idle()
        // After the skip, payment stops with the unknown-error toast, and no PaymentFragment is
        // added.
        assertEquals(pay.getString(R.string.pritelio_text_unknown_error), ShadowToast.getTextOfLatestToast()?.toString())
        assertFalse(pay.supportFragmentManager.fragments.any { it is PaymentFragment })
    }

    @Test
    fun loginScreenShowsNewsAndCloseAndSevenVersionTapsTurnOnDebugLogs() {
        startGame()
        // Debug is switched off first, so the seven taps are what turn it on.
        AteGameSDK.setIsDebugEnabled(false)
        val sdk = openSdk { AccountManager.getInstance().logInAte(it, "sdk-login", true) }
        loginPage(sdk)
        val news = sdk.findViewById<TextView>(R.id.activity_ate_tv_news)
        visible(news)
        assertEquals("Tin tức", news.text.toString())
        news.performClick()
        // The news link loads the server's "news" path in a WebviewDialog.
        assertEquals(server.url() + "news", webviewUrl())
        ShadowDialog.getLatestDialog().dismiss()

        val version = sdk.findViewById<View>(R.id.activity_ate_tv_version)
        repeat(7) { version.performClick() }
        assertTrue(AteGameSDK.isDebugEnabled)

        val close = sdk.findViewById<View>(R.id.activity_ate_ivClose)
        visible(close)
        close.performClick()
        // Close reports onCancel and finishes the SDK screen.
        assertTrue(heard.cancel)
        assertTrue(sdk.isFinishing)
    }

    @Test
    fun policyLinkOpensThePolicyPage() {
        startGame()
        val sdk = openSdk { AccountManager.getInstance().logInAte(it, "sdk-login", true) }
        val policy = loginPage(sdk).findViewById<View>(R.id.fragment_login_tv_policy)
        visible(policy)
        policy.performClick()
        waitFor { ShadowDialog.getLatestDialog() is WebviewDialog }
        assertEquals(server.url() + "policy", webviewUrl())
    }

    @Test
    fun eyeShowsThePasswordAndRepeatedFailuresBringACaptchaThatRefusesAWrongAnswer() {
        startGame()
        val sdk = openSdk { AccountManager.getInstance().logInAte(it, "sdk-login", true) }
        val login = loginPage(sdk)
        val pass = login.findViewById<EditText>(R.id.fragment_login_ed_pass)
        val eye = login.findViewById<View>(R.id.fragment_login_iv_eye)
        visible(eye)
        eye.performClick()
        // Each eye tap swaps the transformation, showing and then hiding the password.
        assertTrue(pass.transformationMethod is HideReturnsTransformationMethod)
        eye.performClick()
        assertTrue(pass.transformationMethod is PasswordTransformationMethod)

        val captcha = login.findViewById<View>(R.id.fragment_auth_llCaptchar)
        // The captcha stays hidden through ten failures, checked before each attempt, and appears
        // after the eleventh.
        for (i in 1..11) {
            assertFalse(captcha.isShown)
            typeAndLogin(login, "demo01", "654321")
            waitFor { heard.failCount == i }
            idle()
        }
        assertTrue(captcha.isShown)
        val capt = login.findViewById<EditText>(R.id.fragment_login_ed_capt)
        // A wrong captcha answer sets the error on the captcha field; no request is sent, so
        // failCount stays 11 and no login arrives.
        capt.setText("x")
        typeAndLogin(login, "demo01", "123456")
        idle()
        assertEquals(sdk.getString(R.string.pritelio_text_invalidate_captcha), capt.error?.toString())
        Thread.sleep(300)
        idle()
        assertNull(heard.login)
        assertEquals(11, heard.failCount)
    }

    /** Taps the date field's calendar icon and answers its picker with the given date (month zero-based). */
    private fun pickDate(field: EditText, year: Int, month: Int, day: Int): DatePickerDialog {
        // Index 2 is the end-side drawable. The ACTION_UP lands at its centre: field width minus
        // right padding minus half the icon width, at half the field height.
        val icon = field.compoundDrawables[2]
        field.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP,
            (field.width - field.paddingRight - icon.bounds.width() / 2).toFloat(), field.height / 2f, 0))
        val dialog = ShadowDialog.getLatestDialog() as DatePickerDialog
        assertTrue(dialog.isShowing)
        // Months are zero-based, so (2000, 0, 5) gives "05/01/2000" and (2018, 1, 1) gives
        // "01/02/2018".
        dialog.updateDate(year, month, day)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        return dialog
    }

    @Test
    fun registerRefusesEachBrokenFieldRuleAndCreatesNoAccount() {
        // A second server is started on a copy of data.json with IsRequireMoreInfo set to 1, and
        // BASE_URL points the SDK at it so the register form asks for the extra fields.
        val moreInfo = stubs.server.PublisherServer(kotlin.io.path.createTempFile(suffix = ".json").toFile().apply {
            writeText(java.io.File("stubs/server/data.json").readText().replace("\"IsRequireMoreInfo\": 0", "\"IsRequireMoreInfo\": 1"))
        }.path).also { it.start() }
        Constants.BASE_URL = moreInfo.url()
        startGame()
        val sdk = openSdk { AccountManager.getInstance().logInAte(it, "sdk-login", true) }
        val form = page(sdk, 2)
        fun ed(id: Int) = form.findViewById<EditText>(id)
        val dob = ed(R.id.fragment_register_ed_dob)
        val dateId = ed(R.id.fragment_register_ed_date_id)
        val latest = pickDate(dob, 2000, 0, 5).datePicker.maxDate
        val format = java.text.SimpleDateFormat("dd/MM/yyyy")
        // The birth-date picker's latest date is today minus 18 years, compared at day precision
        // through the format.
        assertEquals(format.format(Calendar.getInstance().apply { add(Calendar.YEAR, -18) }.time), format.format(latest))
        assertEquals("05/01/2000", dob.text.toString())
        pickDate(dateId, 2018, 1, 1)
        assertEquals("01/02/2018", dateId.text.toString())

        val name = newName()
        val confirm = shown(form, R.id.fragment_register_ed_Confirmpass, R.id.fragment_register_portrait_ed_Confirmpass) as EditText
        // linkedMapOf keeps the order, so the fields are filled top to bottom.
        val good = linkedMapOf(ed(R.id.fragment_register_ed_account) to name, ed(R.id.fragment_register_ed_pass) to "secret1",
            confirm to "secret1", ed(R.id.fragment_register_ed_email) to "$name@example.com",
            ed(R.id.fragment_register_ed_phone) to "0912345678", ed(R.id.fragment_register_ed_fullname) to "Nguyen Van A",
            dob to "05/01/2000", ed(R.id.fragment_register_ed_id) to "012345678", dateId to "01/02/2018",
            ed(R.id.fragment_register_ed_address) to "Ha Noi")
        good.keys.forEach { visible(it) }
        fun submit(policy: Boolean = true, vararg bad: Pair<EditText, String>) {
            // Each submit first restores every good value and clears old errors, so only the given
            // bad pair differs and a stale error cannot pass the check.
            good.forEach { (f, v) -> f.setText(v); f.error = null }
            bad.forEach { (f, v) -> f.setText(v) }
            form.findViewById<CheckBox>(R.id.fragment_register_ck_policy).isChecked = policy
            form.findViewById<View>(R.id.fragment_register_tv_register).performClick()
            idle()
        }
        val s = { id: Int -> sdk.getString(id) }
        // "a to b to c" groups as Pair(Pair(field, text), message). The examples show the cases:
        // "abc12" (five characters) and 33 letters give invalid_account1, while "Player01" and
        // "player_01" give invalid_account2. A password of "12345" (five characters) or 33
        // characters is refused, as are phone "091234567" (nine digits) and "1912345678".
        val rules = listOf(
            ed(R.id.fragment_register_ed_account) to "" to s(R.string.pritelio_text_warning_empty_account),
            ed(R.id.fragment_register_ed_account) to "abc12" to s(R.string.pritelio_text_warning_invalid_account1),
            ed(R.id.fragment_register_ed_account) to "a".repeat(33) to s(R.string.pritelio_text_warning_invalid_account1),
            ed(R.id.fragment_register_ed_account) to "Player01" to s(R.string.pritelio_text_warning_invalid_account2),
            ed(R.id.fragment_register_ed_account) to "player_01" to s(R.string.pritelio_text_warning_invalid_account2),
            ed(R.id.fragment_register_ed_pass) to "" to s(R.string.pritelio_text_warning_empty_pass),
            ed(R.id.fragment_register_ed_pass) to "12345" to s(R.string.pritelio_text_warning_invalid_pass),
            ed(R.id.fragment_register_ed_pass) to "p".repeat(33) to s(R.string.pritelio_text_warning_invalid_pass),
            confirm to "secret2" to s(R.string.pritelio_text_invalid_confirm_pass),
            ed(R.id.fragment_register_ed_email) to "" to s(R.string.pritelio_text_warning_empty_email),
            ed(R.id.fragment_register_ed_email) to "$name@example" to s(R.string.pritelio_text_invalid_email),
            ed(R.id.fragment_register_ed_phone) to "" to s(R.string.pritelio_text_warning_empty_phone),
            ed(R.id.fragment_register_ed_phone) to "091234567" to s(R.string.pritelio_invalid_phone),
            ed(R.id.fragment_register_ed_phone) to "1912345678" to s(R.string.pritelio_invalid_phone),
            ed(R.id.fragment_register_ed_fullname) to "" to s(R.string.pritelio_text_warning_empty_fullname),
            ed(R.id.fragment_register_ed_fullname) to "Nam A" to s(R.string.pritelio_text_warning_invalid_fullname),
            dob to "" to s(R.string.pritelio_text_warning_empty_dob),
            dob to "31/02/2000" to s(R.string.pritelio_text_invalid_dob),
            ed(R.id.fragment_register_ed_id) to "" to s(R.string.pritelio_text_warning_empty_id),
            dateId to "" to s(R.string.pritelio_text_warning_empty_date_id),
            dateId to "2018-02-01" to s(R.string.pritelio_text_invalid_date_id),
            ed(R.id.fragment_register_ed_address) to "" to s(R.string.pritelio_text_warning_empty_address))
        for ((bad, message) in rules) {
            submit(true, bad)
            // The failure message names the bad text and the field's resource entry, which
            // identifies the rule that broke.
            assertEquals("${bad.second} in ${sdk.resources.getResourceEntryName(bad.first.id)}", message, bad.first.error?.toString())
        }
        // With all good values but the policy unticked, the form stops at the privacy warning
        // toast.
        submit(false)
        assertEquals(s(R.string.pritelio_text_warning_policy_privacy), ShadowToast.getTextOfLatestToast()?.toString())
        Thread.sleep(300)
        idle()
        assertNull(heard.login)
        // None of the refused submits created an account or a login.
        assertNull(AccountManager.getInstance().getUser())

        // The name is still free on the server: the good form now creates it, with the gender ticked.
        form.findViewById<RadioButton>(R.id.fragment_register_rdo_female).isChecked = true
        submit()
        waitFor {
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1))
            heard.login != null
        }
        assertEquals(name, heard.login!!.user!!.userName)
        assertEquals("2", heard.login!!.user!!.gender)
        moreInfo.stop()
    }

    @Test
    fun savePasswordFillsTheLoginFormNextTimeOnlyWhenTicked() {
        startGame()
        fun openLogin() = loginPage(openSdk { AccountManager.getInstance().logInAte(it, "sdk-login", true) })
        fun text(v: View, id: Int) = v.findViewById<EditText>(id).text.toString()
        for (save in listOf(true, false)) {
            val login = openLogin()
            (shown(login, R.id.fragment_login_ck_save_pass, R.id.fragment_login_ck_save_pass_land) as CheckBox).isChecked = save
            heard.login = null
            typeAndLogin(login, "demo01", "123456")
            waitFor { heard.login != null }
            val next = openLogin()
            assertEquals("demo01", text(next, R.id.fragment_login_ed_account))
            // The account name is always filled in again; the password is filled only when the box
            // was ticked.
            assertEquals(if (save) "123456" else "", text(next, R.id.fragment_login_ed_pass))
        }
    }

    @Test
    fun loginPageLinksGoToRegisterAndBackToTheFirstPage() {
        startGame()
        val sdk = openSdk { AccountManager.getInstance().logInAte(it, "sdk-login", true) }
        val login = loginPage(sdk)
        val pager = pagerOf(sdk)
        // The register link, in either variant, moves the pager to page 2.
        shown(login, R.id.fragment_login_tv_register, R.id.pritelio_login_register).performClick()
        idle()
        assertEquals(2, pager.currentItem)
        pager.currentItem = 1
        idle()
        // The back link on the login page returns to the first page, index 0.
        login.findViewById<View>(R.id.pritelio_login_back).performClick()
        idle()
        assertEquals(0, pager.currentItem)
    }
}
