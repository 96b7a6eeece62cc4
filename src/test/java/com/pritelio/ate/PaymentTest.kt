/*
 * Drives the payment paths end to end: orders from the game through VietnamProxy.startPay, wallet
 * payments, force payments, the package list, wallet and check screens opened directly, store
 * purchases kept until charged, and opening the store screen from several kinds of host. Tests run
 * against the base server or a PublisherServer loaded from a data file. Each test logs in through
 * the presenters, then swaps in recording callbacks that forward to the game's own callbacks. SDK
 * screens are caught as intents started from MainActivity and then built as real AteGameActivity
 * instances. The AccountManager singleton carries the user, the callbacks and the infoIAP list
 * between steps.
 */
package com.pritelio.ate

import android.app.Activity
import android.content.Intent
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.game.sqdl.main.MainActivity
import com.anjlab.android.iab.v3.PurchaseInfo
import com.game.sqdl.main.VietnamProxy
import com.pritelio.ate.constants.Constants
import com.pritelio.ate.function.checkIAP.CheckIAPFragment
import com.pritelio.ate.function.payment.PaymentATEFragment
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
import org.json.JSONObject
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import stubs.server.PublisherServer
import testsupport.AppTest

class PaymentTest : AppTest() {

    /**
     * Set by startGame, and every helper reads it, so startGame has to run first in each test.
     */
    private lateinit var main: MainActivity
    /**
     * The order, amount and product values here are the ones the IAP-check test later finds in the
     * params and the store request.
     */
    private val payInfo =
        """{"order":"G100","serverId":"3","productId":"goi_20k","amount":"20000","roleId":"r1","roleName":"Hero"}"""

    /** Starts the game as Android does and waits for the SDK's config. */
    private fun startGame() {
        main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        waitFor { AccountManager.getInstance().configs != null }
        // nextStartedActivity removes one intent per call. The empty loop drains every screen
        // started during startup, so later checks only see screens the test itself caused.
        while (shadowOf(main).nextStartedActivity != null) { }
    }

    /** Logs in on the server stand-in as the login screen does and stores the user. */
    private fun logIn(userName: String, password: String, register: Boolean = false) {
        // The password is hashed with md5 before the request hash is built, the same way the login
        // and register screens do it. The register path creates a fresh account on the server.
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
        // Saving the user is what makes later SDK calls treat the player as logged in.
        AccountManager.getInstance().saveUser(user)
    }

    private fun startedSdkScreen(): Intent? {
        // Starting an SDK screen is posted to the main looper, so the looper has to run before the
        // started intent can be read.
        ShadowLooper.idleMainLooper()
        return shadowOf(main).nextStartedActivity
    }

    /**
     * This replaces any payment callback the game registered. Successes go to paid. Failures, and
     * cancel recorded as "cancel", go to the returned list.
     */
    private fun paymentCallback(paid: MutableList<IAPGameResult?> = mutableListOf()): MutableList<String?> {
        val fails = mutableListOf<String?>()
        AccountManager.getInstance().setPaymentCallback(object : AccountManager.PaymentCallback {
            override fun onPaymentSuccess(chargeToGameResult: IAPGameResult?) { paid.add(chargeToGameResult) }
            override fun onPaymentFail(e: String?) { fails.add(e) }
            override fun onCancel() { fails.add("cancel") }
        })
        return fails
    }

    /** Records the wallet results (IsSuccess or the failure message) and passes them on to the game. */
    private fun walletCallback(): MutableList<Any?> {
        // The game's callback is read before it is replaced so that results are still forwarded.
        // The !! fails the test if startup set none.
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
        return results
    }

    /** Records the IAP check results and passes them on to the game. */
    private fun checkCallback(refused: MutableList<String?> = mutableListOf()): MutableList<Pair<IAPChecksResult?, ParamsPaymentATE?>> {
        // Like walletCallback, this keeps the game's callback so the check result still reaches
        // the game's own handling, which can open the store screen.
        val game = AccountManager.getInstance().getIAPCheckCallback()!!
        val checks = mutableListOf<Pair<IAPChecksResult?, ParamsPaymentATE?>>()
        AccountManager.getInstance().setIAPCheckCallback(object : AccountManager.IAPCheckCallback {
            override fun onIAPCheckSuccess(iAPChecksResult: IAPChecksResult?, params: ParamsPaymentATE?) {
                checks.add(iAPChecksResult to params)
                game.onIAPCheckSuccess(iAPChecksResult, params)
            }
            override fun onIAPCheckFail(e: String?) { refused.add(e); game.onIAPCheckFail(e) }
        })
        return checks
    }

    private fun sdkScreen(action: String, params: java.io.Serializable): AteGameActivity {
        // The screen's whole input is the Request in the "request" extra: an action name picking
        // the fragment, plus its params.
        val intent = Intent(main, AteGameActivity::class.java).putExtra("request", Request(action, false, params))
        return Robolectric.buildActivity(AteGameActivity::class.java, intent).setup().get()
    }

