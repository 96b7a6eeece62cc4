/*
 * Drives the SDK's Facebook and Google buttons end to end under Robolectric. Each test starts
 * MainActivity and waits for the account configs. It then has AccountManager.logInAte start
 * AteGameActivity, which the test builds itself from the game's next started intent. A button
 * press makes that screen start the provider's activity for a result; the test takes that start,
 * builds the answer the provider's SDK would send, and hands it back with receiveResult. The
 * outcome is read from the Heard listener, from the user AccountManager keeps and from the latest
 * toast; JUnit makes a new instance per test, so Heard's fields start null in each one.
 */
package com.pritelio.ate

import android.app.Activity
import android.content.Intent
import android.provider.Settings
import android.view.View
import android.widget.CheckBox
import androidx.fragment.app.Fragment
import androidx.viewpager.widget.ViewPager
import com.facebook.AccessToken
import com.facebook.AccessTokenSource
import com.facebook.FacebookActivity
import com.facebook.FacebookSdk
import com.facebook.login.LoginClient
import com.game.sqdl.main.MainActivity
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.common.api.Status
import com.pritelio.ate.function.authen.AuthAdapter
import com.pritelio.ate.function.authen.AuthFragment
import com.pritelio.ate.function.authen.AuthenPresenter
import com.pritelio.ate.function.authen.syncaccount.SyncAccountFragment
import com.pritelio.ate.models.LoginResult
import com.pritelio.ate.models.User
import com.pritelio.ate.utilities.DeviceUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowActivity
import org.robolectric.shadows.ShadowToast
import testsupport.AppTest

/**
 * The provider's side cannot run here: its answer is the activity result that comes back to the screen
 * that pressed the button, and from there the SDK's own code talks to the server stand-in.
 */
class SocialLoginTest : AppTest() {

    /**
     * Keeps only the last login and the last sync result. Every other callback is ignored, so a
     * failed or cancelled answer leaves both fields null.
     */
    private class Heard : AccountManager.AuthCallback {
        var login: LoginResult? = null
        var sync: LoginResult? = null
        override fun onLoginFail(e: String?) {}
        override fun onLoginSuccess(loginResult: LoginResult?) { login = loginResult }
        override fun onLogoutSuccess() {}
        override fun onLogoutFail(e: String?) {}
        override fun onSyncSuccess(loginResult: LoginResult) { sync = loginResult }
        override fun onSyncCancel(loginResult: LoginResult?) {}
        override fun onCancel() {}
    }

    private val heard = Heard()
    private lateinit var game: MainActivity

    private fun startGame() {
        // setup() runs the activity through create, start and resume. The configs arrive later,
        // which is why the next line waits; openSyncScreen reads them with !!, and the listener is
        // set only once they are there.
        game = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        waitFor { AccountManager.getInstance().configs != null }
        AccountManager.getInstance().setAuthenListener(heard)
    }

    private fun openSdk(action: String): AteGameActivity {
        AccountManager.getInstance().logInAte(game, action, true)
        // Robolectric only records the start that logInAte makes, so the test builds
        // AteGameActivity from that recorded intent, which keeps the action extra.
        return Robolectric.buildActivity(AteGameActivity::class.java, shadowOf(game).nextStartedActivity).setup().get()
    }

    /** Page 0 first, 1 login, 2 register: shown, policy ticked. */
    private fun page(sdk: AteGameActivity, index: Int): View {
        val auth = sdk.supportFragmentManager.findFragmentById(R.id.activity_ate_frContainer) as AuthFragment
        val pager = auth.requireView().findViewById<ViewPager>(R.id.fragment_auth_vpAuth)
        waitFor { pager.visibility == View.VISIBLE }
        pager.currentItem = index
        // Idling lets the pager create the chosen page's fragment and its view; without it,
        // requireView below would throw.
        shadowOf(android.os.Looper.getMainLooper()).idle()
        val view = ((pager.adapter as AuthAdapter).getItem(index) as Fragment).requireView()
        // Only the register page has its own policy box id; pages 0 and 1 share the login one, so
        // page(sdk, 0) ticks fragment_login_ck_policy.
        val policy = if (index == 2) R.id.fragment_register_ck_policy else R.id.fragment_login_ck_policy
        view.findViewById<CheckBox>(policy).isChecked = true
        return view
    }

    private fun syncPage(sdk: AteGameActivity): View {
        waitFor { sdk.supportFragmentManager.fragments.any { it is SyncAccountFragment } }
        // first cannot miss here, because the wait above has proved that such a fragment exists.
        return sdk.supportFragmentManager.fragments.first { it is SyncAccountFragment }.requireView()
    }

