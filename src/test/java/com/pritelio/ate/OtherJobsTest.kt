/*
 * Runs SDK behaviour other than payment through Robolectric activities: notification dialogs, the
 * login result path back to a registered callback, access-token checks against the server across
 * register, save and logout, how nine API calls report a page that is not JSON, the app signature
 * hash, and tracked events. Every test starts MainActivity before it calls the SDK. State is
 * carried between steps by the AccountManager singleton, which holds configs, the saved user and
 * callbacks. One test reassigns Constants.BASE_URL to a local HttpServer. Results that arrive
 * asynchronously are awaited with waitFor.
 */
package com.pritelio.ate

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.Signature
import android.util.Base64
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.appsflyer.AppsFlyerLib
import com.game.sqdl.main.MainActivity
import com.pritelio.ate.utils.Utilities
import org.json.JSONException
import org.json.JSONObject
import com.google.gson.Gson
import com.pritelio.ate.api.ConfigApi
import com.pritelio.ate.api.ForgotPasswordApi
import com.pritelio.ate.api.PaymentApi
import com.pritelio.ate.api.UserApi
import com.pritelio.ate.constants.Constants
import com.pritelio.ate.models.Configs
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import org.robolectric.shadows.ShadowLog
import com.pritelio.ate.function.authen.AuthenPresenter
import com.pritelio.ate.function.authen.register.RegisterPresenter
import com.pritelio.ate.models.LoginResult
import com.pritelio.ate.models.User
import com.pritelio.ate.utilities.DateTimeUtils
import com.pritelio.ate.utilities.DeviceUtils
import com.pritelio.ate.utilities.HashUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import testsupport.AppTest
import java.security.MessageDigest

class OtherJobsTest : AppTest() {

    /**
     * setup() takes MainActivity through create, start and resume before returning it, so SDK
     * calls made afterwards see a started game.
     */
    private fun startGame(): MainActivity =
        Robolectric.buildActivity(MainActivity::class.java).setup().get()

    /**
     * Each call launches a fresh AteGameNotificationActivity whose only input is the JSON placed
     * in the "DataNotification" extra.
     */
    private fun notification(json: String): AteGameNotificationActivity {
        val intent = Intent(AteGameSDK.applicationContext, AteGameNotificationActivity::class.java)
            .putExtra("DataNotification", json)
        return Robolectric.buildActivity(AteGameNotificationActivity::class.java, intent).setup().get()
    }

    /**
     * The flags pick the case checked below: both true gives the one-button layout with tvTitle,
     * tvMessage and btnConfirm; IsDialogMessage false gives a standard AlertDialog with positive
     * and negative buttons; IsShowDialog false finishes with no dialog.
     */
    private fun payload(show: Boolean, message: Boolean) =
        """{"IsShowDialog":$show,"IsDialogMessage":$message,"TitleDialog":"Thông báo","MessageDialog":"Bảo trì lúc 10h"}"""

    @Test
    fun notificationShowsOneOrTwoButtonDialogOrCloses() {
        startGame()

        val one = notification(payload(show = true, message = true))
        // getLatestDialog is the dialog the activity just built, so each cast reads the dialog for
        // the notification opened on the line above.
        val oneDialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals("Thông báo", oneDialog.findViewById<TextView>(R.id.tvTitle)!!.text.toString())
        assertEquals("Bảo trì lúc 10h", oneDialog.findViewById<TextView>(R.id.tvMessage)!!.text.toString())
        assertFalse(one.isFinishing)
        oneDialog.findViewById<TextView>(R.id.btnConfirm)!!.performClick()
        assertTrue(one.isFinishing)

        // A new activity is opened for each button because the previous one has already finished.
        for (button in listOf(DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE)) {
            val two = notification(payload(show = true, message = false))
            val twoDialog = ShadowDialog.getLatestDialog() as AlertDialog
            assertEquals("Bảo trì lúc 10h", twoDialog.findViewById<TextView>(android.R.id.message)!!.text.toString())
            assertFalse(two.isFinishing)
            twoDialog.getButton(button).performClick()
            // The button click is only seen as finishing once the main looper runs, because
            // AlertDialog delivers button clicks through a Handler message.
            shadowOf(android.os.Looper.getMainLooper()).idle()
            assertTrue(two.isFinishing)
        }

        // The shown-dialog count is taken here so that the last line can prove neither of the two
        // remaining cases showed a dialog.
        val shown = ShadowDialog.getShownDialogs().size
        assertTrue(notification(payload(show = false, message = true)).isFinishing)
        // Unparsable JSON leaves the activity open rather than finishing it.
        assertFalse(notification("not json").isFinishing)
        assertEquals(shown, ShadowDialog.getShownDialogs().size)
    }

