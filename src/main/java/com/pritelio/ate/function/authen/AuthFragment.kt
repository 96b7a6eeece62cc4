/*
 * Runs the account screen: a pager of sign-in and register pages, plus an overlay container for
 * the forgot-password and sync screens. It also runs the network steps that decide what the player
 * sees. On start, init picks an access token and initView chooses logout, token verification or a
 * plain config fetch. nextState and actionState run these one at a time through currentState and
 * nextState, fetching configs first when AccountManager has none. Results from child screens and
 * from verification end up in handlers. These either report to the host activity's
 * AteGameSDKListener or, for a payment request, hand over to PaymentFragment. The user saved as
 * "last user" at start is compared with the resulting user to decide whether payment may continue.
 */
package com.pritelio.ate.function.authen

import android.content.Context
import android.content.DialogInterface
import android.util.TypedValue
import android.view.View
import androidx.constraintlayout.widget.ConstraintLayout
import com.pritelio.ate.AccountManager
import com.pritelio.ate.AteGameActivity
import com.pritelio.ate.AteGameSDK
import com.pritelio.ate.ParamsIAP
import com.pritelio.ate.R
import com.pritelio.ate.Request
import com.pritelio.ate.base.BaseFragment
import com.pritelio.ate.base.IOnBackPressed
import com.pritelio.ate.function.authen.forgetpass.ForgetPassFragment
import com.pritelio.ate.function.authen.login.AuthListener
import com.pritelio.ate.function.authen.syncaccount.SyncAccountFragment
import com.pritelio.ate.function.main.AteGameSDKListener
import com.pritelio.ate.function.payment.PaymentFragment
import com.pritelio.ate.models.LoginResult
import com.pritelio.ate.models.User
import com.pritelio.ate.utilities.DateTimeUtils
import com.pritelio.ate.utilities.DeviceUtils
import com.pritelio.ate.utilities.HashUtils
import com.pritelio.ate.utils.NetworkUtils
import com.pritelio.ate.utils.Utilities
import kotlinx.android.synthetic.main.pritelio_fragment_auth.*
import org.json.JSONObject

/**
 * Implements AuthListener so the pager pages and overlay screens report their outcomes back here;
 * the presenter comes from providePresenter and does the network calls.
 */
class AuthFragment : BaseFragment<AuthenPresenter>(), AuthListener {

    companion object {
        /**
         * Focus keys stored in focusFragment and compared with ==, which is string equality in
         * Kotlin; they pick the first page and the success routing.
         */
        val FOCUS_LOGIN = "focus_login"
        val FOCUS_REGISTER = "focus_register"
        val FOCUS_FORGET_PASS = "focus_forget_pass"
        val FOCUS_SYNC_ACCOUNT = "focus_sync_account"
        val FOCUS_PAYMENT = "focus_payment"

        // new constructor
        fun newInstance(request: Request): AuthFragment {
            // The request is set after construction and must be in place before init runs, because
            // initView and every success handler read it.
            val fragment = AuthFragment()
            fragment.request = request
            return fragment
        }
    }


    /**
     * Step codes: INIT 0, COMPLETE -1, CONFIG 1, VERIFY 2, LOGOUT 3. Only INIT and COMPLETE let
     * nextState start a new step; any other value means a step is running.
     */
    val STATE_INIT = 0
    val STATE_COMPLETE = STATE_INIT - 1
    val STATE_CONFIG = STATE_INIT + 1
    val STATE_VERIFY = STATE_CONFIG + 1    //verify access token (autologin)
    val STATE_LOGOUT = STATE_VERIFY + 1


    // state view
    var currentState = STATE_INIT
    /**
     * The step waiting to run. actionState copies it into currentState and then resets it to
     * STATE_INIT.
     */
    var nextState = STATE_INIT
    var focusFragment = FOCUS_LOGIN
    var request: Request? = null
    /**
     * The token used for verify and logout. When it is empty, init and actionState fill it from
     * the stored user.
     */
    var accessTokenCustom: String? = null
    private lateinit var authAdapter: AuthAdapter
    /**
     * Set only in onAttach when the host is AteGameActivity; otherwise every sdkListener?. call
     * below does nothing.
     */
    private var sdkListener: AteGameSDKListener? = null

