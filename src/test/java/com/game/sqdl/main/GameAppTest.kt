/*
 * Robolectric tests that drive MainActivity from launch to the game page, through the SDK login
 * screen, quick play, a failed login, the login wait loop's timeout, logout and back. Each test
 * launches MainActivity with startMain, which waits until AccountManager has fetched its configs
 * from the test server. A login-button press starts AteGameActivity, and logInOnTheScreen takes
 * that started intent, builds the SDK screen from it and submits the login form. waitForGamePage
 * then advances the main looper until TianxiSDK's gameController holds a non-empty webUrl. The
 * AccountManager and TianxiSDK singletons carry the stored user, the proxy and that URL between
 * these steps, so the order of calls matters.
 */
package com.game.sqdl.main

import android.view.View
import android.widget.Button
import com.pritelio.ate.AccountManager
import com.pritelio.ate.AteGameSDK
import com.tianxi.txsdk.TianxiSDK
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import android.os.Looper
import android.widget.CheckBox
import android.widget.EditText
import android.net.Uri
import com.pritelio.ate.AteGameActivity
import com.pritelio.ate.Request
import com.pritelio.ate.function.authen.AuthenPresenter
import com.pritelio.ate.models.User
import org.robolectric.shadows.ShadowToast
import com.pritelio.ate.function.authen.AuthFragment
import com.pritelio.ate.function.authen.login.LoginFragment
import com.tianxi.txsdk.utils.MyMD5Util
import java.util.concurrent.TimeUnit
import testsupport.AppTest
import vn.aet.chienbinh.thanvuc.mu.R

class GameAppTest : AppTest() {

    @Test
    fun startShowsTheScreenInitialisesTheSdksAndFetchesTheConfig() {
        // setup() drives the activity through create, start and resume, so the assertions below
        // see the screen as it is first shown.
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

        assertEquals(View.VISIBLE, activity.findViewById<Button>(R.id.loginBtn).visibility)
        assertEquals(View.INVISIBLE, activity.findViewById<View>(R.id.updateProgress).visibility)
        assertEquals(View.INVISIBLE, activity.findViewById<View>(R.id.img_main_age).visibility)
        // The cast throws if TianxiSDK's third-party proxy is any class other than VietnamProxy.
        val proxy = TianxiSDK.ins().third.proxy as VietnamProxy
        assertTrue(AteGameSDK.isInitialized)
        assertEquals(activity.getString(R.string.app_key), AteGameSDK.appKey)
        assertEquals(2, AteGameSDK.orientationSDK)
        assertTrue(proxy.isInit)
        assertNotNull(AccountManager.getInstance().getIAPCheckCallback())
        assertNotNull(AccountManager.getInstance().getPaymentATECallback())
        assertNotNull(AccountManager.getInstance().getPaymentCallback())
        // The configs arrive from the server after launch, so domainApi can only be compared once
        // they are non-null.
        waitFor { AccountManager.getInstance().configs != null }
        // server.url() is compared with its trailing slash removed, matching how domainApi is
        // stored.
        assertEquals(server.url().trimEnd('/'), AccountManager.getInstance().configs!!.domainApi)
    }

    @Test
    fun loginButtonOpensTheLoginScreenAndTheLoggedInPlayerEntersTheGame() {
        val main = startMain()
        main.findViewById<Button>(R.id.loginBtn).performClick()
        logInOnTheScreen(main)

        val url = Uri.parse(waitForGamePage())
        assertEquals("/game/door", url.path)
        val token = AccountManager.getInstance().getUser()!!.accessToken
        assertEquals(token, url.getQueryParameter("token"))
        assertEquals("google", url.getQueryParameter("source"))
        // Everything before "&sign=" is what was signed, so sign must follow all the signed
        // parameters. For "token=a&source=google&time=1&sign=x" the expected value is
        // MD5("token=a&source=google&time=1" + SIGN_KEY). The encoded query is used so that
        // escaping matches the signed text.
        val query = url.encodedQuery!!.substringBefore("&sign=")
        assertEquals(MyMD5Util.getStrMD5(query + SIGN_KEY), url.getQueryParameter("sign"))
        assertTrue(url.getQueryParameter("time")!!.all { it.isDigit() })
    }

    @Test
    fun aStoredTokenEntersWithoutTheScreenAndLogOutAsksForALoginAgain() {
        var main = startMain()
        main.findViewById<Button>(R.id.loginBtn).performClick()
        logInOnTheScreen(main)
        waitForGamePage()

        // The first run has stored the logged-in user. After startProcess, the second launch
        // reaches the game page on a press without starting the login screen, which the null check
        // below proves.
        startProcess()
        main = startMain()
        main.findViewById<Button>(R.id.loginBtn).performClick()
        waitForGamePage()
        assertNull(shadowOf(main).nextStartedActivity)

        val proxy = TianxiSDK.ins().third.proxy as VietnamProxy
        proxy.loginOut("")
        // After loginOut the proxy's loginState is 0, and an SDK screen with the "sdk-logout"
        // request is started.
        assertEquals(0, proxy.loginState)
        val logout = shadowOf(main).nextStartedActivity
        assertEquals("sdk-logout", (logout.getSerializableExtra("request") as Request).action)
        main.onBackPressed()
        // Back from the game page clears webUrl to the empty string instead of finishing the
        // activity.
        assertEquals("", TianxiSDK.ins().gameController.webUrl)
    }

