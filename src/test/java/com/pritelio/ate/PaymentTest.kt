package com.pritelio.ate

import android.content.Intent
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.game.sqdl.main.MainActivity
import com.game.sqdl.main.VietnamProxy
import com.pritelio.ate.function.authen.login.LoginPresenter
import com.pritelio.ate.function.authen.register.RegisterPresenter
import com.pritelio.ate.function.payment.PaymentFragment
import com.pritelio.ate.models.IAPChecksResult
import com.pritelio.ate.models.IAPGameResult
import com.pritelio.ate.models.PaymentATEGameResult
import com.pritelio.ate.models.User
import com.pritelio.ate.utilities.DateTimeUtils
import com.pritelio.ate.utilities.DeviceUtils
import com.pritelio.ate.utilities.HashUtils
import com.tianxi.txsdk.TianxiSDK
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import testsupport.AppTest

class PaymentTest : AppTest() {

    private lateinit var main: MainActivity
    private val payInfo =
        """{"order":"G100","serverId":"3","productId":"goi_20k","amount":"20000","roleId":"r1","roleName":"Hero"}"""

    /** Starts the game as Android does and waits for the SDK's config. */
    private fun startGame() {
        main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        waitFor { AccountManager.getInstance().configs != null }
        while (shadowOf(main).nextStartedActivity != null) { }
    }

    /** Logs in on the server stand-in as the login screen does and stores the user. */
    private fun logIn(userName: String, password: String, register: Boolean = false) {
        val configs = AccountManager.getInstance().configs!!
        val device = DeviceUtils.getDeviceID(main)
        val time = DateTimeUtils.getCurrentTimeString()
        val pass = HashUtils.md5(password)
        var user: User? = null
        if (register) {
            RegisterPresenter().getRegister(device, userName, pass, "0912345678", userName, "$userName@example.com",
                "", "", "", "", "", configs.user_Register, time,
                HashUtils.getHashCodeRegister(userName, pass, time, AteGameSDK.appSecretKey)) { u, _ -> user = u }
        } else {
            LoginPresenter().getLogin(device, userName, pass, configs.user_Login, time,
                HashUtils.getHashCodeLogin(userName, pass, time, AteGameSDK.appSecretKey)) { u, _ -> user = u }
        }
        waitFor { user != null }
        AccountManager.getInstance().saveUser(user)
    }

    private fun startedSdkScreen(): Intent? {
        ShadowLooper.idleMainLooper()
        return shadowOf(main).nextStartedActivity
    }

    private fun paymentCallback(): MutableList<String?> {
        val fails = mutableListOf<String?>()
        AccountManager.getInstance().setPaymentCallback(object : AccountManager.PaymentCallback {
            override fun onPaymentSuccess(chargeToGameResult: IAPGameResult?) {}
            override fun onPaymentFail(e: String?) { fails.add(e) }
            override fun onCancel() {}
        })
        return fails
    }

    @Test
    fun gamePaymentChecksIapAndOpensGooglePlayForGame22() {
        startGame()
        logIn("demo01", "123456")
        val game = AccountManager.getInstance().getIAPCheckCallback()!!
        val checks = mutableListOf<Pair<IAPChecksResult?, ParamsPaymentATE?>>()
        AccountManager.getInstance().setIAPCheckCallback(object : AccountManager.IAPCheckCallback {
            override fun onIAPCheckSuccess(iAPChecksResult: IAPChecksResult?, params: ParamsPaymentATE?) {
                checks.add(iAPChecksResult to params)
                game.onIAPCheckSuccess(iAPChecksResult, params)
            }
            override fun onIAPCheckFail(e: String?) { game.onIAPCheckFail(e) }
        })
        val proxy = TianxiSDK.ins().third.proxy as VietnamProxy

        proxy.startPay("not a json order")
        proxy.startPay(payInfo)
        waitFor { checks.isNotEmpty() }
        Thread.sleep(300)
        ShadowLooper.idleMainLooper()

        assertEquals(1, checks.size)
        val (result, params) = checks[0]
        assertEquals(listOf(22 to true, 23 to false), result!!.listIAPCheckResult.map { it.gameId to it.iAP_IsIAPCheck })
        assertEquals("G100", params!!.orderId)
        assertEquals("20000", params.amount)
        val store = startedSdkScreen()!!
        assertEquals(AteGameActivity::class.java.name, store.component!!.className)
        val request = store.getSerializableExtra("request") as Request
        assertEquals("sdk-payment", request.action)
        val iap = request.paramsData as ParamsIAP
        assertEquals("goi_20k" to "G100", iap.packageId to iap.orderId)
        assertEquals("3" to "Hero", iap.serverId to iap.roleName)
        assertNull(shadowOf(main).nextStartedActivity)
    }