    private fun press(view: View, id: Int) {
        view.findViewById<View>(id).performClick()
        // Idling runs whatever the click posted to the main looper before the caller goes on.
        shadowOf(android.os.Looper.getMainLooper()).idle()
    }

    /** The provider's screen the button started, with the request code it will answer to. */
    private fun started(sdk: AteGameActivity, component: String): ShadowActivity.IntentForResult {
        // The peek waits without taking anything; the next line removes the start it returns, so
        // each press must be matched by exactly one call here.
        waitFor { shadowOf(sdk).peekNextStartedActivityForResult() != null }
        val started = shadowOf(sdk).nextStartedActivityForResult
        assertEquals(component, started.intent.component!!.className)
        return started
    }

    /** A Facebook token for [fbId]; with no id a cancel, or the error [error]. */
    private fun answerFacebook(sdk: AteGameActivity, fbId: String?, error: String? = null) {
        val started = started(sdk, FacebookActivity::class.java.name)
        // The screen's own request is read back from the intent; the result is built on it, and
        // the token carries its permissions.
        val request = started.intent.getBundleExtra("com.facebook.LoginFragment:Request")!!
            .getParcelable<LoginClient.Request>("request")!!
        // An error wins over an id; with neither, as in answerFacebook(sdk, null), a cancel result
        // is built.
        val result = if (error != null) LoginClient.Result.createErrorResult(request, error, null)
        else if (fbId == null) LoginClient.Result.createCancelResult(request, "User canceled log in.")
        else LoginClient.Result.createTokenResult(request, AccessToken("fb-token-$fbId", FacebookSdk.getApplicationId(),
            fbId, request.permissions, null, null, AccessTokenSource.FACEBOOK_APPLICATION_WEB, null, null, null))
        // Only the cancel comes back as RESULT_CANCELED; an error result still comes back with
        // RESULT_OK. receiveResult sends the answer to the screen under the request code of the
        // start it matches.
        shadowOf(sdk).receiveResult(started.intent, if (fbId == null && error == null) Activity.RESULT_CANCELED else Activity.RESULT_OK,
            Intent().putExtra("com.facebook.LoginFragment:Result", result))
    }

    /** A signed-in Google account (without an id token if [idToken] is false), or (no id) the sign-in's failure status. */
    private fun answerGoogle(sdk: AteGameActivity, ggId: String?, idToken: Boolean = true) {
        val started = started(sdk, "com.google.android.gms.auth.api.signin.internal.SignInHubActivity")
        // Without an id the answer holds only a failure Status. With one, it holds an account
        // whose id token is gg-token-<id>, or none when idToken is false.
        val data = if (ggId == null) Intent().putExtra("googleSignInStatus", Status(12500))
        else Intent().putExtra("googleSignInAccount", GoogleSignInAccount.zaa(ggId, if (idToken) "gg-token-$ggId" else null, "$ggId@gmail.com",
            "G $ggId", null, null, null, 0L, "obf$ggId", emptySet()))
        // Both kinds of answer come back as RESULT_OK; only the extras differ.
        shadowOf(sdk).receiveResult(started.intent, Activity.RESULT_OK, data)
    }

    private fun assertLoggedInAs(userName: String) {
        waitFor { heard.login != null }
        // The user is checked both in the callback and in AccountManager, so the login must also
        // have been stored.
        assertEquals(userName, heard.login!!.user!!.userName)
        assertEquals(userName, AccountManager.getInstance().getUser()!!.userName)
    }

    @Test
    fun facebookOnTheLoginPageLogsInTheFacebookAccount() {
        startGame()
        val sdk = openSdk("sdk-login")
        // Page 1 is the login page. The expected name is the Facebook id with fb_ before it: an id
        // player123450 must give fb_player123450.
        press(page(sdk, 1), R.id.fragment_login_ll_fb)
        val id = newName()
        answerFacebook(sdk, id)
        assertLoggedInAs("fb_$id")
    }

    @Test
    fun googleOnTheLoginPageLogsInTheGoogleAccount() {
        startGame()
        val sdk = openSdk("sdk-login")
        press(page(sdk, 1), R.id.fragment_login_ll_gg)
        val id = newName()
        answerGoogle(sdk, id)
        assertLoggedInAs("gg_$id")
    }

    @Test
    fun facebookOnTheRegisterPageLogsInTheFacebookAccount() {
        startGame()
        val sdk = openSdk("sdk-login")
        press(page(sdk, 2), R.id.fragment_register_ll_login_fb)
        val id = newName()
        answerFacebook(sdk, id)
        assertLoggedInAs("fb_$id")
    }

    @Test
    fun googleOnTheRegisterPageLogsInTheGoogleAccount() {
        startGame()
        val sdk = openSdk("sdk-login")
        press(page(sdk, 2), R.id.fragment_register_ll_login_google)
        val id = newName()
        answerGoogle(sdk, id)
        assertLoggedInAs("gg_$id")
    }