    /** Opens the package list as the game does and waits for its three cards. */
    private fun openPackageList(orderId: String): Pair<AteGameActivity, RecyclerView> {
        // The empty package id opens the full list. The order callback supplies the order id that
        // the list's purchase later carries.
        AccountManager.getInstance().showListIAPAte(main, "", object : AccountManager.CreateOrderIDCallback {
            override fun onCreateOrderID() = orderId
        }, "3", "r1", "Hero")
        val screen = Robolectric.buildActivity(AteGameActivity::class.java, startedSdkScreen()!!).setup().get()
        val cards = screen.findViewById<RecyclerView>(R.id.fragment_payment_rc_packages)
        // The cards come from the server's package list, and the list is ready once all three are
        // bound.
        waitFor { cards.childCount == 3 }
        return screen to cards
    }

    private fun buy(screen: AteGameActivity, cards: RecyclerView, card: Int): PaymentFragment {
        // Tapping buy starts the store purchase. In these tests the store refuses, which finishes
        // the screen, and the fragment that handled it is returned.
        cards.getChildAt(card).findViewById<TextView>(R.id.item_package_tv_buy).performClick()
        waitFor { screen.isFinishing }
        return screen.supportFragmentManager.findFragmentById(R.id.activity_ate_frContainer) as PaymentFragment
    }

    @Test
    fun gamePaymentChecksIapAndOpensGooglePlayForGame22() {
        startGame()
        val refused = mutableListOf<String?>()
        val checks = checkCallback(refused)
        val proxy = TianxiSDK.ins().third.proxy as VietnamProxy
        // Before login, startPay fails the IAP check straight away, with no server call.
        proxy.startPay(payInfo)
        assertEquals(listOf<String?>("Chưa đăng nhập"), refused)
        logIn("demo01", "123456")

        // An order that is not JSON produces no check. The later assertion of exactly one check
        // rests on this.
        proxy.startPay("not a json order")
        proxy.startPay(payInfo)
        waitFor { checks.isNotEmpty() }
        // The sleep plus a looper run gives any late second answer time to arrive, so a count of
        // one is meaningful.
        Thread.sleep(300)
        ShadowLooper.idleMainLooper()

        assertEquals(1, checks.size)
        val (result, params) = checks[0]
        // The server's check has game 22 on and game 23 off, and the SDK then opens the store
        // screen for this order.
        assertEquals(listOf(22 to true, 23 to false), result!!.listIAPCheckResult.map { it.gameId to it.iAP_IsIAPCheck })
        assertEquals("G100", params!!.orderId)
        assertEquals("20000", params.amount)
        // The store request is built from the order JSON: productId becomes packageId and order
        // becomes orderId. Only this one screen is started.
        val store = startedSdkScreen()!!
        assertEquals(AteGameActivity::class.java.name, store.component!!.className)
        val request = store.getSerializableExtra("request") as Request
        assertEquals("sdk-payment", request.action)
        val iap = request.paramsData as ParamsIAP
        assertEquals("goi_20k" to "G100", iap.packageId to iap.orderId)
        assertEquals("3" to "Hero", iap.serverId to iap.roleName)
        assertNull(shadowOf(main).nextStartedActivity)
    }

    /** Runs [test] against a server stand-in started from a data file kept among the tests. */
    private fun withServer(dataFile: String, test: () -> Unit) {
        val other = PublisherServer(dataFile)
        Constants.BASE_URL = other.start()
        try {
            test()
        } finally {
            other.stop()
        }
    }

    @Test
    fun walletPaymentChargesTheWalletAndSendsAShortWalletToGooglePlay() = withServer("src/test/resources/funded-wallet.json") {
        startGame()
        logIn(newName(), "secret1", register = true)
        val results = walletCallback()
        val account = AccountManager.getInstance()

        // The first 20000 is covered by the funded wallet, so the result is success and no store
        // screen opens.
        account.paymentAte(main, main.packageName, "W1", "3", "vn.aet.goi_20k", "20000", "goi_20k", "r1", "Hero")
        waitFor { results.size == 1 }
        assertEquals(true, results[0])
        assertNull(startedSdkScreen())

        // 100000 in the wallet, 20000 spent: 90000 is more than is left.
        account.paymentAte(main, main.packageName, "W2", "3", "vn.aet.goi_100k", "90000", "goi_100k", "r1", "Hero")
        waitFor { results.size == 2 }
        assertEquals(false, results[1])
        // A wallet that is short reports false and then opens the store screen with the same
        // order, W2.
        val store = startedSdkScreen()!!
        val request = store.getSerializableExtra("request") as Request
        assertEquals("sdk-payment", request.action)
        assertEquals("W2", (request.paramsData as ParamsIAP).orderId)
    }