    @Test
    fun walletPaymentChargesTheWalletAndSendsAShortWalletToGooglePlay() {
        startGame()
        logIn(newName(), "secret1", register = true)
        val game = AccountManager.getInstance().getPaymentATECallback()!!
        val results = mutableListOf<Any?>()
        AccountManager.getInstance().setPaymentATECallback(object : AccountManager.PaymentATECallback {
            override fun onPaymentATESuccess(result: PaymentATEGameResult?, params: ParamsPaymentATE?) {
                results.add(result?.isSuccess)
                game.onPaymentATESuccess(result, params)
            }
            override fun onPaymentATEFail(e: String?) {
                results.add(e)
                game.onPaymentATEFail(e)
            }
        })
        val account = AccountManager.getInstance()

        account.paymentAte(main, main.packageName, "W1", "3", "vn.aet.goi_20k", "20000", "goi_20k", "r1", "Hero")
        waitFor { results.size == 1 }
        assertEquals(true, results[0])
        assertNull(startedSdkScreen())

        // 100000 in the wallet, 20000 spent: 90000 is more than is left.
        account.paymentAte(main, main.packageName, "W2", "3", "vn.aet.goi_100k", "90000", "goi_100k", "r1", "Hero")
        waitFor { results.size == 2 }
        assertEquals(false, results[1])
        val store = startedSdkScreen()!!
        val request = store.getSerializableExtra("request") as Request
        assertEquals("sdk-payment", request.action)
        assertEquals("W2", (request.paramsData as ParamsIAP).orderId)
    }

    @Test
    fun forcePaymentNeedsATokenAndWithOneBuysFromTheStoreWhichAnswersUnpaid() {
        startGame()
        val fails = paymentCallback()
        val noToken = Intent(main, AteGameActivity::class.java)
            .putExtra("request", Request("sdk-force-payment", false, ParamsIAP("goi_20k", "F1", "3")))
        Robolectric.buildActivity(AteGameActivity::class.java, noToken).setup()
        ShadowLooper.idleMainLooper()
        assertEquals(listOf(main.getString(R.string.pritelio_text_payment_error)), fails)

        logIn("demo01", "123456")
        AccountManager.getInstance().forcePaymentIAPAte(main, "goi_20k", "F2", "3", "r1", "Hero")
        waitFor { shadowOf(main).peekNextStartedActivity() != null }
        val force = shadowOf(main).nextStartedActivity
        assertEquals("sdk-force-payment", (force.getSerializableExtra("request") as Request).action)
        val screen = Robolectric.buildActivity(AteGameActivity::class.java, force).setup().get()
        val payment = screen.supportFragmentManager.findFragmentById(R.id.activity_ate_frContainer) as PaymentFragment
        waitFor { fails.size == 2 }
        assertEquals("F2", payment.paramsIAP!!.orderId)
        assertTrue(payment.paramsIAP!!.transactionID.startsWith("TR"))
        assertEquals("vn.aet.goi_20k", payment.paramsIAP!!.packageStoreID)
        assertEquals("Thanh toán không thành công!", fails[1])
        assertTrue(screen.isFinishing)
    }

    @Test
    fun packageListShowsTheServersPackagesAndATapBuysFromTheStore() {
        startGame()
        val fails = paymentCallback()
        logIn("demo01", "123456")
        AccountManager.getInstance().showListIAPAte(main, "", object : AccountManager.CreateOrderIDCallback {
            override fun onCreateOrderID() = "L1"
        }, "3", "r1", "Hero")
        val list = startedSdkScreen()!!
        val screen = Robolectric.buildActivity(AteGameActivity::class.java, list).setup().get()
        val cards = screen.findViewById<RecyclerView>(R.id.fragment_payment_rc_packages)
        waitFor { cards.childCount == 3 }
        val titles = (0 until cards.childCount).map {
            cards.getChildAt(it).findViewById<TextView>(R.id.item_package_tv_title).text.toString()
        }
        assertEquals(listOf("60 KNB", "150 KNB", "300 KNB"), titles)

        cards.getChildAt(1).findViewById<TextView>(R.id.item_package_tv_buy).performClick()
        waitFor { screen.isFinishing }
        val payment = screen.supportFragmentManager.findFragmentById(R.id.activity_ate_frContainer) as PaymentFragment
        assertEquals("goi_50k" to "L1", payment.paramsIAP!!.packageId to payment.paramsIAP!!.orderId)
        assertTrue(payment.paramsIAP!!.transactionID.startsWith("TR"))
        // The package list stays the player's screen: the store's refusal is shown, not sent to the game.
        assertEquals("Thanh toán không thành công!", ShadowToast.getTextOfLatestToast())
        assertEquals(emptyList<String>(), fails)
    }
}