    /** A quick-play account made on this device, stored as the game stores it, then the sync screen. */
    private fun openSyncScreen(): Pair<AteGameActivity, User> {
        Settings.Secure.putString(org.robolectric.RuntimeEnvironment.getApplication().contentResolver,
            Settings.Secure.ANDROID_ID, newName())
        startGame()
        var user: User? = null
        // The quick-play account is made directly through the presenter, with the register-device
        // entry from the configs. Its callback comes later, hence the wait on user.
        AuthenPresenter().getLoginQuickDevice(DeviceUtils.getDeviceID(game),
            AccountManager.getInstance().configs!!.user_RegisterDevice, "t", "s") { u, _ -> user = u }
        waitFor { user != null }
        // The account is saved as a login would save it, so the sync screen starts from this
        // quick-play account.
        AccountManager.getInstance().saveUser(user)
        return openSdk("sdk-sync-account") to user!!
    }

    private fun assertSynced(sdk: AteGameActivity, qp: User, accountType: String) {
        waitFor { heard.sync != null }
        val synced = heard.sync!!.user!!
        // The same userId shows that the quick-play account was linked and not replaced by a new
        // one.
        assertEquals(qp.userId, synced.userId)
        assertEquals(accountType, synced.accountType)
        // The stored user must now carry the token from the sync answer.
        assertEquals(synced.accessToken, AccountManager.getInstance().getUser()!!.accessToken)
        // The toast must be the success text with {s} filled in by the synced user's display name.
        assertEquals(sdk.getString(R.string.pritelio_text_sync_account_success).replace("{s}", synced.getDisplayName()),
            ShadowToast.getTextOfLatestToast()?.toString())
    }

    @Test
    fun facebookOnTheSyncScreenLinksTheQuickPlayAccount() {
        val (sdk, qp) = openSyncScreen()
        press(syncPage(sdk), R.id.fragment_sync_account_ll_fb)
        answerFacebook(sdk, newName())
        assertSynced(sdk, qp, "facebook")
    }

    @Test
    fun googleOnTheSyncScreenLinksTheQuickPlayAccountAndWorksAgainAfterAnAnswerWithNoToken() {
        val (sdk, qp) = openSyncScreen()
        press(syncPage(sdk), R.id.fragment_sync_account_ll_gg)
        // An answer without an id token must end in the Google failure toast and leave the button
        // usable; the second press and answer prove that.
        answerGoogle(sdk, newName(), idToken = false)
        waitFor { ShadowToast.getTextOfLatestToast()?.toString() == sdk.getString(R.string.pritelio_text_login_google_failed) }
        press(syncPage(sdk), R.id.fragment_sync_account_ll_gg)
        answerGoogle(sdk, newName())
        assertSynced(sdk, qp, "google")
    }

    @Test
    fun aCancelledOrFailedFacebookAnswerShowsItsMessageAndTheButtonWorksAgain() {
        startGame()
        val sdk = openSdk("sdk-login")
        val first = page(sdk, 0)
        press(first, R.id.fragment_login_ll_fb)
        // A cancel must show the cancel message; the error answer after it must show the failure
        // message.
        answerFacebook(sdk, null)
        waitFor { ShadowToast.getTextOfLatestToast()?.toString() == sdk.getString(R.string.pritelio_text_cancel_login_facebook) }
        press(first, R.id.fragment_login_ll_fb)
        answerFacebook(sdk, null, "Login failed")
        waitFor { ShadowToast.getTextOfLatestToast()?.toString() == sdk.getString(R.string.pritelio_text_login_fb_failed) }
        // Neither answer reached onLoginSuccess.
        assertNull(heard.login)
        press(first, R.id.fragment_login_ll_fb)
        // A third start of FacebookActivity shows the button was not left disabled; otherwise
        // started() fails with "timed out" from waitFor.
        assertNotNull(started(sdk, FacebookActivity::class.java.name))
    }

    @Test
    fun aFailedGoogleAnswerShowsItsMessageAndTheButtonWorksAgain() {
        startGame()
        val sdk = openSdk("sdk-login")
        val first = page(sdk, 0)
        press(first, R.id.fragment_login_ll_gg)
        answerGoogle(sdk, null)
        waitFor { ShadowToast.getTextOfLatestToast()?.toString() == sdk.getString(R.string.pritelio_text_login_google_failed) }
        assertNull(heard.login)
        press(first, R.id.fragment_login_ll_gg)
        val id = newName()
        answerGoogle(sdk, id)
        assertLoggedInAs("gg_$id")
        // After a successful login, even one that follows a failure, AteGameActivity finishes
        // itself.
        assertTrue(sdk.isFinishing)
    }
}