    override fun getLayoutId(): Int {
        return R.layout.pritelio_fragment_auth
    }

    override fun getTitleFragment(): String {
        return "Tài khoản Nimbus"
    }


    /**
     * Takes the stored user's token and records that user, or null, as the last user. The sync and
     * payment handlers later compare against this snapshot.
     */
    override fun init() {
        // lấy accesstken trong db
        if (Utilities.isStringNullOrEmpty(accessTokenCustom)) {
            val user = AccountManager.getInstance().getUser()
            if (user != null && user.accessToken != null) {
                accessTokenCustom = user.accessToken

                // The user at open time. validUser checks in the handlers compare the result user
                // with this one.
                AccountManager.getInstance().saveLastUser(user)
            } else {
                AccountManager.getInstance().saveLastUser(null)
            }
        }

        // set with width/ height viewpage.
        val size = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            337f,
            this.getResources().getDisplayMetrics()
        ).toInt()

        (fragment_auth_vpAuth.getLayoutParams() as ConstraintLayout.LayoutParams).width = size

        // Both sides are converted from dp to pixels; at density 2.0, 337 dp gives 674 px and 235
        // dp gives 470 px, and toInt drops any fraction.
        val height = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            235f,
            this.getResources().getDisplayMetrics()
        ).toInt()

        (fragment_auth_vpAuth.getLayoutParams() as ConstraintLayout.LayoutParams).height = height
        // Needed so the changed width and height take effect on the already attached pager.
        fragment_auth_vpAuth.requestLayout()

        // Uses the child fragment manager so the pages belong to this fragment rather than to the
        // activity.
        authAdapter = AuthAdapter(childFragmentManager)

        fragment_auth_vpAuth.adapter = authAdapter
        authAdapter.notifyDataSetChanged()


        pritelio_fragment_auth?.visibility = View.VISIBLE

        // initView hides the pager and starts the network step before the focus routing below
        // switches page or opens an overlay.
        initView()

        // Register moves the pager to page 2; forgot-password opens the overlay; sync opens the
        // sync flow for the stored user; login and payment keep the default page.
        if (focusFragment == FOCUS_REGISTER) {
            onChangeRegisterClick()
        } else if (focusFragment == FOCUS_FORGET_PASS) {
            onForgotPasswordClick()
        } else if (focusFragment == FOCUS_SYNC_ACCOUNT) {
            val user = AccountManager.getInstance().getUser()
            needSyncAccount(user)
        } else if (focusFragment == FOCUS_PAYMENT) {
        }

        resize(fragment_auth_vpAuth)
    }

    private fun initView() {

        // set view with request
        fragment_auth_vpAuth.visibility = View.GONE
        // request?.action is null when request is null, and null.equals("sdk-logout") is false. A
        // null request therefore skips both checks and fetches configs.
        if (request?.action.equals("sdk-logout")) {
            nextState(STATE_LOGOUT)
        } else if (request != null && !request!!.isForceShowLogin) {
            // lấy accesstoken trong db để verify (trường hợp auto login)
            nextState(STATE_VERIFY)
        } else {
            // Called with nextState still STATE_INIT, so on success actionState takes its last
            // branch and just reveals the pager.
            getConfig()
        }
    }

    override fun providePresenter(): AuthenPresenter {
        return AuthenPresenter()
    }

    override fun onForgotPasswordClick() {
        val fragment = ForgetPassFragment.newInstance()
        // Forgot-password opens in the overlay container over the pager; onBackFromForgotPassword
        // only hides that container again.
        setFragment(fragment, R.id.fragment_auth_frContainer)
        fragment_auth_frContainer.visibility = View.VISIBLE
    }

    override fun onBackFromForgotPassword() {
        fragment_auth_frContainer.visibility = View.GONE
    }

    /**
     * Reached from the sync screen flow and from verification. Outside payment it opens
     * SyncAccountFragment; in payment it acts like a successful login.
     */
    override fun needSyncAccount(user: User?) {

        pritelio_fragment_auth?.visibility = View.VISIBLE

        val paramPayment = this.request?.paramsData as? ParamsIAP
        val isSyncAccountPayment = checkUserSynAccount(user)
        val lastUser = AccountManager.getInstance().getLastUser()
        // false only when both users exist with different ids; e.g. last user id "a" and result id
        // "b" give false, while a null on either side gives true.
        val validUser = !(lastUser != null && user != null && !lastUser.userId.equals(user.userId))

        // Parsed as (not a payment action and focus not payment) or isSyncAccountPayment. So a
        // true checkUserSynAccount result opens the sync screen even inside payment.
        if (!this.request?.action.equals("sdk-payment") && focusFragment != FOCUS_PAYMENT || isSyncAccountPayment) {
            if (user != null) {
                val fragment = SyncAccountFragment.newInstance(user)
                setFragment(fragment, R.id.fragment_auth_frContainer)
                sdkListener?.needSyncAccount(user)
            } else {
                sdkListener?.onSyncAccountFail(getString(R.string.pritelio_text_unknown_error))
            }
        } else {
            if (user != null) {
                // Payment continues only if the request carries ParamsIAP asking to continue after
                // login and the user is still the one the screen opened with.
                if (paramPayment != null && paramPayment.continueAfterLogin && validUser) {
                    // đi tiếp thanh toán
                    removeFragment()
                    // PaymentFragment goes into the activity container, not the overlay, and gets
                    // this request together with the new token.
                    setFragment(
                        PaymentFragment.newInstance(this.request!!, user.accessToken),
                        R.id.activity_ate_frContainer
                    )
                } else {
                    sdkListener?.onPaymentFail(getString(R.string.pritelio_text_payment_again))
                }
            } else {
                sdkListener?.onPaymentFail(getString(R.string.pritelio_text_unknown_error))
            }
        }
    }

    /**
     * Saves the user before routing, so the AccountManager user is already updated when the
     * listener or PaymentFragment runs.
     */
    fun onLoginSuccess(user: User?, showPopup: Boolean) {
        AccountManager.getInstance().saveUser(user)

        val paramPayment = this.request?.paramsData as? ParamsIAP
        val lastUser = AccountManager.getInstance().getLastUser()
        val validUser = !(lastUser != null && user != null && !lastUser.userId.equals(user.userId))

        // Same routing test as needSyncAccount without the sync override. Outside payment, a null
        // user is reported as a login failure.
        if (!this.request?.action.equals("sdk-payment") && focusFragment != FOCUS_PAYMENT) {
            if (user != null) {

                sdkListener?.onLoginSuccess(user)

            } else {
                sdkListener?.onLoginFail(getString(R.string.pritelio_text_unknown_error))
            }
        } else {
            if (user != null) {
                if (paramPayment != null && paramPayment.continueAfterLogin && validUser) {
                    // đi tiếp thanh toán
                    removeFragment()
                    setFragment(
                        PaymentFragment.newInstance(
                            this.request!!,
                            user.accessToken
                        ), R.id.activity_ate_frContainer
                    )
                } else {
                    sdkListener?.onPaymentFail(getString(R.string.pritelio_text_payment_again))
                }
            } else {
                sdkListener?.onPaymentFail(getString(R.string.pritelio_text_unknown_error))
            }
        }
    }

    /**
     * AuthListener entry point for the login page; forwards with showPopup true.
     */
    override fun onLoginSuccess(user: User?) {
        onLoginSuccess(user, true)
    }

    /**
     * Shows the pager again so the player can retry after a failed verification or login.
     */
    override fun onLoginFail(e: String?) {
        fragment_auth_vpAuth.visibility = View.VISIBLE
        sdkListener?.onLoginFail(e)
    }

    /**
     * Unlike login, the user is saved only on the payment path. Payment continues without the
     * last-user check, only on continueAfterLogin.
     */
    override fun onRegisterSuccess(user: User?) {

        val paramPayment = this.request?.paramsData as? ParamsIAP

        if (!this.request?.action.equals("sdk-payment") && focusFragment != FOCUS_PAYMENT) {
            if (user != null) {

                sdkListener?.onRegisterAccountSuccess(user)

            } else {
                sdkListener?.onRegisterAccountFail(getString(R.string.pritelio_text_unknown_error))
            }
        } else {
            if (user != null) {
                AccountManager.getInstance().saveUser(user)
                // Reported to authenListener as a login result tagged "register_success" so the
                // payment path sees it as a login.
                val result = LoginResult("register_success", null, user)
                AccountManager.getInstance().authenListener?.onLoginSuccess(result)

                if (paramPayment != null && paramPayment.continueAfterLogin) {
                    // đi tiếp thanh toán
                    removeFragment()
                    setFragment(
                        PaymentFragment.newInstance(
                            this.request!!,
                            user.accessToken
                        ), R.id.activity_ate_frContainer
                    )
                } else {
                    sdkListener?.onPaymentFail(getString(R.string.pritelio_text_unknown_error))
                }
            } else {
                sdkListener?.onPaymentFail(getString(R.string.pritelio_text_unknown_error))
            }
        }
    }

    /**
     * Uses the stored user rather than a passed one, since a cancelled sync supplies none.
     */
    override fun onSyncCancel() {

        val user = AccountManager.getInstance().getUser()

        val lastUser = AccountManager.getInstance().getLastUser()
        val validUser = !(lastUser != null && user != null && !lastUser.userId.equals(user.userId))

        val paramPayment = this.request?.paramsData as? ParamsIAP

        if (!this.request?.action.equals("sdk-payment") && focusFragment != FOCUS_PAYMENT) {
            if (user != null) {
                sdkListener?.onSyncCancel(user)
            } else {
                sdkListener?.onSyncAccountFail(getString(R.string.pritelio_text_unknown_error))
            }
        } else {
            if (user != null) {
                // In a payment flow a cancelled sync is reported to authenListener as both a sync
                // and a login success for the stored user, and payment continues with that user
                // when it is still the user the screen opened with.
                val result = LoginResult("sync_success", null, user)
                AccountManager.getInstance().authenListener?.onSyncSuccess(result)
                AccountManager.getInstance().authenListener?.onLoginSuccess(result)

                if (paramPayment != null && paramPayment.continueAfterLogin && validUser) {
                    // đi tiếp thanh toán
                    removeFragment()
                    setFragment(
                        PaymentFragment.newInstance(
                            this.request!!,
                            user.accessToken
                        ), R.id.activity_ate_frContainer
                    )
                } else {
                    sdkListener?.onPaymentFail(getString(R.string.pritelio_text_unknown_error))
                }
            } else {
                sdkListener?.onPaymentFail(getString(R.string.pritelio_text_unknown_error))
            }
        }
    }

    /**
     * Mirrors onSyncCancel's payment handling but saves the passed user first. Outside payment it
     * reports sync success, or sync failure for a null user.
     */
    fun onSyncSuccess(user: User?, showPopup: Boolean) {
        AccountManager.getInstance().saveUser(user)

        val lastUser = AccountManager.getInstance().getLastUser()
        val validUser = !(lastUser != null && user != null && !lastUser.userId.equals(user.userId))
        val paramPayment = this.request?.paramsData as? ParamsIAP

        if (!this.request?.action.equals("sdk-payment") && focusFragment != FOCUS_PAYMENT) {
            if (user != null) {
                sdkListener?.onSyncAccountSuccess(user)
            } else {
                sdkListener?.onSyncAccountFail(getString(R.string.pritelio_text_unknown_error))
            }
        } else {
            if (user != null) {
                val result = LoginResult("sync_success", null, user)
                AccountManager.getInstance().authenListener?.onSyncSuccess(result)
                AccountManager.getInstance().authenListener?.onLoginSuccess(result)

                if (paramPayment != null && paramPayment.continueAfterLogin && validUser) {
                    // đi tiếp thanh toán
                    removeFragment()
                    setFragment(
                        PaymentFragment.newInstance(
                            this.request!!,
                            user.accessToken
                        ), R.id.activity_ate_frContainer
                    )
                } else {
                    sdkListener?.onPaymentFail(getString(R.string.pritelio_text_unknown_error))
                }
            } else {
                sdkListener?.onPaymentFail(getString(R.string.pritelio_text_unknown_error))
            }
        }
    }

    /**
     * AuthListener entry point for the sync screen; forwards with showPopup true.
     */
    override fun onSyncSuccess(user: User?) {
        onSyncSuccess(user, true)
    }

    override fun onRegisterFail(e: String?) {
        sdkListener?.onRegisterAccountFail(e)
    }


    override fun onChangeLoginClick() {
        // Page indices: 0 first page, 1 login, 2 register.
        fragment_auth_vpAuth.currentItem = 1
    }

    override fun onChangeRegisterClick() {
        fragment_auth_vpAuth.currentItem = 2
    }

    override fun onChangeFirstClick() {
        fragment_auth_vpAuth.currentItem = 0
    }

    // region network stage

    private fun nextState(nextState: Int) {
        // Ignores the request while another step (CONFIG, VERIFY or LOGOUT) is still in
        // currentState.
        if (currentState != STATE_INIT && currentState != STATE_COMPLETE) return

        this@AuthFragment.nextState = nextState

        // With configs cached the step runs now. Otherwise getConfig fetches them, and its success
        // callback runs actionState with this stored nextState.
        if (AccountManager.getInstance().getConfigs() != null) {
            actionState()
        } else {
            getConfig()
        }
    }

    /**
     * flow action if getConfig success.
     */
    private fun actionState() {
        // Marks the step as running, so nextState calls made meanwhile are ignored until a
        // callback sets INIT or COMPLETE.
        currentState = nextState

        if (nextState == STATE_CONFIG) {
            getConfig()
        } else if (nextState == STATE_VERIFY) {
            // Same token fallback as init, for when the stored user changed after init ran.
            if (Utilities.isStringNullOrEmpty(accessTokenCustom)) {
                val user = AccountManager.getInstance().getUser()
                if (user != null && user.accessToken != null) {
                    accessTokenCustom = user.accessToken
                }
            }
            if (!Utilities.isStringNullOrEmpty(accessTokenCustom)) {
                verifyAccessToken(accessTokenCustom!!)
            } else {
                // With no token there is nothing to verify, so the form is shown for manual login.
                pritelio_fragment_auth_progressbar?.visibility = View.GONE
                fragment_auth_vpAuth?.visibility = View.VISIBLE
                hideLoading()
            }
        } else if (nextState == STATE_LOGOUT) {
            if (Utilities.isStringNullOrEmpty(accessTokenCustom)) {
                val user = AccountManager.getInstance().getUser()
                if (user != null && user.accessToken != null) {
                    accessTokenCustom = user.accessToken
                }
            }
            // Without a token there is no session to end, so logout is reported as a success
            // without a network call.
            if (!Utilities.isStringNullOrEmpty(accessTokenCustom)) {
                logout(accessTokenCustom!!)
            } else {
                pritelio_fragment_auth_progressbar?.visibility = View.GONE
                fragment_auth_vpAuth?.visibility = View.VISIBLE
                sdkListener?.onLogoutSuccess()
            }
        } else {
            fragment_auth_vpAuth?.visibility = View.VISIBLE
            pritelio_fragment_auth_progressbar?.visibility = View.GONE
            this@AuthFragment.hideLoading()
        }

        // Clears the pending step; asynchronous callbacks started above see STATE_INIT as
        // nextState.
        nextState = STATE_INIT
    }

    /**
     * Shows a retry dialog. Both buttons report onLogoutFail first, so the listener hears of every
     * failed attempt, retried or not.
     */
    fun logoutFailed(accessToken: String, e: String?) {
        // ask to retry the logout, or give up
        showAskDialog(
            getString(R.string.pritelio_text_title_logout),
            "Đăng xuất thất bại.Bạn có muốn thử lại không",
            "Có",
            "Không",
            DialogInterface.OnClickListener { _, _ ->
                sdkListener?.onLogoutFail(e)
                // Works because every failure path sets currentState to INIT or COMPLETE before
                // this dialog appears.
                nextState(STATE_LOGOUT)
            },
            DialogInterface.OnClickListener { _, _ ->
                sdkListener?.onLogoutFail(e)
                // Giving up closes the activity only in auto-login mode (request present and login
                // not forced). Otherwise the form stays open.
                if (request != null && !request!!.isForceShowLogin) {
                    activity?.finish()
                }
            }
        )
    }

    /**
     * An open loading indicator eats the back press. Otherwise the press goes to a back-aware
     * fragment in the overlay container. If there is none, the press counts as handled only when
     * something is shown there.
     */
    override fun onBackPressed(): Boolean {
        if (isShowLoading) {
            this.hideLoading()
            return true
        }

        val currentFragment = activity?.supportFragmentManager?.findFragmentById(
            R.id.fragment_auth_frContainer
        )


        if (currentFragment is IOnBackPressed) {
            return currentFragment.onBackPressed()
        } else {
            return currentFragment != null
        }
    }

    /**
     * Needs a context and configs. With no configs nothing is sent, loading stays shown and
     * currentState stays LOGOUT.
     */
    private fun logout(accessToken: String) {
        context?.let {
            if (NetworkUtils.isNetworkConnected(it)) {
                this@AuthFragment.showLoading()

                // The time string goes both into the hash and into the request, along with the
                // token and the app secret key.
                val time = DateTimeUtils.getCurrentTimeString()

                if (AccountManager.getInstance().getConfigs() != null) {
                    val hashCode = HashUtils.getHashCodeLogout(
                        accessToken, time, AteGameSDK.getAppSecretKey()
                    )
                    presenter.logout(
                        accessToken,
                        DeviceUtils.getDeviceID(it),
                        AccountManager.getInstance().getConfigs()!!.user_Logout,
                        time,
                        hashCode
                    ) { success, e ->
                        fragment_auth_vpAuth?.visibility = View.VISIBLE
                        pritelio_fragment_auth_progressbar?.visibility = View.GONE
                        this@AuthFragment.hideLoading()

                        // Reset first so that, on failure, the retry dialog's
                        // nextState(STATE_LOGOUT) can run again.
                        currentState = STATE_INIT

                        if (success == true) {
                            currentState = STATE_COMPLETE
                            sdkListener?.onLogoutSuccess()
                        } else {
                            this@AuthFragment.logoutFailed(accessToken, e?.message)
                        }
                    }
                }
            } else {
                // Offline: the retry dialog appears and currentState becomes COMPLETE, so a retry
                // can start the step again.
                logoutFailed(accessToken, getString(R.string.pritelio_text_no_network))
                fragment_auth_vpAuth?.visibility = View.VISIBLE
                pritelio_fragment_auth_progressbar?.visibility = View.GONE
                currentState = STATE_COMPLETE
                this@AuthFragment.showToast(getString(R.string.pritelio_text_no_network))
            }
        }
    }

    /**
     * Fetches configs signed with a hash of device id, time and app secret key. On success it runs
     * the pending step through actionState.
     */
    private fun getConfig() {
        context?.let {
            if (NetworkUtils.isNetworkConnected(it)) {

                this@AuthFragment.showLoading()

                val time = DateTimeUtils.getCurrentTimeString()
                val deviceID = DeviceUtils.getDeviceID(it)
                val hashCode =
                    HashUtils.getHashCodeConfig(deviceID, time, AteGameSDK.getAppSecretKey())

                presenter.getConfig(deviceID, time, hashCode) { configs, e ->
                    this@AuthFragment.hideLoading()
                    // INIT, then COMPLETE on success, so a new step may start either way once the
                    // request returns.
                    currentState = STATE_INIT
                    if (configs != null) {
                        currentState = STATE_COMPLETE
                        // Stored both as the current configs and as the previous configs.
                        AccountManager.getInstance().setConfigs(configs)
                        AccountManager.getInstance().savePreviousConfig(configs)

                        // Casts to AteGameActivity; the host is expected to be that activity
                        // whenever one is attached.
                        if (activity != null) {
                            (activity as AteGameActivity).updateVisibleNews()
                        }
                        this@AuthFragment.actionState()

                    } else {


                        fragment_auth_vpAuth?.visibility = View.VISIBLE
                        pritelio_fragment_auth_progressbar?.visibility = View.GONE

                        // A failed config fetch drops a pending verify, so the form shows instead
                        // of auto-login. The failure goes to onLoginFail.
                        if (nextState == STATE_VERIFY) {
                            nextState = STATE_INIT
                        }

                        this@AuthFragment.hideLoading()
                        sdkListener?.onLoginFail(e?.message)

                    }
                }
            } else {
                // Offline with logout pending and a token known: shows the logout retry dialog
                // before the toast.
                if (nextState == STATE_LOGOUT && accessTokenCustom != null) {
                    logoutFailed(accessTokenCustom!!, getString(R.string.pritelio_text_no_network))
                }
                fragment_auth_vpAuth?.visibility = View.VISIBLE
                pritelio_fragment_auth_progressbar?.visibility = View.GONE
                if (nextState == STATE_VERIFY) {
                    nextState = STATE_INIT
                }
                // Set so that a later nextState call can retry once the network is back.
                currentState = STATE_COMPLETE
                this@AuthFragment.showToast(getString(R.string.pritelio_text_no_network))
            }
        }
    }

    /**
     * Counts a verify attempt, then asks the presenter for the user behind the token. The result
     * is routed by checkUserSynAccount and by focusFragment.
     */
    private fun verifyAccessToken(accessToken: String) {
        Utilities.trackEventCount(
            this@AuthFragment.context,
            getString(R.string.pritelio_event_verify_token),
            null
        )

        context?.let {

            // The progress bar replaces the form while verifying; INVISIBLE keeps the pager's
            // layout space.
            fragment_auth_vpAuth?.visibility = View.INVISIBLE
            pritelio_fragment_auth_progressbar?.visibility = View.VISIBLE
            if (NetworkUtils.isNetworkConnected(it)) {

                val deviceID = DeviceUtils.getDeviceID(it)
                presenter.getUser(accessToken, deviceID) { user, e ->

                    this@AuthFragment.hideLoading()
                    if (user != null) {
                        // Stamps the verified token onto the returned user, so later saves and
                        // PaymentFragment get it.
                        user.accessToken = accessToken
                        // set event count
                        Utilities.trackEventCount(
                            this@AuthFragment.context,
                            getString(R.string.pritelio_event_verify_token_success),
                            null
                        )
                    } else {
                        // The failure event carries the error message under the key "error"; a
                        // null message is stored as it is.
                        val jsonObject = JSONObject()
                        jsonObject.put("error", e?.message)
                        Utilities.trackEventCount(
                            this@AuthFragment.context,
                            getString(R.string.pritelio_event_verify_token_failed),
                            jsonObject
                        )
                    }
                    // When checkUserSynAccount is true, routing goes to checkVerifyAccesstoken
                    // whatever the focus.
                    if (checkUserSynAccount(user)) {
                        this@AuthFragment.checkVerifyAccesstoken(user, e?.message)
                    } else {
                        // Payment focus skips the form: a valid user goes straight to
                        // PaymentFragment.
                        if (focusFragment == FOCUS_PAYMENT) {
                            fragment_auth_vpAuth?.visibility = View.INVISIBLE
                            pritelio_fragment_auth_progressbar?.visibility = View.GONE
                            if (user != null) {
                                // đi tiếp thanh toán
                                removeFragment()
                                setFragment(
                                    PaymentFragment.newInstance(this.request!!, user.accessToken),
                                    R.id.activity_ate_frContainer
                                )
                            } else {
                                // An expired token shows the form, as when no token is stored.
                                fragment_auth_vpAuth?.visibility = View.VISIBLE
                            }
                        } else if (focusFragment == FOCUS_LOGIN) {
                            // Login and register focus both go through checkVerifyAccesstoken;
                            // forgot-password focus does nothing further here.
                            this@AuthFragment.checkVerifyAccesstoken(user, e?.message)
                        } else if (focusFragment == FOCUS_FORGET_PASS) {
                        } else if (focusFragment == FOCUS_REGISTER) {
                            this@AuthFragment.checkVerifyAccesstoken(user, e?.message)
                        } else if (focusFragment == FOCUS_SYNC_ACCOUNT) {
                            // Sync focus shows the form first, then focusSyncAccount picks the
                            // sync screen or plain login success.
                            fragment_auth_vpAuth?.visibility = View.VISIBLE
                            pritelio_fragment_auth_progressbar?.visibility = View.GONE
                            this@AuthFragment.focusSyncAccount(user, e?.message)
                        }
                    }
                }
            } else {
                fragment_auth_vpAuth?.visibility = View.VISIBLE
                pritelio_fragment_auth_progressbar?.visibility = View.GONE
                currentState = STATE_COMPLETE
                this@AuthFragment.showToast(getString(R.string.pritelio_text_no_network))
            }
        }
    }

    /**
     * A null user shows the form and reports failure. A non-null user is routed by sync status,
     * quick-play status and request mode.
     */
    private fun checkVerifyAccesstoken(user: User?, e: String?) {
        if (user != null) {
            val isSyncAccountPayment = checkUserSynAccount(user)
            // Quick play with sync pending opens the sync flow on login focus, or continues as a
            // login on payment focus. Other focuses do nothing here.
            if (isSyncAccountPayment && AccountManager.getInstance().getStatusQuickPlay()) {
                // quick play
                AteGameSDK.showLog("Focus Result : ", focusFragment)
                if (focusFragment == FOCUS_LOGIN) {
                    needSyncAccount(user)
                } else if (focusFragment == FOCUS_PAYMENT) {
                    onLoginSuccess(user, false)
                }
            } else {
                // Without a request, or with forced login, a verified user is not logged in
                // automatically and the form stays for manual sign-in.
                if (request != null && !request!!.isForceShowLogin) {

                    // auto login, not show popup
                    val oldStatus = AteGameSDK.isShowPopup
                    // The global popup flag is off only during this call and is then restored, so
                    // auto-login shows no popup.
                    AteGameSDK.isShowPopup = false
                    onLoginSuccess(user, false)
                    AteGameSDK.isShowPopup = oldStatus
                }
            }
        } else {
            fragment_auth_vpAuth?.visibility = View.VISIBLE
            pritelio_fragment_auth_progressbar?.visibility = View.GONE
            onLoginFail(e)
        }
    }

    /**
     * Sync focus: a user with pending sync opens the sync flow, other users count as logged in,
     * and a null user counts as a failed login.
     */
    private fun focusSyncAccount(user: User?, e: String?) {
        if (user != null) {
            if (checkUserSynAccount(user)) {
                needSyncAccount(user)
            } else {
                onLoginSuccess(user)
            }
        } else {
            onLoginFail(e)
        }
    }

    /**
     * The host activity becomes the listener here, so results can only reach it once the fragment
     * is attached.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is AteGameActivity) {
            sdkListener = context
        }
    }
}
