/*
 * Hosts the SDK's login, registration, account sync and payment screens in one activity and passes
 * each outcome back to the game. init reads a Request from the launching intent, picks a fragment
 * by the request's action string and places it in the container. The fragments then call the
 * AteGameSDKListener methods here. Most of these methods save the user in AccountManager, put a
 * LoginResult on the activity's own intent as the result, notify the listener or payment callback
 * held by AccountManager, and finish, sometimes only after an auto-closing dialog is dismissed.
 * The content container is resized by device class and orientation at start and on every
 * configuration change, and private helpers consume Google Play purchases and charge them to the
 * game server.
 */
package com.pritelio.ate

import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.graphics.Paint
import android.util.Log
import android.view.KeyEvent
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.anjlab.android.iab.v3.BillingProcessor
import com.anjlab.android.iab.v3.BillingProcessor.IBillingHandler
import com.anjlab.android.iab.v3.BillingProcessor.IPurchasesResponseListener
import com.anjlab.android.iab.v3.PurchaseInfo
import com.pritelio.ate.base.BaseActivity
import com.pritelio.ate.base.BasePresenter
import com.pritelio.ate.base.DialogListener
import com.pritelio.ate.base.IOnBackPressed
import com.pritelio.ate.base.WebviewDialog
import com.pritelio.ate.constants.Constants
import com.pritelio.ate.function.authen.AuthFragment
import com.pritelio.ate.function.authen.syncaccount.SyncAccountFragment
import com.pritelio.ate.function.checkIAP.CheckIAPFragment
import com.pritelio.ate.function.checkIAP.CheckIAPPresenter
import com.pritelio.ate.function.main.AteGameSDKListener
import com.pritelio.ate.function.main.AteGameSDKPresenter
import com.pritelio.ate.function.payment.PaymentATEFragment
import com.pritelio.ate.function.payment.PaymentATEPresenter
import com.pritelio.ate.function.payment.PaymentFragment
import com.pritelio.ate.function.payment.PaymentPresenter
import com.pritelio.ate.models.IAPChecksResult
import com.pritelio.ate.models.IAPGameResult
import com.pritelio.ate.models.LoginResult
import com.pritelio.ate.models.PaymentATEGameResult
import com.pritelio.ate.models.User
import com.pritelio.ate.utilities.DateTimeUtils
import com.pritelio.ate.utilities.DeviceUtils
import com.pritelio.ate.utilities.HashUtils
import com.pritelio.ate.utils.CommonUtils
import com.pritelio.ate.utils.Utilities
import com.pritelio.ate.utils.getDisplayAmount
import com.pritelio.ate.utils.getDisplayName
import com.google.gson.Gson
import org.json.JSONObject

/**
 * The state is per launch: request and action come from the intent in init, and every result is
 * written onto that same intent before finish.
 */
class AteGameActivity : BaseActivity<BasePresenter>(), AteGameSDKListener {

    /**
     * Stays null until initBillingInApp builds it, and that only happens when a public key is
     * found; the purchase handler uses it to consume the bought product.
     */
    private var billingProcess: BillingProcessor? = null
    /**
     * Set to true by onBillingInitialized once the billing library reports it is ready.
     */
    var readyPurchase = false

    /**
     * Kept so that onLogoutSuccess can reset the action and read isForceShowLogin when the logout
     * dialog closes.
     */
    var request: Request? = null
    /**
     * Replaced in init by the request's action. onDialogClose reads it to decide whether closing
     * counts as a payment cancel ("sdk-payment", "sdk-force-payment") or an auth cancel.
     */
    var action = "sdk-login"
    /**
     * Both are reset to 1.0 on each UpdateOrientation before the device-class reduction is taken
     * off the width.
     */
    var percentWidth = 1.0f
    var percentHeight = 1.0f