    @Test
    fun forcePaymentNeedsATokenAndWithOneBuysFromTheStoreWhichAnswersUnpaid() {
        startGame()
        val fails = paymentCallback()
        // No user is saved yet, so the force-payment screen has no token.
        val noToken = Intent(main, AteGameActivity::class.java)
            .putExtra("request", Request("sdk-force-payment", false, ParamsIAP("goi_20k", "F1", "3")))
        val noTokenScreen = Robolectric.buildActivity(AteGameActivity::class.java, noToken).setup().get()
        ShadowLooper.idleMainLooper()
        // The payment error is reported as soon as the screen starts. Closing the screen then adds
        // "cancel".
        assertEquals(listOf(main.getString(R.string.pritelio_text_payment_error)), fails)
        noTokenScreen.findViewById<android.view.View>(R.id.activity_ate_ivClose).performClick()
        assertEquals(listOf(main.getString(R.string.pritelio_text_payment_error), "cancel"), fails)
        // Dropping "cancel" leaves one entry, so the next waitFor for two counts only the
        // logged-in attempt.
        fails.remove("cancel")

        logIn("demo01", "123456")
        // Once logged in, forcePaymentIAPAte starts an sdk-force-payment screen for order F2.
        AccountManager.getInstance().forcePaymentIAPAte(main, "goi_20k", "F2", "3", "r1", "Hero")
        waitFor { shadowOf(main).peekNextStartedActivity() != null }
        val force = shadowOf(main).nextStartedActivity
        assertEquals("sdk-force-payment", (force.getSerializableExtra("request") as Request).action)
        val screen = Robolectric.buildActivity(AteGameActivity::class.java, force).setup().get()
        val payment = screen.supportFragmentManager.findFragmentById(R.id.activity_ate_frContainer) as PaymentFragment
        waitFor { fails.size == 2 }
        // The fragment gives the purchase a transaction id beginning with "TR" and maps goi_20k to
        // the store id vn.aet.goi_20k. The store's refusal reaches the game as a failure and
        // closes the screen.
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
        val (screen, cards) = openPackageList("L1")
        val titles = (0 until cards.childCount).map {
            cards.getChildAt(it).findViewById<TextView>(R.id.item_package_tv_title).text.toString()
        }
        // The titles come from the server's packages in list order.
        assertEquals(listOf("60 KNB", "150 KNB", "300 KNB"), titles)

        val payment = buy(screen, cards, 1)
        // Card index 1 is the second package, goi_50k. The order id L1 comes from the callback
        // passed to openPackageList.
        assertEquals("goi_50k" to "L1", payment.paramsIAP!!.packageId to payment.paramsIAP!!.orderId)
        assertTrue(payment.paramsIAP!!.transactionID.startsWith("TR"))
        // The package list stays the player's screen: the store's refusal is shown, not sent to the game.
        assertEquals("Thanh toán không thành công!", ShadowToast.getTextOfLatestToast())
        assertEquals(emptyList<String>(), fails)
    }

    @Test
    fun walletScreenChargesTheWalletAndCheckScreenReturnsTheCheck() = withServer("src/test/resources/funded-wallet.json") {
        startGame()
        val results = walletCallback()
        fun wallet(order: String, token: String, amount: String) = sdkScreen("sdk-payment-ate",
            ParamsPaymentATE(main.packageName, order, "3", token, false, "vn.aet.goi_20k", amount, "goi_20k", "r1", "Hero"))
        // An empty token fails at once with the payment error through the wallet fail path. Only
        // the looper has to run for this.
        wallet("A0", "", "20000")
        ShadowLooper.idleMainLooper()
        assertEquals(listOf<Any?>(main.getString(R.string.pritelio_text_payment_error)), results)

        logIn(newName(), "secret1", register = true)
        val token = AccountManager.getInstance().getUser()!!.accessToken!!
        // 30000 is charged from the 100000 wallet. The sdk-payment-ate action shows
        // PaymentATEFragment, which finishes after the success.
        val paid = wallet("A1", token, "30000")
        assertTrue(paid.supportFragmentManager.findFragmentById(R.id.activity_ate_frContainer) is PaymentATEFragment)
        waitFor { results.size == 2 }
        assertEquals(true, results[1])
        assertTrue(paid.isFinishing)
        // 100000 in the wallet, 30000 spent: 80000 is more than is left.
        wallet("A2", token, "80000")
        waitFor { results.size == 3 }
        assertEquals(false, results[2])

        val checks = checkCallback()
        // The check screen needs only an order id. It shows CheckIAPFragment, and the check result
        // carries C1 back in its params.
        val check = sdkScreen("sdk-payment-check", ParamsPaymentATE(orderId = "C1"))
        assertTrue(check.supportFragmentManager.findFragmentById(R.id.activity_ate_frContainer) is CheckIAPFragment)
        waitFor { checks.isNotEmpty() }
        assertEquals(listOf(22 to true, 23 to false), checks[0].first!!.listIAPCheckResult.map { it.gameId to it.iAP_IsIAPCheck })
        assertEquals("C1", checks[0].second!!.orderId)
        assertTrue(check.isFinishing)
    }