    @Test
    fun aStoredQuickPlayTokenOpensTheSyncScreen() {
        val main = startMain()
        var user: User? = null
        // Registers a fresh quick-play account by device on the server, then stores it so the
        // login button finds a quick-play user.
        AuthenPresenter().getLoginQuickDevice(newName(), AccountManager.getInstance().configs!!.user_RegisterDevice, "t", "s") { u, _ -> user = u }
        waitFor { user != null }
        AccountManager.getInstance().saveUser(user)
        main.findViewById<Button>(R.id.loginBtn).performClick()
        // peek leaves the intent in place, so the next line can still consume it with
        // nextStartedActivity.
        waitFor { shadowOf(main).peekNextStartedActivity() != null }
        assertEquals("sdk-sync-account", (shadowOf(main).nextStartedActivity.getSerializableExtra("request") as Request).action)
    }

    @Test
    fun aFailedLoginShowsTheTipAndTheLoginButtonAgainWhichTriesAfresh() {
        val main = startMain()
        main.findViewById<Button>(R.id.loginBtn).performClick()
        logInOnTheScreen(main, "wrong-password")
        // Each check advances the main looper one second, so the posted failure toast appears.
        waitFor { ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS); ShadowToast.getTextOfLatestToast() == main.getString(com.tianxi.txsdk.R.string.apk_login_failed) }
        assertEquals("", TianxiSDK.ins().gameController.webUrl)
        assertEquals(View.VISIBLE, main.findViewById<Button>(R.id.loginBtn).visibility)

        main.findViewById<Button>(R.id.loginBtn).performClick()
        // The new press starts its own wait loop. Two seconds let that loop run before the login,
        // which must still reach the game page.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS)
        logInOnTheScreen(main)
        waitForGamePage()
    }

    @Test
    fun theWaitLoopGivesUpAfterItsTimeout() {
        val main = startMain()
        main.findViewById<Button>(R.id.loginBtn).performClick()
        // 1201 seconds at one check a second runs the loop past its timeout before anyone logs in.
        // A login after that stores a user but never opens the game page.
        ShadowLooper.idleMainLooper(1201, TimeUnit.SECONDS)
        logInOnTheScreen(main)
        waitFor { AccountManager.getInstance().getUser() != null }
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS)
        assertEquals("", TianxiSDK.ins().gameController.webUrl)
    }

    @Test
    fun aNewPressAfterATimeoutWaitsItsFullTimeAgain() {
        val main = startMain()
        main.findViewById<Button>(R.id.loginBtn).performClick()
        ShadowLooper.idleMainLooper(1201, TimeUnit.SECONDS)
        // Consumes the first press's intent so that logInOnTheScreen reads the one started by the
        // second press.
        shadowOf(main).nextStartedActivity
        main.findViewById<Button>(R.id.loginBtn).performClick()
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS)
        logInOnTheScreen(main)
        waitForGamePage()
    }

    @Test
    fun backWithNoGamePageExits() {
        val main = startMain()
        main.onBackPressed()
        // With no game page loaded, back finishes MainActivity.
        assertTrue(main.isFinishing)
    }

    private fun startMain(): MainActivity {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The login screen and quick play read these configs, so every test starts only after they
        // are present.
        waitFor { AccountManager.getInstance().configs != null }
        return main
    }

    /**
     * "123456" is the password the server accepts for demo01; the failed-login test passes
     * another.
     */
    private fun logInOnTheScreen(main: MainActivity, password: String = "123456") {
        // Consumes the intent that the last press started, so this must follow the press directly.
        val intent = shadowOf(main).nextStartedActivity
        assertEquals(AteGameActivity::class.java.name, intent.component!!.className)
        // Robolectric does not launch the started activity itself, so it is built here from that
        // intent.
        val sdk = Robolectric.buildActivity(AteGameActivity::class.java, intent).setup().get()
        val auth = sdk.supportFragmentManager.fragments.filterIsInstance<AuthFragment>().single()
        // The pager and its pages come once the screen has fetched the config.
        waitFor { auth.childFragmentManager.fragments.any { it is LoginFragment } }
        val login = auth.childFragmentManager.fragments.filterIsInstance<LoginFragment>().single().requireView()
        login.findViewById<EditText>(R.id.fragment_login_ed_account).setText("demo01")
        login.findViewById<EditText>(R.id.fragment_login_ed_pass).setText(password)
        // The policy box must be ticked or the form refuses to submit.
        login.findViewById<CheckBox>(R.id.fragment_login_ck_policy).isChecked = true
        login.findViewById<View>(R.id.fragment_login_tv_login).performClick()
    }

    /** The login wait loop checks the login state once a second. */
    private fun waitForGamePage(): String {
        // Advancing one second per check lets the wait loop run one pass each time until webUrl is
        // set.
        waitFor { ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS); TianxiSDK.ins().gameController.webUrl.isNotEmpty() }
        return TianxiSDK.ins().gameController.webUrl
    }
}