    /**
     * Besides returning the layout, this applies the orientation lock and fullscreen flags.
     * requestWindowFeature only works before content is added to the window, so these calls depend
     * on layoutId being read before the layout is set.
     */
    override fun layoutId(): Int {
        // A value of 2 locks portrait and 1 locks landscape. Any other value leaves the
        // orientation to the device.
        if (AteGameSDK.orientationSDK == 2) {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        } else if (AteGameSDK.orientationSDK == 1) {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
        }
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        window.setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN
        )
        return R.layout.activity_sdk_ate
    }

    override fun init() {
        // Sizes the container once at startup; onConfigurationChanged repeats this on rotation.
        val configuration = resources.configuration
        UpdateOrientation(configuration)
        AtegameSDKValidate.sdkInitialized()
        if (intent != null) {
            // When the extra is missing, no fragment is placed, but the version label, news link
            // and close button are still set up.
            val request =
                intent.getSerializableExtra("request") as Request?
            if (request != null) {
                action = request.action
                this.request = request
                // One AuthFragment serves six of the actions. focusFragment selects the screen it
                // opens on, and "sdk-logout" opens the login screen as well.
                val fragment = AuthFragment.newInstance(request)
                // An action that matches no branch places no fragment, so only the empty container
                // shows.
                when (request.action) {
                    "sdk-login" -> {
                        fragment.focusFragment = AuthFragment.FOCUS_LOGIN
                        setFragment(fragment, R.id.activity_ate_frContainer)
                    }
                    "sdk-logout" -> {
                        fragment.focusFragment = AuthFragment.FOCUS_LOGIN
                        setFragment(fragment, R.id.activity_ate_frContainer)
                    }
                    "sdk-register" -> {
                        fragment.focusFragment = AuthFragment.FOCUS_REGISTER
                        setFragment(fragment, R.id.activity_ate_frContainer)
                    }
                    "sdk-payment" -> {
                        fragment.focusFragment = AuthFragment.FOCUS_PAYMENT
                        setFragment(fragment, R.id.activity_ate_frContainer)
                    }
                    "sdk-sync-account" -> {
                        fragment.focusFragment = AuthFragment.FOCUS_SYNC_ACCOUNT
                        setFragment(fragment, R.id.activity_ate_frContainer)
                    }
                    "sdk-forget-pass" -> {
                        fragment.focusFragment = AuthFragment.FOCUS_FORGET_PASS
                        setFragment(fragment, R.id.activity_ate_frContainer)
                    }
                    "sdk-payment-check" -> {
                        // Checking an in-app purchase uses its own fragment and not AuthFragment.
                        val checkIAPFragment = CheckIAPFragment.newInstance(request)
                        setFragment(checkIAPFragment, R.id.activity_ate_frContainer)
                    }
                    "sdk-payment-ate" -> {
                        // If paramsData is not a ParamsPaymentATE or its token is empty,
                        // onPaymentATEFail finishes at once and reports the failure to the ATE
                        // payment callback.
                        val paramsATE = request.paramsData as? ParamsPaymentATE
                        if (paramsATE != null && paramsATE.accessToken.isNotEmpty()) {
                            setFragment(PaymentATEFragment.newInstance(request, paramsATE.accessToken), R.id.activity_ate_frContainer)
                        } else {
                            onPaymentATEFail(getString(R.string.pritelio_text_payment_error))
                        }
                    }
                    "sdk-force-payment" -> {
                        val dataParam = request.paramsData
                        // A missing or empty token goes to onPaymentFail, which shows a toast and
                        // notifies the payment callback but does not finish, so the activity stays
                        // open with an empty container.
                        val paramsPaymentFORCE = if (dataParam is ParamsIAP) dataParam else null
                        if (paramsPaymentFORCE != null && !paramsPaymentFORCE.accessToken.isNullOrEmpty()) {
                            val paymentFragment = PaymentFragment
                                .newInstance(request, paramsPaymentFORCE.accessToken)
                            setFragment(paymentFragment, R.id.activity_ate_frContainer)
                        } else {
                            onPaymentFail(getString(R.string.pritelio_text_payment_error))
                        }
                    }
                }
            }
            findViewById<TextView>(R.id.activity_ate_tv_version).text = "1.0.0"
            // The counter is kept in Constants, so this activity does not reset it; from the
            // seventh tap on, every further tap logs the keys again.
            findViewById<TextView>(R.id.activity_ate_tv_version).setOnClickListener {
                // Tapping the version label more than six times turns on debug logging
                Constants.stepDebug++
                if (Constants.stepDebug > 6) {
                    AteGameSDK.setIsDebugEnabled(true)
                    AteGameSDK.showLog("AteGameSDK Log:", "Turn on debug log")
                    AteGameSDK.showLog("AteGameSDK Log:HASHKEY", Utilities.getHashKey(this))
                    AteGameSDK.showLog("AteGameSDK Log:Appkey", AteGameSDK.appKey)
                    AteGameSDK.showLog("AteGameSDK Log:GoogleKey", AteGameSDK.appGoogleKey)
                    AteGameSDK.showLog("AteGameSDK Log:FB", getString(R.string.facebook_app_id))
                }
            }

            // Adding UNDERLINE_TEXT_FLAG to the existing flags with "or" underlines the label and
            // keeps its other paint flags.
            findViewById<TextView>(R.id.activity_ate_tv_news).paintFlags =
                findViewById<TextView>(R.id.activity_ate_tv_news).paintFlags or Paint.UNDERLINE_TEXT_FLAG
            updateVisibleNews()
            findViewById<TextView>(R.id.activity_ate_tv_news).setOnClickListener {
                // The link is read at click time, so config loaded after init is used. A null or
                // empty link makes the tap do nothing.
                val news = AccountManager.instance.configs?.extraValue?.flagNews?.link
                if (!news.isNullOrEmpty()) {
                    val webviewDialog = WebviewDialog(this, news)
                    webviewDialog.show()
                }
            }
        }

        // The close icon and the dialog close path share onDialogClose, so both report the same
        // cancel.
        findViewById<ImageView>(R.id.activity_ate_ivClose).setOnClickListener {
            onDialogClose()
        }
        // showClose also decides in onBackPressed whether back may close the activity.
        if (AteGameSDK.showClose) {
            findViewById<ImageView>(R.id.activity_ate_ivClose).visibility = View.VISIBLE
        } else {
            findViewById<ImageView>(R.id.activity_ate_ivClose).visibility = View.GONE
        }
    }

    /**
     * Only the top-level fragments of this activity's manager get the result here; nested
     * fragments get it only if their parent forwards it.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        for (frm in supportFragmentManager.fragments) {
            frm.onActivityResult(requestCode, resultCode, data)
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // After super returns, resources.configuration already holds the new values, so this reads
        // the same state as newConfig.
        val configuration = resources.configuration
        UpdateOrientation(configuration)
    }

    /**
     * Reads the orientation from resources and reduces the container's width percent by device
     * class. For example, a large tablet in landscape gets 1.0 − 0.27 = 0.73 of the width, and a
     * tablet in portrait gets 1.0 − 0.06 = 0.94. Phones keep 1.0 in both orientations.
     */
    fun UpdateOrientation(configuration: Configuration) {
        val orientation = resources.configuration.orientation
        percentWidth = 1.0f
        percentHeight = 1.0f
        val typeDevice = CommonUtils.getTypeDevice(this@AteGameActivity)
        val subLength: Float
        subLength = if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            if (typeDevice == CommonUtils.DEFINE_LARGE_TABLET) {
                27f / 100
            } else if (typeDevice == CommonUtils.DEFINE_TABLET) {
                18f / 100
            } else {
                0f
            }
        } else {
            if (typeDevice == CommonUtils.DEFINE_LARGE_TABLET) {
                9f / 100
            } else if (typeDevice == CommonUtils.DEFINE_TABLET) {
                6f / 100
            } else {
                0f
            }
        }
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            Log.v("TAG", "Landscape !!!")
            // layoutParams1 and layoutParams are the same object, so both assignments change the
            // one set of params.
            val layoutParams1 =
                findViewById<RelativeLayout>(R.id.activity_ate_llContainer).layoutParams as ConstraintLayout.LayoutParams
            layoutParams1.matchConstraintPercentWidth = percentWidth - subLength
            val layoutParams =
                findViewById<RelativeLayout>(R.id.activity_ate_llContainer).layoutParams as ConstraintLayout.LayoutParams
            layoutParams.matchConstraintPercentHeight = percentHeight

            // These sizes are logged before requestLayout runs, so they show the previous layout
            // pass, which is 0 before the first one.
            Log.v("width landscape", findViewById<RelativeLayout>(R.id.activity_ate_llContainer).width.toString())
            Log.v("height landscape", findViewById<RelativeLayout>(R.id.activity_ate_llContainer).height.toString())
        } else {
            Log.v("TAG", "Portrait !!!")
            Log.v("width portrait", findViewById<RelativeLayout>(R.id.activity_ate_llContainer).width.toString())
            Log.v("height portrait", findViewById<RelativeLayout>(R.id.activity_ate_llContainer).height.toString())
            val layoutParams1 =
                findViewById<RelativeLayout>(R.id.activity_ate_llContainer).layoutParams as ConstraintLayout.LayoutParams
            // Here the width uses percentHeight and the height uses percentWidth. Both were just
            // set to 1.0, so the numbers match the landscape path apart from the smaller
            // reduction.
            layoutParams1.matchConstraintPercentWidth = percentHeight - subLength
            val layoutParams =
                findViewById<RelativeLayout>(R.id.activity_ate_llContainer).layoutParams as ConstraintLayout.LayoutParams
            layoutParams.matchConstraintPercentHeight = percentWidth
        }
        // Changing the params in place does not trigger a new layout, so this call makes the new
        // percentages take effect.
        findViewById<RelativeLayout>(R.id.activity_ate_llContainer).requestLayout()
    }

    /**
     * The label shows only when the news link is non-empty. Its name is rendered as HTML, and when
     * the name is null the label keeps its layout text.
     */
    fun updateVisibleNews() {
        if (findViewById<TextView>(R.id.activity_ate_tv_news) != null && AccountManager.instance.configs?.extraValue?.flagNews?.link?.isNotEmpty() == true) {
            findViewById<TextView>(R.id.activity_ate_tv_news).visibility = View.VISIBLE
            val text = AccountManager.instance.configs?.extraValue?.flagNews?.name
            if (text != null) {
                findViewById<TextView>(R.id.activity_ate_tv_news)?.text = Utilities.fromHtml(text)
            }
        } else if (findViewById<TextView>(R.id.activity_ate_tv_news) != null) {
            findViewById<TextView>(R.id.activity_ate_tv_news).visibility = View.GONE
        }
    }

    /**
     * Checking repeatCount == 0 means a held back key triggers onBackPressed only once. Returning
     * true stops the default key handling.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK && event.repeatCount == 0) {
            onBackPressed()
            return true
        }
        return super.onKeyDown(keyCode, event)
    }

    /**
     * Back is passed on only when the current fragment implements IOnBackPressed and returns
     * false, and even then only if showClose is set. A fragment that does not implement it yields
     * null, which is not false, so back is ignored.
     */
    override fun onBackPressed() {
        val fragment = supportFragmentManager.findFragmentById(R.id.activity_ate_frContainer)
        val onBackPressedListener = fragment as? IOnBackPressed
        if (onBackPressedListener?.onBackPressed() == false) {
            if (AteGameSDK.showClose) {
                super.onBackPressed()
            }
        }
    }

    override fun providePresenter(): AteGameSDKPresenter {
        return AteGameSDKPresenter()
    }

    /**
     * Returns RESULT_OK with the "login_success" LoginResult on the intent and notifies the
     * listener before finishing.
     */
    override fun onLoginSuccess(user: User?) {
        AccountManager.instance.saveUser(user)
        val loginResult = LoginResult("login_success", null, user)
        intent.putExtra("login_result", loginResult)
        setResult(Activity.RESULT_OK, intent)
        AccountManager.instance.authenListener?.onLoginSuccess(loginResult)
        finish()
    }

    /**
     * Same reporting as onLoginSuccess but without finish, so the sync screen stays open after the
     * login has already been reported.
     */
    override fun needSyncAccount(user: User?) {
        AccountManager.instance.saveUser(user)
        val loginResult = LoginResult("login_success", null, user)
        intent.putExtra("login_result", loginResult)
        setResult(Activity.RESULT_OK, intent)
        AccountManager.instance.authenListener?.onLoginSuccess(loginResult)
    }

    /**
     * A failure also returns RESULT_OK; the "failed" status inside LoginResult tells it apart. The
     * activity stays open, and the dialog appears only when there is a message.
     */
    override fun onLoginFail(errorMsg: String?) {
        val loginResult = LoginResult("failed", errorMsg, null)
        intent.putExtra("login_result", loginResult)
        setResult(Activity.RESULT_OK, intent)
        AccountManager.instance.authenListener?.onLoginFail(errorMsg)

        if (errorMsg != null) {
            val listener =
                object : DialogListener {
                    override fun onDimiss() {}
                }
            showAutoDialog(getString(R.string.pritelio_text_title_login)
                , errorMsg, listener, Constants.LONG_TIMER_CLOSE_DIALOG
            )
        }
    }

    /**
     * Resets the request's action to "sdk-login". The dialog's dismissal finishes the activity
     * unless the request forces the login screen; with no request the activity stays open.
     */
    override fun onLogoutSuccess() {
        AccountManager.instance.clearUser()
        AccountManager.instance.authenListener?.onLogoutSuccess()
        request?.action = "sdk-login"
        val listener = object : DialogListener {
            override fun onDimiss() {
                request?.let {
                    if (!it.isForceShowLogin) {
                        finish()
                    }
                }
            }
        }
        showAutoDialog(getString(R.string.pritelio_text_title_logout), getString(R.string.pritelio_text_logout_success), listener)
    }

    override fun onLogoutFail(errorMsg: String?) {
        AccountManager.instance.authenListener?.onLogoutFail(errorMsg)
    }

    /**
     * The listener hears of a registration through onLoginSuccess with the "register_success"
     * status.
     */
    override fun onRegisterAccountSuccess(user: User?) {
        AccountManager.instance.saveUser(user)
        val loginResult = LoginResult("register_success", null, user)
        intent.putExtra("login_result", loginResult)
        setResult(Activity.RESULT_OK, intent)

        // With popups on, the listener is notified and the activity finished only after the dialog
        // is dismissed.
        if (AteGameSDK.isShowPopup) {
            val listener = object : DialogListener {
                override fun onDimiss() {
                    AccountManager.instance.authenListener?.onLoginSuccess(loginResult)
                    finish()
                }
            }
            showAutoDialog(getString(R.string.pritelio_text_title_register), getString(R.string.pritelio_text_register_success).replace("{s}", getDisplayName(user)), listener)
        } else {
            AccountManager.instance.authenListener?.onLoginSuccess(loginResult)
            finish()
        }
    }

    /**
     * A registration failure is reported to the listener through onLoginFail, and the activity
     * stays open.
     */
    override fun onRegisterAccountFail(errorMsg: String?) {
        showToast("Lỗi: $errorMsg")
        val loginResult = LoginResult("failed", errorMsg, null)
        intent.putExtra("login_result", loginResult)
        setResult(Activity.RESULT_OK, intent)
        AccountManager.instance.authenListener?.onLoginFail(errorMsg)

        if (errorMsg != null) {
            val listener =
                object : DialogListener {
                    override fun onDimiss() {}
                }
            showAutoDialog(getString(R.string.pritelio_text_title_register)
                , errorMsg, listener, Constants.LONG_TIMER_CLOSE_DIALOG
            )
        }
    }

    /**
     * Payment actions report onCancel to the payment callback. Other actions look up the fragment
     * in fragment_auth_frContainer to decide whether the close is a sync cancel.
     */
    override fun onDialogClose() {
        if (action == "sdk-payment" || action == "sdk-force-payment") {
            AccountManager.instance.getPaymentCallback()?.onCancel()
        } else {
            val fragment =
                supportFragmentManager.findFragmentById(R.id.fragment_auth_frContainer)
            if (fragment is SyncAccountFragment) {
                // When the sync is forced, a dialog is shown instead of reporting a cancel, and
                // the screen stays open.
                if (fragment.checkForceUserSynAccount(fragment.user)) {
                    showAutoDialog(getString(R.string.pritelio_text_title_sync_account)
                        , getString(R.string.pritelio_text_force_sync_account)
                        , null,
                        Constants.LONG_TIMER_CLOSE_DIALOG)
                    return
                } else {
                    AccountManager.instance.authenListener?.onCancel()
                    AccountManager.instance.authenListener?.onSyncCancel(null)
                }
            } else {
                AccountManager.instance.authenListener?.onCancel()
            }
        }
        // Uses the activity's intent, which may already hold a login_result from an earlier
        // callback such as needSyncAccount.
        setResult(Activity.RESULT_CANCELED, this.getIntent())
        finish()
    }

    /**
     * A non-null user is saved and reported as "sync_cancel"; a null one is reported as "failed".
     * Both paths return RESULT_OK and finish.
     */
    override fun onSyncCancel(res: User?) {
        if (res != null) {
            AccountManager.instance.saveUser(res)
            val loginResult = LoginResult("sync_cancel", null, res)
            intent.putExtra("login_result", loginResult)
            setResult(Activity.RESULT_OK, intent)
            AccountManager.instance.authenListener?.onSyncCancel(loginResult)
            finish()
        } else {
            val loginResult = LoginResult("failed", null, res)
            intent.putExtra("login_result", loginResult)
            setResult(Activity.RESULT_OK, intent)
            AccountManager.instance.authenListener?.onSyncCancel(loginResult)
            finish()
        }
    }

    /**
     * A non-null user is saved and reported as "sync_success". With popups off it is reported at
     * once with a toast; with popups on it is reported after the dialog is dismissed.
     */
    override fun onSyncAccountSuccess(user: User?) {
        if (user != null) {
            AccountManager.instance.saveUser(user)
            val loginResult = LoginResult("sync_success", null, user)
            intent.putExtra("login_result", loginResult)
            setResult(Activity.RESULT_OK, intent)
            if (!AteGameSDK.isShowPopup) {
                AccountManager.instance.authenListener?.onSyncSuccess(loginResult)
                finish()
                showToast(getString(R.string.pritelio_text_sync_account_success).replace("{s}", getDisplayName(user)))
            } else {
                val listener = object : DialogListener {
                    override fun onDimiss() {
                        AccountManager.instance.authenListener?.onSyncSuccess(loginResult)
                        finish()
                    }
                }
                showAutoDialog(getString(R.string.pritelio_text_title_sync_account), getString(R.string.pritelio_text_sync_account_success).replace("{s}", getDisplayName(user)), listener)
            }
        } else {
            // A null user is reported to onSyncSuccess with a "failed" status, and the activity
            // closes when the error dialog is dismissed.
            val loginResult = LoginResult("failed", null, user)
            intent.putExtra("login_result", loginResult)
            setResult(Activity.RESULT_OK, intent)
            AccountManager.instance.authenListener?.onSyncSuccess(loginResult)
            val listener = object : DialogListener {
                override fun onDimiss() {
                    finish()
                }
            }
            showAutoDialog(getString(R.string.pritelio_text_title_sync_account), getString(R.string.pritelio_text_unknown_error), listener)
        }
    }

    /**
     * No setResult is called and the activity stays open. The failed LoginResult on the intent is
     * returned only if a later call sets the result with this intent.
     */
    override fun onSyncAccountFail(errorMsg: String?) {
        showToast("Lỗi: $errorMsg")
        val loginResult = LoginResult("failed", errorMsg, null)
        intent.putExtra("login_result", loginResult)

        if (errorMsg != null) {
            val listener =
                object : DialogListener {
                    override fun onDimiss() {}
                }
            showAutoDialog(getString(R.string.pritelio_text_title_sync_account)
                , errorMsg, listener, Constants.LONG_TIMER_CLOSE_DIALOG
            )
        }
    }

    /**
     * Both paths finish before calling the payment callback; with popups on, this happens when the
     * dialog is dismissed.
     */
    override fun onPaymentSuccess(chargeToGameResult: IAPGameResult?) {
        if (AteGameSDK.isShowPopup) {
            val listener = object : DialogListener {
                override fun onDimiss() {
                    finish()
                    AccountManager.instance.getPaymentCallback()?.onPaymentSuccess(chargeToGameResult)
                }
            }
            showAutoDialog(getString(R.string.pritelio_text_title_payment), getString(R.string.pritelio_text_payment_success).replace("{s}", getDisplayAmount(chargeToGameResult)), listener)
        } else {
            finish()
            AccountManager.instance.getPaymentCallback()?.onPaymentSuccess(chargeToGameResult)
        }
    }

    /**
     * A null message still shows a toast reading "null" through toString, but the callback is
     * notified only when a message exists.
     */
    override fun onPaymentFail(errorMsg: String?) {
        showToast(errorMsg.toString())
        if (errorMsg != null) {
            AccountManager.instance.getPaymentCallback()?.onPaymentFail(errorMsg)
        }
    }

    /**
     * Finishes first and then passes the result and params to the IAP check callback unchanged.
     */
    override fun onIAPCheckSuccess(iAPChecksResult: IAPChecksResult?, params: ParamsPaymentATE?) {
        finish()
        AccountManager.instance.getIAPCheckCallback()?.onIAPCheckSuccess(iAPChecksResult, params)
    }

    override fun onIAPCheckFail(errorMsg: String?) {
        finish()
        AccountManager.instance.getIAPCheckCallback()?.onIAPCheckFail(errorMsg)
    }

    /**
     * Like the other ATE outcomes, it finishes before the callback runs.
     */
    override fun onPaymentATESuccess(
        paymentATEGameResult: PaymentATEGameResult?,
        params: ParamsPaymentATE?
    ) {
        finish()
        AccountManager.instance.getPaymentATECallback()?.onPaymentATESuccess(
            paymentATEGameResult,
            params
        )
    }

    override fun onPaymentATEFail(errorMsg: String?) {
        finish()
        AccountManager.instance.getPaymentATECallback()?.onPaymentATEFail(errorMsg)
    }


    override fun onDestroy() {
        super.onDestroy()

    }

    /**
     * Does nothing when configs is null. A null response is still reported through
     * onIAPCheckSuccess with a null result.
     */
    fun getIAPCheck(params: ParamsPaymentATE) {
        val configs = AccountManager.instance.configs
        configs?.let {
            CheckIAPPresenter().checkIAP(it.getUrlIAPIAPCheck()) { rs, _ ->
                if (rs != null) {
                    onIAPCheckSuccess(rs, params)
                } else {
                    onIAPCheckSuccess(null, params)
                }
            }
        }
    }

    /**
     * Sends the ATE charge request signed by a hash over its fields, the timestamp and the app
     * secret key. The timestamp sent is the same one hashed, so the two match. A null accessToken
     * or orderId, or a missing SDK context, throws at the !! operators. Nothing is sent when
     * configs is null.
     */
    fun getChargeATEToGame(params: ParamsPaymentATE) {
        val configs = AccountManager.instance.configs
        configs?.let {
            val deviceId = DeviceUtils.getDeviceID(AteGameSDK.getApplicationContext()!!)
            val timestamp = DateTimeUtils.getCurrentTimeString()
            PaymentATEPresenter().getChargeATEToGame(
                params.accessToken,
                params.packageId,
                params.orderId,
                params.packageStoreID,
                params.serverId,
                params.amount,
                deviceId,
                it.getUrlIAPWapTopup(),
                timestamp,
                HashUtils.getHashCodePaymentATE(
                    params.accessToken!!,
                    params.packageId,
                    params.orderId!!,
                    params.packageStoreID,
                    params.serverId,
                    params.amount,
                    timestamp,
                    AteGameSDK.appSecretKey
                )
            ) { rs, throwable ->
                if (rs != null) {
                    onPaymentATESuccess(rs, params)
                } else {
                    onPaymentATEFail(throwable?.message)
                }
            }
        }
    }

    /**
     * Takes the public key from the current configs and falls back to previousConfigs. With no key
     * in either, no BillingProcessor is created and no purchase events arrive here.
     */
    private fun initBillingInApp() {
        var publickEY = AccountManager.instance.configs?.extraValue?.IAP_Android_PublicKey
        if (publickEY.isNullOrEmpty()) {
            publickEY = AccountManager.instance.previousConfigs?.extraValue?.IAP_Android_PublicKey
        }
        if (publickEY.isNullOrEmpty()) return
        billingProcess = BillingProcessor(this
            , publickEY
            , object : IBillingHandler {
                // Consumes the product first so it can be bought again, then records and charges
                // it only when AccountManager holds a lastIAP with a non-empty transactionID.
                override fun onProductPurchased(productId: String, details: PurchaseInfo?) {
                    billingProcess?.consumePurchaseAsync(productId,
                        object : IPurchasesResponseListener {
                            override fun onPurchasesSuccess() {
                                showToast("Successfully consumed")
                            }

                            override fun onPurchasesError() {
                                showToast("Not consumed")
                            }
                        })

                    // This is the ordinal of the purchase state enum, and it is null whenever
                    // details or its purchase data is null.
                    val purchaseState = details?.purchaseData?.purchaseState?.ordinal
                    AteGameSDK.showLog("AteGameSDK Log:", "purchaseState = $purchaseState")
                    val orderID = details?.purchaseData?.orderId
                    val singature = details?.signature
                    val dataReceipt = details?.responseData
                    val paramsIAP = AccountManager.instance.lastIAP
                    paramsIAP?.let {
                        if(it.transactionID?.isNotEmpty() == true) {
                            // Gson serializes the stored IAP params to JSON, and the Play order
                            // id, signature and receipt are added for both tracking events.
                            val jsonInfo = JSONObject(Gson().toJson(paramsIAP))
                            jsonInfo.put("orderIDIAP", orderID)
                            jsonInfo.put("signatureIAP", singature)
                            jsonInfo.put("dataReceipt", dataReceipt)
                            Utilities.trackEventCount(
                                applicationContext,
                                getString(R.string.pritelio_event_payment_success),
                                jsonInfo
                            )
                            // The revenue event receives valueVND as a string.
                            Utilities.trackEventRevenue(
                                applicationContext,
                                paramsIAP.roleID,
                                getString(R.string.pritelio_event_payment_total_success),
                                paramsIAP.valueVND.toString() + "",
                                jsonInfo
                            )
                            // ordinal 0 is a successful purchase
                            if (purchaseState == 0) {
                                // The purchase is saved before the server charge. getChargeToGame
                                // removes it only when the charge returns a result, so a failed
                                // charge leaves the record.
                                if (orderID != null && singature != null && dataReceipt != null) {
                                    PaymentFragment.saveInfoIAP(
                                        singature,
                                        paramsIAP.transactionID,
                                        paramsIAP.packageId!!,
                                        orderID,
                                        paramsIAP.packageStoreID!!,
                                        dataReceipt,
                                        paramsIAP.orderId,
                                        paramsIAP.serverId,
                                        paramsIAP.roleID,
                                        paramsIAP.roleName,
                                        paramsIAP.otherData
                                    )
                                }
                                // details is non-null here because purchaseState can be 0 only
                                // when details was non-null.
                                getChargeToGame(details!!, paramsIAP)
                            }
                        }
                    }
                }

                override fun onPurchaseHistoryRestored() {
                    AteGameSDK.showLog("AteGameSDK Log:", "onPurchaseHistoryRestored")
                }

                // Any billing error is shown through onPaymentFail with a fixed message, and the
                // activity stays open.
                override fun onBillingError(errorCode: Int, error: Throwable?) {
                    AteGameSDK.showLog("AteGameSDK Log:", error?.message.toString())
                    onPaymentFail("Thanh toán không thành công!")
                }

                override fun onBillingInitialized() {
                    readyPurchase = true
                }
            })


    }

    /**
     * Charges a consumed Play purchase to the game server, signing with a hash over the token,
     * transaction, order ids, store package, timestamp and secret key. Any of the forced fields
     * being null throws before the request is sent.
     */
    private fun getChargeToGame(purchaseInfo: PurchaseInfo, paramsIAP: ParamsIAP) {
        AteGameSDK.showLog("AteGameSDK Log:", "getChargeToGame")
        val orderIdIAP = purchaseInfo.purchaseData.orderId
        val signature = purchaseInfo.signature
        val dataReceipt = purchaseInfo.responseData
        val configs = AccountManager.instance.configs
        configs?.let {
            val deviceId = DeviceUtils.getDeviceID(AteGameSDK.getApplicationContext()!!)
            val timestamp = DateTimeUtils.getCurrentTimeString()
            PaymentPresenter().getChargeToGame(
                paramsIAP.accessToken!!,
                paramsIAP.transactionID,
                paramsIAP.packageId!!,
                orderIdIAP,
                paramsIAP.packageStoreID!!,
                signature,
                dataReceipt,
                paramsIAP.orderId!!,
                paramsIAP.serverId!!,
                paramsIAP.roleID!!,
                paramsIAP.roleName!!,
                "android",
                deviceId,
                paramsIAP.otherData!!,
                it.getUrlIAPChargeToGame(),
                timestamp,
                HashUtils.getHashCodeGetChargeToGame(
                    paramsIAP.accessToken!!,
                    paramsIAP.transactionID,
                    paramsIAP.orderId!!,
                    orderIdIAP,
                    paramsIAP.packageStoreID,
                    timestamp,
                    AteGameSDK.appSecretKey
                )
            ) { paymentGameResult, _ ->
                if (paymentGameResult != null) {
                    // Only a non-null result clears the saved purchase record for this
                    // transactionID; on failure it stays stored.
                    PaymentFragment.removeInfoIAP(paramsIAP.transactionID)
                }
            }
        }
    }
}