    @Test
    fun aStorePurchaseThatComesBackIsKeptUntilChargedToTheGame() {
        startGame()
        val paid = mutableListOf<IAPGameResult?>()
        paymentCallback(paid)
        logIn("demo01", "123456")
        val (screen, cards) = openPackageList("P1")
        val payment = buy(screen, cards, 0)
        val transaction = payment.paramsIAP!!.transactionID
        val receipt = """{"orderId":"GPA.1","packageName":"${main.packageName}","productId":"vn.aet.goi_20k",""" +
            """"purchaseTime":0,"purchaseState":0,"purchaseToken":"tok"}"""

        // Called as the billing library would call it when a store purchase comes back.
        payment.onProductPurchased("vn.aet.goi_20k", PurchaseInfo(receipt, "sig"))
        // Read right after the call, the saved list holds the purchase under its transaction id
        // and the store's order id.
        val saved = AccountManager.getInstance().infoIAP
        assertEquals(listOf(transaction to "GPA.1"),
            (0 until saved.length()).map { saved.getJSONObject(it).let { p -> p.getString("TransactionID") to p.getString("OrderIDIAP") } })
        waitFor { paid.isNotEmpty() }
        // When the charge to the game succeeds, the callback gets order P1, the store product and
        // the amount as a Long. The saved purchase is then removed.
        assertEquals(Triple("P1", "vn.aet.goi_20k", 20000L), paid[0]!!.let { Triple(it.orderID, it.productID, it.amount) })
        assertEquals(0, AccountManager.getInstance().infoIAP.length())
    }

    @Test
    fun unsentPurchasesAreTrackedOnTheNextStart() {
        startGame()
        val transaction = "TR-" + newName()
        // Saves a purchase as if the charge to the game had not yet happened.
        PaymentFragment.saveInfoIAP("sig", transaction, "goi_20k", "GPA.2", "vn.aet.goi_20k", "{}", "U1", "3", "r1", "Hero", "")
        assertEquals(1, AccountManager.getInstance().infoIAP.length())

        // After the process restarts, startup sends every saved purchase to the server's tracker
        // and empties the list. The server's tracked records prove this transaction was sent.
        startProcess()
        startGame()
        waitFor { AccountManager.getInstance().infoIAP.length() == 0 }
        assertTrue(server.trackedIAP().any { JSONObject(it).getString("TransactionID") == transaction })
    }

    @Test
    fun gamePaymentWithIapCheckOffPaysFromTheWallet() = withServer("src/test/resources/iap-off.json") {
        startGame()
        logIn(newName(), "secret1", register = true)
        val results = walletCallback()
        (TianxiSDK.ins().third.proxy as VietnamProxy).startPay(payInfo)
        waitFor { results.isNotEmpty() }
        assertEquals(listOf<Any?>(true), results)
        assertNull(startedSdkScreen())
    }

    @Test
    fun theGooglePlayScreenOpensFromAnActivityAndFromBothKindsOfFragment() {
        startGame()
        val host = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        val fragment = Fragment()
        host.supportFragmentManager.beginTransaction().add(fragment, "game").commitNow()
        val appHost = Robolectric.buildActivity(Activity::class.java).setup().get()
        val appFragment = android.app.Fragment()
        // commit only schedules the transaction. executePendingTransactions attaches the fragment
        // before the SDK uses it.
        appHost.fragmentManager.beginTransaction().add(appFragment, "game").commit()
        appHost.fragmentManager.executePendingTransactions()
        val order = object : AccountManager.CreateOrderIDCallback { override fun onCreateOrderID() = "F1" }

        // The three calls use MainActivity, a support fragment and a framework fragment as hosts.
        // Each started intent lands on the activity that hosts it.
        AccountManager.getInstance().showListIAPAte(main, "goi_20k", order, "1")
        AccountManager.getInstance().paymentIAPAte(fragment, "goi_20k", "F2", "1")
        // This pins the value paymentIAPAte leaves in typePayment.
        assertEquals(3, AccountManager.getInstance().typePayment)
        AccountManager.getInstance().showListIAPAte(appFragment, "goi_20k", order, "1")

        for (started in listOf(shadowOf(main), shadowOf(host), shadowOf(appHost)).map { it.nextStartedActivity }) {
            assertEquals(AteGameActivity::class.java.name, started.component!!.className)
            assertEquals("sdk-payment", (started.getSerializableExtra("request") as Request).action)
        }
    }
}