    @Test
    fun loginResultReachesTheRegisteredCallback() {
        val activity = startGame()
        // The manager created here is the object the test later feeds activity results into, and
        // the callback registered against it receives them.
        val manager = AteGameCallbackManager.Factory.create()
        val got = mutableListOf<Any>()
        AccountManager.getInstance().registerCallback(manager, object : AteGameCallback<LoginResult> {
            override fun onSuccess(result: LoginResult?) { got.add(result!!) }
            override fun onCancel() { got.add("cancel") }
            override fun onError(error: AteGameException) { got.add("error: " + error.message) }
        })

        // logInAte starts AteGameActivity for a result. The test plays that screen's part by
        // passing the started request code and a result intent straight to the manager.
        fun login(resultCode: Int, result: LoginResult?) {
            AccountManager.getInstance().logInAte(activity, "sdk-login", true)
            val started = shadowOf(activity).nextStartedActivityForResult
            assertEquals(AteGameActivity::class.java.name, started.intent.component!!.className)
            // What AteGameActivity hands back when it finishes.
            val data = Intent(started.intent).apply { if (result != null) putExtra("login_result", result) }
            manager.onActivityResult(started.requestCode, resultCode, data)
        }

        // Three logins cover the three outcomes. RESULT_OK with a "login_success" result reaches
        // onSuccess with the same object. RESULT_OK with any other status reaches onError with the
        // result's message. RESULT_CANCELED with no extra reaches onCancel.
        val user = User().apply { userName = newName(); accessToken = "token" }
        val success = LoginResult("login_success", null, user)
        login(Activity.RESULT_OK, success)
        login(Activity.RESULT_OK, LoginResult("failed", "Sai tên đăng nhập hoặc mật khẩu", null))
        login(Activity.RESULT_CANCELED, null)

        // Exactly three entries, in call order, shows that each login produced one callback and no
        // extra ones.
        assertEquals(3, got.size)
        assertSame(success, got[0])
        assertEquals("error: Sai tên đăng nhập hoặc mật khẩu", got[1])
        assertEquals("cancel", got[2])
    }

    @Test
    fun verifyAccessTokenAndLoginState() {
        val activity = startGame()
        val accounts = AccountManager.getInstance()
        // Configs arrive asynchronously after start, and the register and logout URLs below are
        // read from them.
        waitFor { accounts.configs != null }
        val config = accounts.configs!!
        val deviceId = DeviceUtils.getDeviceID(activity)

        // Register as the register page does.
        val name = newName()
        val password = HashUtils.md5("secret123")
        var registered: User? = null
        val time = DateTimeUtils.getCurrentTimeString()
        // The request hash is built from name, hashed password, time and the app secret. That is
        // the same hash the register page sends, so the server accepts the account.
        RegisterPresenter().getRegister(
            deviceId, name, password, "0900000002", "Người chơi", "$name@example.com", "", "", "", "", "1",
            config.getUser_Register(), time, HashUtils.getHashCodeRegister(name, password, time, AteGameSDK.getAppSecretKey())
        ) { user, _ -> registered = user }
        waitFor { registered != null }
        val token = registered!!.accessToken!!

        // Each verify adds one answer, and removeAt(0) takes it, so the queue is empty before each
        // next check.
        val answers = mutableListOf<Triple<Boolean, User?, String?>>()
        val record = object : AccountManager.VerifyAccessTokenCallback {
            override fun onResult(result: Boolean, user: User?, error: String?) { answers.add(Triple(result, user, error)) }
        }

        // Nobody logged in yet.
        assertFalse(accounts.isLogin(null))
        // With no token and no saved user, the answer comes back at once without a server call,
        // which is why no waitFor precedes this assertion.
        accounts.verifyAccessToken(activity, null, record)
        assertEquals(Triple(false, null, "Chưa đăng nhập"), answers.removeAt(0))

        // A live token, passed or stored.
        accounts.verifyAccessToken(activity, token, record)
        waitFor { answers.isNotEmpty() }
        answers.removeAt(0).let {
            assertTrue(it.first)
            assertEquals(name, it.second!!.userName)
            assertEquals(token, it.second!!.accessToken)
        }
        // Saving the user makes isLogin true and hands that user to its callback.
        // verifyAccessToken(null) then falls back to the stored token.
        accounts.saveUser(registered)
        var loggedIn: User? = null
        assertTrue(accounts.isLogin(object : AccountManager.StatusLogin {
            override fun onResult(isLogin: Boolean, user: User?) { loggedIn = user }
        }))
        assertEquals(name, loggedIn!!.userName)
        accounts.verifyAccessToken(activity, null, record)
        waitFor { answers.isNotEmpty() }
        assertEquals(name, answers.removeAt(0).second!!.userName)

        // Logged out: the token has ended.
        var loggedOut: Boolean? = null
        val outTime = DateTimeUtils.getCurrentTimeString()
        // Logging out on the server ends the token, so checking it again afterwards yields false
        // and no user.
        AuthenPresenter().logout(
            token, deviceId, config.getUser_Logout(), outTime,
            HashUtils.getHashCodeLogout(token, outTime, AteGameSDK.getAppSecretKey())
        ) { ok, _ -> loggedOut = ok }
        waitFor { loggedOut != null }
        assertTrue(loggedOut!!)
        accounts.verifyAccessToken(activity, token, record)
        waitFor { answers.isNotEmpty() }
        answers.removeAt(0).let {
            assertFalse(it.first)
            assertNull(it.second)
        }
    }

    @Test
    fun aServerPageThatIsNotJsonReachesEveryListenerAsAnError() {
        // Port 0 lets the system choose a free port. Every path answers 200 with an HTML body, so
        // each API gets a successful response it cannot parse.
        val page = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        page.createContext("/") { ex ->
            ex.sendResponseHeaders(200, 0)
            ex.responseBody.use { it.write("<html>502 Bad Gateway</html>".toByteArray()) }
        }
        page.start()
        try {
            // BASE_URL and the configs' DomainApi both point at this server, so calls built from
            // either base reach the HTML page.
            Constants.BASE_URL = "http://127.0.0.1:${page.address.port}/"
            startGame()
            AccountManager.getInstance().configs = Gson().fromJson("""{"DomainApi":"${Constants.BASE_URL}api"}""", Configs::class.java)
            val errors = mutableListOf<Exception?>()
            // One listener is shared by all nine calls, and each failure adds its exception to the
            // list.
            val listener = { _: Any?, e: Exception? -> errors.add(e); Unit }
            ConfigApi.getConfig("d", "t", "s", listener)
            ConfigApi.trackerIAP("[]", "d", "android", "ip", Constants.BASE_URL + "track", "t", "s", listener)
            ForgotPasswordApi.getForgotPassword("a@example.com", "d", "lost", "t", "s", listener)
            UserApi.getUserByAccessToken("tok", "d", "user", "t", "s", listener)
            PaymentApi.getListDefinePackage("tok", "d", "packages", "t", "s", listener)
            PaymentApi.getCreateTrans("tok", "p", "3", "d", null, "trans", "t", "s", listener)
            PaymentApi.getChargeToGame("tok", "T1", "p", "GPA", "pid", "sig", "{}", "O1", "3", "r1", "Hero", "android", "d", "", "charge", "t", "s", listener)
            PaymentApi.payFromWallet("tok", "p", "O1", null, "3", "d", "20000", "wallet", "t", "s", listener)
            PaymentApi.checkIAP_API("check", listener)
            // Nine calls give nine errors, and all of them must be JSONException: each API passes
            // the parse failure to its listener.
            waitFor { errors.size == 9 }
            assertTrue(errors.all { it is JSONException })
        } finally {
            // Stopping in finally frees the port even when an assertion above fails.
            page.stop(0)
        }
    }

    @Test
    fun applicationSignatureIsUrlSafeSha1OfFirstCertificate() {
        val activity = startGame()
        val cert = "first-certificate".toByteArray()
        // Two made-up certificates replace the package's signatures, so the result must depend on
        // the first one alone.
        shadowOf(activity.packageManager).getInternalMutablePackageInfo(activity.packageName).signatures =
            arrayOf(Signature(cert), Signature("second-certificate".toByteArray()))

        // SHA-1 yields 20 bytes. URL-safe Base64 writes them as 27 characters without the trailing
        // '=', using '-' and '_' in place of '+' and '/'.
        val expected = Base64.encodeToString(
            MessageDigest.getInstance("SHA-1").digest(cert), Base64.URL_SAFE or Base64.NO_PADDING
        )
        assertEquals(expected, AteGameSDK.getApplicationSignature(activity))
    }

    @Test
    fun trackedEventsReachAppsFlyer() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // With debug logging on, each sent event is written as a "sendTrackingWithEvent: <name>"
        // line, which ShadowLog captures for the check below.
        AppsFlyerLib.getInstance().setDebugLog(true)
        Utilities.trackEventCount(main, "ate_login_success", JSONObject("""{"username":"demo01"}"""))
        Utilities.trackEventRevenue(main, "r1", "ate_payment_success", "20000", JSONObject())

        // sent pulls the event name from every matching captured log line. The comparison uses
        // sets, so the order in which the two events are sent does not matter.
        fun sent() = ShadowLog.getLogs().mapNotNull { Regex("sendTrackingWithEvent: (\\S+)").find(it.msg ?: "")?.groupValues?.get(1) }
        waitFor { sent().size >= 2 }
        assertEquals(setOf("ate_login_success", "ate_payment_success"), sent().toSet())
    }
}
