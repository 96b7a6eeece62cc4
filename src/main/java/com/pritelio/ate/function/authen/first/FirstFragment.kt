/*
 * Drives the game SDK's first login screen. It wires the account and password form, the Facebook,
 * Google and quick-play buttons and the policy link, and sends each chosen action through a small
 * state machine. A tap calls nextState(), which records the wanted state and then either runs
 * actionState() at once or first fetches the server config with getConfig(), whose success
 * callback runs actionState(). actionState() starts the presenter request or the Facebook or
 * Google flow, and Facebook and Google results come back through the registered Facebook callback
 * or onActivityResult() before they reach the presenter. Each presenter callback hides loading,
 * resets the state and reports to the parent AuthListener. After repeated password-login failures
 * a three-digit captcha appears, and validateLogin() then checks it.
 */
package com.pritelio.ate.function.authen.first

import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Paint
import android.text.InputType
import android.text.method.HideReturnsTransformationMethod
import android.text.method.PasswordTransformationMethod
import android.util.Log
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import com.pritelio.ate.AccountManager
import com.pritelio.ate.AteGameActivity
import com.pritelio.ate.AteGameSDK
import com.pritelio.ate.R
import com.pritelio.ate.base.BaseFragment
import com.pritelio.ate.base.WebviewDialog
import com.pritelio.ate.constants.Constants
import com.pritelio.ate.function.authen.AuthFragment
import com.pritelio.ate.function.authen.login.AuthListener
import com.pritelio.ate.utilities.DateTimeUtils
import com.pritelio.ate.utilities.DeviceUtils
import com.pritelio.ate.utilities.HashUtils
import com.pritelio.ate.utils.NetworkUtils
import com.pritelio.ate.utils.Utilities
import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.login.LoginManager
import com.facebook.login.LoginResult
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.api.ApiException

import kotlin.random.Random

import org.json.JSONObject

/**
 * Holds the login state machine. Nearly every view access uses view!!, so its methods must run
 * while the fragment's view exists.
 */
class FirstFragment : BaseFragment<FirstPresenter>() {
    /**
     * Built in init() and used there only to create mGoogleSignInClient. It requests an ID token
     * for the SDK's Google key, plus the email.
     */
    private lateinit var gso: GoogleSignInOptions
    /**
     * Assigned only when a context exists, just before each social or quick-play request reads it.
     * As a lateinit, reading it before any assignment throws.
     */
    private lateinit var deviceID: String
    /**
     * Created in init(). actionState() signs it out and then launches its sign-in intent for
     * Google login.
     */
    private lateinit var mGoogleSignInClient: GoogleSignInClient
    /**
     * Created in init() before initFacebook() registers the login callback on it.
     * onActivityResult() must pass results to it first so that Facebook's callback fires.
     */
    private lateinit var callbackManagerLoginFB: CallbackManager
    /**
     * Request code for the Google sign-in activity. onActivityResult() hands only results with
     * this code to handleSignInResult().
     */
    private val RC_SIGN_IN = 1212
    /**
     * Set in onAttach() only when the parent fragment is an AuthFragment. Otherwise it stays null,
     * and every ?. call on it is silently skipped.
     */
    private var authListener: AuthListener? = null

    /**
     * Measured heights of the input column and the scroll area, filled by the onStart() callbacks.
     * changeViewOrientation() acts only when both are non-zero, and then resets both to 0.
     */
    var heightInput = 0
    var heightScroll = 0

    /**
     * Set to true by a touch on either text field and to false by proccessFocusGo(). The focus
     * redirect armed after the keyboard's Go action therefore only acts on focus changes not
     * caused by a touch.
     */
    var haveAction = false
    /**
     * Mirrors the two save-password checkboxes. It is read after a successful password login to
     * decide whether the typed password is stored.
     */
    var isSavePass = false
    var isShowPass = false
    /**
     * State codes are INIT 0, COMPLETE -1, CONFIG 1, LOGIN 2, LOGIN_GG 3, LOGIN_FB 4, PLAY_NOW 5
     * and POLICY 6. Only INIT and COMPLETE count as idle: nextState() ignores taps while
     * currentState holds any other value.
     */
    val STATE_INIT = 0
    val STATE_COMPLETE = -1
    val STATE_CONFIG = 1
    val STATE_LOGIN = STATE_CONFIG + 1
    val STATE_LOGIN_GG = STATE_LOGIN + 1
    val STATE_LOGIN_FB = STATE_LOGIN_GG + 1
    val STATE_PLAY_NOW = STATE_LOGIN_FB + 1
    val STATE_POLICY = STATE_PLAY_NOW + 1
    /**
     * currentState is the action in flight. nextState is the pending action that actionState()
     * will run, and it is reset to STATE_INIT after each dispatch.
     */
    var currentState = STATE_INIT
    var nextState = currentState
    /**
     * Counts consecutive failed password logins in this fragment instance. A success resets it,
     * and once it passes 10 the captcha appears.
     */
    private var countLogin = 0

    /**
     * Captcha digits, each 0..8 here. showCaptcha() replaces all three before they are shown, and
     * validateCaptcha() compares the entry against them.
     */
    private var captchar1 = Random(System.currentTimeMillis()).nextInt(9)
    private var captchar2 = Random(System.currentTimeMillis()).nextInt(9)
    private var captchar3 = Random(System.currentTimeMillis()).nextInt(9)


    override fun getLayoutId(): Int {
        return R.layout.pritelio_fragment_first
    }

    override fun providePresenter(): FirstPresenter {
        return FirstPresenter()
    }

    /**
     * Re-runs the layout adjustment after rotation. It only changes anything once both heights
     * have been measured again.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        changeViewOrientation()
    }

    override fun onStart() {
        super.onStart()
        updateLogo()
        // Each callback records one height and retries changeViewOrientation(). The adjustment
        // happens on whichever callback finds both heights set. The !! throws if the view is gone
        // when the callback runs.
        view?.findViewById<LinearLayout>(R.id.fragment_login_ll_input)
            ?.onInitialized {
                heightScroll = view?.findViewById<LinearLayout>(R.id.fragment_login_ll_input)
                    ?.height!!
                changeViewOrientation()
            }

        view?.findViewById<LinearLayout>(R.id.fragment_login_ll_main_input)
            ?.onInitialized {
                heightInput =
                    view?.findViewById<LinearLayout>(R.id.fragment_login_ll_main_input)?.height!!
                changeViewOrientation()
            }
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
    }

    /**
     * Acts only when all three logo containers exist in the inflated layout. It then hides the
     * logo image, both logo sides, the logo row, both save-password rows and the saved spacing
     * view. If any container is missing, nothing changes.
     */
    private fun updateLogo() {
        if (view?.findViewById<LinearLayout>(R.id.fragment_login_ll_logo) != null && view?.findViewById<LinearLayout>(
                R.id.fragment_login_ll_logo_left
            ) != null && view?.findViewById<LinearLayout>(R.id.fragment_login_ll_logo_right) != null
        ) {
            view?.findViewById<ImageView>(R.id.fragment_login_iv_logo)?.visibility = View.GONE
            view?.findViewById<LinearLayout>(R.id.fragment_login_ll_logo_left)?.visibility =
                View.GONE
            view?.findViewById<LinearLayout>(R.id.fragment_login_ll_logo_right)?.visibility =
                View.GONE
            view?.findViewById<LinearLayout>(R.id.fragment_login_ll_logo)?.visibility = View.GONE
            view?.findViewById<LinearLayout>(R.id.fragment_login_ll_save_land)?.visibility =
                View.GONE
            view?.findViewById<LinearLayout>(R.id.fragment_login_ll_save)?.visibility = View.GONE
            view?.findViewById<LinearLayout>(R.id.fragment_login_ll_logo_left)?.visibility =
                View.GONE
            view?.findViewById<View>(R.id.fragment_login_spacing_saved)?.visibility = View.GONE
        }
    }

    /**
     * Chooses the centre block's height from the measured heights. Example: heightScroll 800 and
     * heightInput 600 give 780 > 600, so the centre wraps its content. heightScroll 600 and
     * heightInput 600 give 580, which is not greater, so it fills the parent.
     */
    private fun changeViewOrientation() {
        updateLogo()
        if (view?.findViewById<LinearLayout>(R.id.fragment_login_ll_input) == null) return
        if (heightScroll != 0 && heightInput != 0) {
            if (heightScroll - 20 > heightInput) {
                // The cast assumes the centre view has LinearLayout.LayoutParams. A null view or
                // another params type throws here.
                var params = view?.findViewById<LinearLayout>(R.id.fragment_login_ll_center)
                    ?.layoutParams as LinearLayout.LayoutParams
                params.height = LinearLayout.LayoutParams.WRAP_CONTENT
                view?.findViewById<LinearLayout>(R.id.fragment_login_ll_center)
                    ?.layoutParams = params
                // Zeroing both heights makes later calls do nothing until both heights are
                // measured again.
                heightScroll = 0
                heightInput = 0
            } else {
                var params = view?.findViewById<LinearLayout>(R.id.fragment_login_ll_center)
                    ?.layoutParams as LinearLayout.LayoutParams
                params.height = LinearLayout.LayoutParams.MATCH_PARENT
                view?.findViewById<LinearLayout>(R.id.fragment_login_ll_center)
                    ?.layoutParams = params
                heightScroll = 0
                heightInput = 0
            }
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The check is on AuthFragment but the cast is to AuthListener, so the parent must
        // implement that interface or this line throws.
        if (parentFragment is AuthFragment) authListener = this.parentFragment as AuthListener
    }

    /**
     * Uses the fragment's own context when attached and otherwise the SDK application context. It
     * returns an empty string when neither exists.
     */
    override fun getTitleFragment(): String {
        if (context != null) return getString(R.string.pritelio_text_title_login)
        return if (AteGameSDK.getApplicationContext() == null)
            ""
        else
            AteGameSDK.getApplicationContext()!!.getString(R.string.pritelio_text_title_login)
    }

    /**
     * Order matters here. The options must exist before the Google client, and the callback
     * manager must exist before initFacebook() registers on it. initView() then reads views, so
     * the view must already be created, and activity!! throws if the fragment is detached.
     */
    override fun init() {
        gso = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
            .requestIdToken(AteGameSDK.getAppGoogleKey())
            .requestEmail()
            .build()
        mGoogleSignInClient = GoogleSignIn.getClient(activity!!, gso)
        callbackManagerLoginFB = CallbackManager.Factory.create()
        initFacebook()
        initView()
    }

    /**
     * A success goes on to the SDK's Facebook login. Cancel and error only set the state to
     * COMPLETE, hide loading and show a toast.
     */
    private fun initFacebook() {
        LoginManager.getInstance().registerCallback(
            callbackManagerLoginFB,
            object : FacebookCallback<LoginResult> {
                override fun onSuccess(loginResult: LoginResult) {
                    loginAteGameSDKFacebook(loginResult)
                }

                override fun onCancel() {
                    hideLoading()
                    currentState = STATE_COMPLETE
                    showToast(getString(R.string.pritelio_text_cancel_login_facebook))
                }

                override fun onError(exception: FacebookException) {
                    currentState = STATE_COMPLETE
                    showToast(getString(R.string.pritelio_text_login_fb_failed))
                    hideLoading()
                    AteGameSDK.showLog(
                        "Login FB",
                        getString(R.string.pritelio_text_login_fb_failed) + ": " + exception.message
                    )
                }
            })
    }

    /**
     * Entry point for every action button. Example: with configs loaded, nextState(STATE_LOGIN)
     * stores 2 and actionState() runs the password login at once. With no configs it calls
     * getConfig(), whose success callback later runs actionState() with the same stored value.
     * While currentState is any in-flight state (1 to 6), the call is dropped.
     */
    private fun nextState(state: Int) {
        if (currentState == STATE_INIT || currentState == STATE_COMPLETE) {
            nextState = state
            if (AccountManager.getInstance().getConfigs() != null) {
                actionState()
            } else {
                getConfig()
            }
        }
    }

    /**
     * Moves the pending state into currentState and starts that action, and any other value,
     * STATE_INIT included, just hides loading. Because nextState is cleared afterwards, presenter
     * callbacks that set COMPLETE and then call this end with currentState at STATE_INIT, since 0
     * matches no branch.
     */
    private fun actionState() {
        currentState = nextState
        if (nextState == STATE_CONFIG) getConfig()
        else if (nextState == STATE_LOGIN) getAteGameSDKLogin()
        else if (nextState == STATE_LOGIN_FB)
            LoginManager.getInstance().logInWithReadPermissions(
                this,
                Constants.getPERMISSION_FACEBOOK()
            )
        else if (nextState == STATE_LOGIN_GG) {
            // Signing out first leaves no signed-in Google account, so each tap starts a new
            // sign-in. The result returns through onActivityResult() with RC_SIGN_IN.
            mGoogleSignInClient.signOut()
            val signInIntent = mGoogleSignInClient.signInIntent
            startActivityForResult(signInIntent, RC_SIGN_IN)
        } else if (nextState == STATE_PLAY_NOW) getSDKQuickPlay()
        else if (nextState == STATE_POLICY) {
            // The dialog opens only for a non-empty policy URL. The state is set to COMPLETE right
            // away because no callback follows this action.
            if (context != null) {
                if (!AccountManager.getInstance().getConfigs()!!.getUrlPolicy()
                        .isNullOrEmpty()
                ) {
                    WebviewDialog(activity!!, AccountManager.getInstance().getConfigs()!!.getUrlPolicy()).show()
                }
                currentState = STATE_COMPLETE
            }
        } else hideLoading()
        nextState = STATE_INIT
    }

    /**
     * Every button defaults to shown (1) when configs or their show config are missing. With a
     * show config, each flag must equal exactly 1 for its view to show, and any other value hides
     * it.
     */
    private fun updateButtonAction() {
        var isShowAccount = 1
        var isShowQuickPlay = 1
        var isShowFB = 1
        var isShowGG = 1
        if (AccountManager.getInstance().getConfigs() == null || AccountManager.getInstance()
                .getConfigs()!!.getSDKShowConfig() == null
        ) {
        } else {
            isShowAccount =
                AccountManager.getInstance().getConfigs()!!.getSDKShowConfig()!!.isShowAccount()
            isShowQuickPlay =
                AccountManager.getInstance().getConfigs()!!.getSDKShowConfig()!!.isShowQuickPlay()
            isShowFB =
                AccountManager.getInstance().getConfigs()!!.getSDKShowConfig()!!.isShowFB()
            isShowGG =
                AccountManager.getInstance().getConfigs()!!.getSDKShowConfig()!!.isShowGG()
        }

        if (isShowAccount == 1) {
            if (view?.findViewById<TextView>(R.id.fragment_login_tv_login) != null) view?.findViewById<TextView>(
                R.id.fragment_login_tv_login
            )?.visibility = View.VISIBLE
        } else {
            if (view?.findViewById<TextView>(R.id.fragment_login_tv_login) != null) view?.findViewById<TextView>(
                R.id.fragment_login_tv_login
            )?.visibility = View.GONE
        }

        if (isShowGG == 1) {
            if (view?.findViewById<LinearLayout>(R.id.fragment_login_ll_gg) != null) view?.findViewById<LinearLayout>(
                R.id.fragment_login_ll_gg
            )?.visibility = View.VISIBLE
        } else {
            if (view?.findViewById<LinearLayout>(R.id.fragment_login_ll_gg) != null) view?.findViewById<LinearLayout>(
                R.id.fragment_login_ll_gg
            )?.visibility = View.GONE
        }

        if (isShowFB == 1) {
            if (view?.findViewById<LinearLayout>(R.id.fragment_login_ll_fb) != null) view?.findViewById<LinearLayout>(
                R.id.fragment_login_ll_fb
            )?.visibility = View.VISIBLE
        } else {
            if (view?.findViewById<LinearLayout>(R.id.fragment_login_ll_fb) != null) view?.findViewById<LinearLayout>(
                R.id.fragment_login_ll_fb
            )?.visibility = View.GONE
        }

        if (isShowQuickPlay == 1) {
            if (view?.findViewById<LinearLayout>(R.id.fragment_login_ll_qp) != null) view?.findViewById<LinearLayout>(
                R.id.fragment_login_ll_qp
            )?.visibility = View.VISIBLE
        } else {
            if (view?.findViewById<LinearLayout>(R.id.fragment_login_ll_qp) != null) view?.findViewById<LinearLayout>(
                R.id.fragment_login_ll_qp
            )?.visibility = View.GONE
        }
    }

    /**
     * Called after configs arrive, so that the button set and layout follow the new show config.
     */
    fun updateViewLogin() {
        updateButtonAction()
        changeViewOrientation()
    }

    /**
     * Requires the policy box to be ticked. The Facebook session is logged out before the new
     * login request, and nothing happens while isLoadingData() reports true.
     */
    private fun onCLickLoginFacebook() {
        if (!view!!.findViewById<CheckBox>(R.id.fragment_login_ck_policy).isChecked) {
            showToast(getString(R.string.pritelio_text_warning_policy_privacy))
            return
        }
        if (!isLoadingData()) {
            LoginManager.getInstance().logOut()
            showLoading()
            nextState(STATE_LOGIN_FB)
            Utilities.trackEventCount(
                context,
                getString(R.string.pritelio_event_click_login_fb), null
            )
        }
    }

    /**
     * Same policy and loading checks as the Facebook path. The Google sign-out happens later, in
     * actionState().
     */
    private fun onCLickLoginGoogle() {
        if (!view!!.findViewById<CheckBox>(R.id.fragment_login_ck_policy).isChecked) {
            showToast(getString(R.string.pritelio_text_warning_policy_privacy))
            return
        }
        if (!isLoadingData()) {
            showLoading()
            nextState(STATE_LOGIN_GG)
            Utilities.trackEventCount(
                context,
                getString(R.string.pritelio_event_click_login_gg), null
            )
        }
    }

    /**
     * Wires every control. It is called from init(), so it assumes the view exists and uses view!!
     * throughout, and it ends by applying the config-driven button set and layout.
     */
    private fun initView() {
        view!!.findViewById<TextView?>(R.id.fragment_login_tv_policy).paintFlags =
            view!!.findViewById<TextView?>(R.id.fragment_login_tv_policy).paintFlags or Paint.UNDERLINE_TEXT_FLAG
        isSavePass = view!!.findViewById<CheckBox?>(R.id.fragment_login_ck_save_pass).isChecked
        // The portrait and landscape save-password boxes copy each other. The copy does not loop,
        // because setting a CompoundButton to the state it already has fires no listener.
        view!!.findViewById<CheckBox?>(R.id.fragment_login_ck_save_pass)
            .setOnCheckedChangeListener { compoundButton, isChecked ->
                isSavePass = isChecked
                view!!.findViewById<CheckBox?>(R.id.fragment_login_ck_save_pass_land)
                    .isChecked = isSavePass
            }
        view!!.findViewById<CheckBox?>(R.id.fragment_login_ck_save_pass_land)
            .setOnCheckedChangeListener { compoundButton, isChecked ->
                isSavePass = isChecked
                view!!.findViewById<CheckBox?>(R.id.fragment_login_ck_save_pass)
                    .isChecked = isSavePass
            }

        // Opening the policy needs no ticked box. It goes through the state machine, so it waits
        // for the configs that hold the URL.
        view!!.findViewById<TextView?>(R.id.fragment_login_tv_policy).setOnClickListener {
            if (!isLoadingData()) {
                nextState(STATE_POLICY)
            }
        }

        // Hides the progress bar if this layout includes one.
        val progressBar = view!!.findViewById<ProgressBar>(R.id.activity_sdk_ate_progressbar)
        if (progressBar != null) {
            progressBar.visibility = View.GONE
        }

        // tapping the social label repeatedly turns on debug logging
        view!!.findViewById<TextView>(R.id.fragment_login_tv_social).setOnClickListener {
            // Each tap adds 1 to the shared counter. Once the counter is above 6, every further
            // tap enables debug logging and writes the key hash, app key, Google key and Facebook
            // app ID to the log.
            Constants.setStepDebug(Constants.getStepDebug() + 1)
            if (Constants.getStepDebug() > 6) {
                AteGameSDK.setIsDebugEnabled(true)
                AteGameSDK.showLog("AteGameSDK Log:", "Turn on debug log")
                AteGameSDK.showLog("AteGameSDK Log:HASHKEY", Utilities.getHashKey(activity))
                AteGameSDK.showLog("AteGameSDK Log:Appkey", AteGameSDK.getAppKey())
                AteGameSDK.showLog("AteGameSDK Log:GoogleKey", AteGameSDK.getAppGoogleKey())
                AteGameSDK.showLog("AteGameSDK Log:FB", getString(R.string.facebook_app_id))

            }
        }

        // Toggles the password's visibility. Shown uses the plain text input type and the
        // transformation that only hides returns; hidden uses the text-password input type with
        // the password transformation. The eye icon follows the state.
        view!!.findViewById<ImageView?>(R.id.fragment_login_iv_eye).setOnClickListener {
            isShowPass = !isShowPass
            if (isShowPass) {
                view!!.findViewById<ImageView?>(R.id.fragment_login_iv_eye)
                    .setImageResource(R.drawable.pritelio_ic_show_pass)
                view!!.findViewById<EditText?>(R.id.fragment_login_ed_pass)
                    .transformationMethod = HideReturnsTransformationMethod.getInstance()
                view!!.findViewById<EditText?>(R.id.fragment_login_ed_pass)
                    .inputType = InputType.TYPE_CLASS_TEXT
            } else {
                view!!.findViewById<ImageView?>(R.id.fragment_login_iv_eye)
                    .setImageResource(R.drawable.pritelio_ic_hide_pass)
                view!!.findViewById<EditText?>(R.id.fragment_login_ed_pass).inputType =
                    InputType.TYPE_CLASS_TEXT + InputType.TYPE_TEXT_VARIATION_PASSWORD
                view!!.findViewById<EditText?>(R.id.fragment_login_ed_pass)
                    .transformationMethod = PasswordTransformationMethod.getInstance()
            }
        }

        // Tapping the empty input area, or the logo below, closes the keyboard.
        view!!.findViewById<LinearLayout?>(R.id.fragment_login_ll_input).setOnClickListener {
            Utilities.forceHideKeyboard(activity, null)
        }

        view!!.findViewById<ImageView?>(R.id.fragment_login_iv_logo).setOnClickListener {
            Utilities.forceHideKeyboard(activity, null)
        }
        view!!.findViewById<TextView?>(R.id.fragment_login_tv_forget_pass).paintFlags =
            view!!.findViewById<TextView?>(R.id.fragment_login_tv_forget_pass).paintFlags or Paint.UNDERLINE_TEXT_FLAG

        view!!.findViewById<TextView?>(R.id.fragment_login_tv_forget_pass_land).paintFlags =
            view!!.findViewById<TextView?>(R.id.fragment_login_tv_forget_pass_land).paintFlags or Paint.UNDERLINE_TEXT_FLAG

        // Validation decides whether the login runs, but the click event is tracked with the typed
        // username either way.
        view!!.findViewById<TextView?>(R.id.fragment_login_tv_login)
            .setOnClickListener {
                if (!isLoadingData()) {
                    if (validateLogin()) {
                        nextState(STATE_LOGIN)
                    }
                    val jExtra = JSONObject()
                    jExtra.put(
                        "username",
                        view!!.findViewById<EditText>(R.id.fragment_login_ed_account).text.toString()
                    )
                    Utilities.trackEventCount(
                        context,
                        getString(R.string.pritelio_event_click_login), jExtra
                    )
                }
            }

        view!!.findViewById<TextView>(R.id.fragment_login_tv_forget_pass).setOnClickListener {
            authListener?.onForgotPasswordClick()
        }

        view!!.findViewById<TextView>(R.id.fragment_login_tv_forget_pass_land)
            .setOnClickListener {
                authListener?.onForgotPasswordClick()
            }

        // The quick-play row and its label behave alike: the policy box is required, then
        // STATE_PLAY_NOW goes through the state machine.
        view!!.findViewById<LinearLayout>(R.id.fragment_login_ll_qp)
            .setOnClickListener {
                if (!view!!.findViewById<CheckBox>(R.id.fragment_login_ck_policy).isChecked) {
                    showToast(getString(R.string.pritelio_text_warning_policy_privacy))
                    return@setOnClickListener
                }
                if (!isLoadingData()) {
                    showLoading()
                    nextState(STATE_PLAY_NOW)
                    Utilities.trackEventCount(
                        context,
                        getString(R.string.pritelio_event_click_login_qp), null
                    )
                }
            }

        view!!.findViewById<TextView>(R.id.fragment_login_tv_quick_play)
            .setOnClickListener {
                if (!view!!.findViewById<CheckBox>(R.id.fragment_login_ck_policy).isChecked) {
                    showToast(getString(R.string.pritelio_text_warning_policy_privacy))
                    return@setOnClickListener
                }
                if (!isLoadingData()) {
                    showLoading()
                    nextState(STATE_PLAY_NOW)
                    Utilities.trackEventCount(
                        context,
                        getString(R.string.pritelio_event_click_login_qp), null
                    )
                }
            }

        view!!.findViewById<TextView>(R.id.fragment_login_tv_ate)
            .setOnClickListener {
                authListener?.onChangeLoginClick()
            }

        // The row and the label for each social login lead to the same handler.
        view!!.findViewById<LinearLayout?>(R.id.fragment_login_ll_fb)
            .setOnClickListener {
                onCLickLoginFacebook()
            }

        view!!.findViewById<TextView?>(R.id.fragment_login_tv_login_fb)
            .setOnClickListener {
                onCLickLoginFacebook()
            }

        view!!.findViewById<LinearLayout?>(R.id.fragment_login_ll_gg)
            .setOnClickListener {
                onCLickLoginGoogle()
            }

        view!!.findViewById<TextView?>(R.id.fragment_login_tv_login_google)
            .setOnClickListener {
                onCLickLoginGoogle()
            }

        view!!.findViewById<TextView>(R.id.fragment_login_tv_register).setOnClickListener {
            authListener?.onChangeRegisterClick()
        }

        // fill in the last used account and its saved password
        val user = AccountManager.getInstance().lastUserName
        if (!Utilities.isStringNullOrEmpty(user)) {
            view!!.findViewById<EditText>(R.id.fragment_login_ed_account)
                .setText(user)
            // The saved password is looked up for that user and filled in only when it is
            // non-empty.
            val password = AccountManager.getInstance().getPassword(user!!)
            if (!Utilities.isStringNullOrEmpty(password)) {
                view!!.findViewById<EditText>(R.id.fragment_login_ed_pass)
                    .setText(password)
            }
        }

        view!!.findViewById<EditText?>(R.id.fragment_login_ed_pass)
            .setOnEditorActionListener(object : TextView.OnEditorActionListener {
                override fun onEditorAction(textView: TextView?, actionId: Int, keyEvent: KeyEvent?): Boolean {
                    // On the keyboard's Go action it hides the keyboard, arms the focus redirect,
                    // then runs the same validate, login and track steps as the login button.
                    // Returning false leaves the default handling of the action in place.
                    if (actionId == EditorInfo.IME_ACTION_GO) {
                        Utilities.forceHideKeyboard(
                            activity,
                            view!!.findViewById<EditText?>(R.id.fragment_login_ed_pass)
                        )
                        proccessFocusGo()
                        if (!isLoadingData()) {
                            if (validateLogin()) {
                                nextState(STATE_LOGIN)
                            }
                            val jExtra = JSONObject()
                            jExtra.put(
                                "username",
                                view!!.findViewById<EditText>(R.id.fragment_login_ed_account).text.toString()
                            )
                            Utilities.trackEventCount(
                                context,
                                getString(R.string.pritelio_event_click_login), jExtra
                            )
                        }
                    }
                    return false
                }
            })

        view!!.findViewById<EditText?>(R.id.fragment_login_ed_pass).setOnTouchListener(
            object : View.OnTouchListener {
                // Any touch drops the focus listeners and sets haveAction, so the redirect armed
                // by proccessFocusGo() stops. Example: with 'secret' typed, the selection goes to
                // index 5, before the last character. Returning false lets the field's own touch
                // handling run afterwards.
                override fun onTouch(v: View, motionEvent: MotionEvent): Boolean {
                    clearFocusView()
                    haveAction = true
                    if (view!!.findViewById<EditText>(R.id.fragment_login_ed_pass).text.length > 0) {
                        view!!.findViewById<EditText>(R.id.fragment_login_ed_pass)
                            .setSelection(view!!.findViewById<EditText>(R.id.fragment_login_ed_pass).text.length - 1)
                    }
                    return false
                }
            })
        view!!.findViewById<EditText?>(R.id.fragment_login_ed_account).setOnTouchListener(
            object : View.OnTouchListener {
                // A touch on the account field also drops the focus listeners and sets haveAction,
                // without moving the selection.
                override fun onTouch(v: View, motionEvent: MotionEvent): Boolean {
                    clearFocusView()
                    haveAction = true
                    return false
                }
            })
        view!!.findViewById<TextView?>(R.id.register_now).setOnClickListener {
            authListener?.onChangeRegisterClick()
        }

        // Back and close both finish the host activity.
        view!!.findViewById<ImageView>(R.id.pritelio_button_back).setOnClickListener {
            activity?.finish()
        }

        view!!.findViewById<ImageView>(R.id.pritelio_button_close).setOnClickListener {
            activity?.finish()
        }

        updateViewLogin()
        changeViewOrientation()
    }

    /**
     * Removes the listener installed by proccessFocusGo() from the password field, along with any
     * on the account field.
     */
    private fun clearFocusView() {
        view!!.findViewById<EditText?>(R.id.fragment_login_ed_account)?.onFocusChangeListener = null
        view!!.findViewById<EditText?>(R.id.fragment_login_ed_pass)?.onFocusChangeListener = null
    }

    /**
     * Arms a rule: when the password field next gains focus without a touch and the account field
     * shows an error, focus moves back to the account field. The listener stays until a touch
     * calls clearFocusView().
     */
    private fun proccessFocusGo() {
        haveAction = false
        view!!.findViewById<EditText>(R.id.fragment_login_ed_pass).onFocusChangeListener =
            object : View.OnFocusChangeListener {
                override fun onFocusChange(v: View, focus: Boolean) {
                    if (focus && !haveAction) {
                        val error = view!!.findViewById<EditText>(R.id.fragment_login_ed_account).error
                        if (error != null && error.isNotEmpty()) {
                            view!!.findViewById<EditText>(R.id.fragment_login_ed_pass).clearFocus()
                            view!!.findViewById<EditText>(R.id.fragment_login_ed_account)
                                .requestFocus()
                        }
                    }
                }
            }
    }

    /**
     * Fetches the SDK config, signed with a hash of the device ID, current time and app secret. On
     * success it stores and saves the configs, refreshes the buttons and the activity's news
     * visibility, then runs the pending action through actionState(). On failure the pending
     * action is not run and the parent gets onLoginFail. Without a network it shows a toast and
     * sets COMPLETE.
     */
    private fun getConfig() {
        if (context == null) return
        if (NetworkUtils.isNetworkConnected(context!!)) {
            showLoading()
            val time = DateTimeUtils.getCurrentTimeString()
            val deviceId = DeviceUtils.getDeviceID(context!!)
            presenter.getConfig(
                deviceId,
                time,
                HashUtils.getHashCodeConfig(
                    deviceId,
                    time,
                    AteGameSDK.getAppSecretKey()
                )
            ) { configs, throwable ->
                hideLoading()
                // The state goes to INIT first and to COMPLETE only on success, so either way
                // nextState() accepts the next tap.
                currentState = STATE_INIT
                if (configs != null) {
                    currentState = STATE_COMPLETE
                    AccountManager.getInstance().setConfigs(configs)
                    AccountManager.getInstance().savePreviousConfig(configs)
                    updateViewLogin()
                    // The cast assumes the host activity is an AteGameActivity.
                    if (activity != null) {
                        (activity as AteGameActivity).updateVisibleNews()
                    }
                    actionState()
                } else {
                    hideLoading()
                    authListener?.onLoginFail(throwable?.message)
                }
            }
        } else {
            hideLoading()
            currentState = STATE_COMPLETE
            showToast(getString(R.string.pritelio_text_no_network))
        }
    }

    /**
     * Sends the Facebook user ID and access token with a hash of the token, user ID, time and
     * secret. It returns without any request when configs are missing.
     */
    private fun loginAteGameSDKFacebook(loginResult: LoginResult) {
        if (context != null) deviceID = DeviceUtils.getDeviceID(context!!)
        val configs = AccountManager.getInstance().getConfigs()
        if (configs == null) return
        if (NetworkUtils.isNetworkConnected(context!!)) {
            showLoading()
            val time = DateTimeUtils.getCurrentTimeString()
            presenter.getLoginFacebook(
                loginResult.accessToken.userId,
                loginResult.accessToken.token,
                deviceID,
                configs.getUser_FaceBookLogin(),
                time,
                HashUtils.getHashCodeLoginFB(
                    loginResult.accessToken.token,
                    loginResult.accessToken.userId,
                    time,
                    AteGameSDK.getAppSecretKey()
                )
            ) { user, throwable ->
                hideLoading()
                // The state is reset through actionState() before the user is routed.
                // needSyncAccount is chosen only when checkUserSynAccount(user) is true and the
                // stored Facebook status flag is already set. Otherwise the login succeeds and the
                // flag is saved as true.
                currentState = STATE_COMPLETE
                actionState()
                if (user != null) {
                    if (checkUserSynAccount(user) && AccountManager.getInstance()
                            .getStatusFacebook()
                    ) {
                        authListener?.needSyncAccount(user)
                    } else {
                        authListener?.onLoginSuccess(user)
                        AccountManager.getInstance().saveStatusFacebook(true)
                    }
                    loginEventSuccess(getString(R.string.pritelio_event_login_fb_success))
                } else {
                    authListener?.onLoginFail(throwable?.message)
                    loginEventFailed(getString(R.string.pritelio_event_login_fb_failed), throwable?.message)
                }
            }

        } else {
            hideLoading()
            currentState = STATE_COMPLETE
            showToast(getString(R.string.pritelio_text_no_network))
        }
    }


    /**
     * Same shape as the Facebook path, using the Google account ID and ID token. Kotlin's
     * toString() on a null ID or token yields the text "null" rather than throwing.
     */
    private fun getLoginSDKGoogle(account: GoogleSignInAccount) {
        val configs = AccountManager.getInstance().getConfigs()
        if (configs == null) return
        if (context != null) deviceID = DeviceUtils.getDeviceID(context!!)
        if (NetworkUtils.isNetworkConnected(context!!)) {
            showLoading()
            val time = DateTimeUtils.getCurrentTimeString()
            presenter.getLoginGoogle(
                account.id.toString(),
                account.idToken.toString(),
                deviceID,
                configs.getUser_GoogleLogin(),
                time,
                HashUtils.getHashCodeLoginGG(
                    account.idToken.toString(),
                    account.id.toString(),
                    time,
                    AteGameSDK.getAppSecretKey()
                )
            ) { user, throwable ->
                hideLoading()
                currentState = STATE_COMPLETE
                actionState()
                if (user != null) {
                    // sync account
                    if (checkUserSynAccount(user) && AccountManager.getInstance()
                            .getStatusGoogle()
                    ) {
                        authListener?.needSyncAccount(user)
                    } else {
                        authListener?.onLoginSuccess(user)
                        AccountManager.getInstance().saveStatusGoogle(true)
                    }
                    loginEventSuccess(getString(R.string.pritelio_event_login_gg_success))
                } else {
                    authListener?.onLoginFail(throwable?.message)
                    loginEventFailed(
                        getString(R.string.pritelio_event_login_gg_failed),
                        throwable?.message
                    )
                }
            }
        } else {
            hideLoading()
            currentState = STATE_COMPLETE
            showToast(getString(R.string.pritelio_text_no_network))
        }
    }

    /**
     * Device-only login, signed with the device ID, time and secret. Unlike the social paths, the
     * returned user is saved through AccountManager, and only while a context exists.
     */
    private fun getSDKQuickPlay() {
        if (context != null) deviceID = DeviceUtils.getDeviceID(context!!)
        val configs = AccountManager.getInstance().getConfigs()
        if (configs == null) return
        if (NetworkUtils.isNetworkConnected(context!!)) {
            showLoading()
            val time = DateTimeUtils.getCurrentTimeString()
            presenter.getLoginQuickDevice(
                deviceID,
                configs.getUser_RegisterDevice(),
                time,
                HashUtils.getHashCodeLoginQuickDevice(
                    deviceID,
                    time,
                    AteGameSDK.getAppSecretKey()
                )
            ) { user, throwable ->
                hideLoading()
                currentState = STATE_COMPLETE
                actionState()
                if (user != null) {
                    if (context != null) {
                        AccountManager.getInstance().saveUser(user)
                        // sync account
                        if (checkUserSynAccount(user) && AccountManager.getInstance()
                                .getStatusQuickPlay()
                        ) {
                            authListener?.needSyncAccount(user)
                        } else {
                            authListener?.onLoginSuccess(user)
                            AccountManager.getInstance().saveStatusQuickPlay(true)
                        }
                    }
                    loginEventSuccess(getString(R.string.pritelio_event_login_qp_success))
                } else {
                    authListener?.onLoginFail(throwable?.message)
                    loginEventFailed(
                        getString(R.string.pritelio_event_login_qp_failed),
                        throwable?.message
                    )
                }
            }
        } else {
            hideLoading()
            currentState = STATE_COMPLETE
            showToast(getString(R.string.pritelio_text_no_network))
        }
    }

    /**
     * Password login. The server gets the MD5 of the typed password, and the request hash covers
     * the account, that MD5, the time and the secret. The plain typed text is kept only to store
     * locally when the save box is ticked; otherwise null is passed for it.
     */
    private fun getAteGameSDKLogin() {
        val time = DateTimeUtils.getCurrentTimeString()
        val passInput = view!!.findViewById<EditText>(R.id.fragment_login_ed_pass).text.toString()
        val pass =
            HashUtils.md5(view!!.findViewById<EditText>(R.id.fragment_login_ed_pass).text.toString())
        val account = view!!.findViewById<EditText>(R.id.fragment_login_ed_account).text.toString()
        val deviceId = DeviceUtils.getDeviceID(context)
        val configs = AccountManager.getInstance().getConfigs()
        if (configs == null) return
        if (NetworkUtils.isNetworkConnected(context!!)) {
            showLoading()
            presenter.getLogin(
                deviceId,
                account,
                pass,
                configs.getUser_Login(),
                time,
                HashUtils.getHashCodeLogin(account, pass, time, AteGameSDK.getAppSecretKey())
            ) { user, throwable ->
                hideLoading()
                currentState = STATE_COMPLETE
                actionState()
                if (user != null) {
                    countLogin = 0
                    user.setSave(true)
                    if (isSavePass) AccountManager.getInstance().savePassword(account, passInput) else AccountManager.getInstance().savePassword(account, null)
                    authListener?.onLoginSuccess(user)
                    loginEventSuccess(getString(R.string.pritelio_event_login_success), hashMapOf("username" to view?.findViewById<EditText>(R.id.fragment_login_ed_account)?.text.toString()))
                } else {
                    // Example: failures 1 to 10 only show a toast and report. The 11th consecutive
                    // failure makes countLogin 11 and shows the captcha, and each further failure
                    // draws new digits.
                    countLogin++
                    showToast(throwable?.message)
                    authListener?.onLoginFail(throwable?.message)
                    loginEventFailed(
                        getString(R.string.pritelio_event_login_failed),
                        throwable?.message,
                        hashMapOf("username" to view?.findViewById<EditText>(R.id.fragment_login_ed_account)?.text.toString())
                    )
                    if (countLogin > 10) showCaptcha()
                }
            }
        } else {
            hideLoading()
            currentState = STATE_COMPLETE
            showToast(getString(R.string.pritelio_text_no_network))
        }
    }

    /**
     * Loads a user for the given access token and device ID. If the returned user carries no
     * token, the one passed in is kept; the user is then saved and reported as logged in.
     */
    private fun getUser(accessToken: String) {
        if (context == null) return
        if (NetworkUtils.isNetworkConnected(context!!)) {
            showLoading()
            presenter.getUser(accessToken, DeviceUtils.getDeviceID(context!!)) { user, throwable ->
                hideLoading()
                if (user != null) {
                    if (user.getAccessToken().isNullOrEmpty()) user.setAccessToken(accessToken)
                    AccountManager.getInstance().saveUser(user)
                    authListener?.onLoginSuccess(user)
                } else {
                    authListener?.onLoginFail(throwable?.message)
                }
            }
        } else {
            hideLoading()
            currentState = STATE_COMPLETE
            showToast(getString(R.string.pritelio_text_no_network))
        }
    }

    /**
     * Maps a digit from 0 to 9 to its drawable. Any other number leaves the image unchanged.
     */
    fun setImageCaptcha(img: ImageView, number: Int) {
        when (number) {
            0 -> img.setImageResource(R.drawable.pritelio_iv_num0)
            1 -> img.setImageResource(R.drawable.pritelio_iv_num1)
            2 -> img.setImageResource(R.drawable.pritelio_iv_num2)
            3 -> img.setImageResource(R.drawable.pritelio_iv_num3)
            4 -> img.setImageResource(R.drawable.pritelio_iv_num4)
            5 -> img.setImageResource(R.drawable.pritelio_iv_num5)
            6 -> img.setImageResource(R.drawable.pritelio_iv_num6)
            7 -> img.setImageResource(R.drawable.pritelio_iv_num7)
            8 -> img.setImageResource(R.drawable.pritelio_iv_num8)
            9 -> img.setImageResource(R.drawable.pritelio_iv_num9)
        }
    }

    /**
     * Draws new digits from a fresh clock-seeded Random each time; captchar1 is 0..8. Above 5,
     * captchar2 runs from 0 to captchar1 - 2, since nextInt's upper bound is exclusive; otherwise
     * it runs from captchar1 to 8. captchar3 is 2..7. Example: captchar1 = 7 gives captchar2 in
     * 0..5, and captchar1 = 3 gives 3..8.
     */
    fun showCaptcha() {
        captchar1 = Random(System.currentTimeMillis()).nextInt(9)
        if (captchar1 > 5) captchar2 = Random(System.currentTimeMillis()).nextInt(0, captchar1 - 1)
        else captchar2 = Random(System.currentTimeMillis()).nextInt(captchar1, 9)
        captchar3 = Random(System.currentTimeMillis()).nextInt(2, 8)
        view!!.findViewById<LinearLayout>(R.id.fragment_auth_llCaptchar)?.visibility = View.VISIBLE
        setImageCaptcha(view!!.findViewById<ImageView>(R.id.fragment_login_capt_iv1), captchar1)
        setImageCaptcha(view!!.findViewById<ImageView>(R.id.fragment_login_capt_iv2), captchar2)
        setImageCaptcha(view!!.findViewById<ImageView>(R.id.fragment_login_capt_iv3), captchar3)
    }

    /**
     * Passes whenever the captcha row is hidden. When the row is shown, the trimmed entry must
     * equal the three digits joined as text; for example, digits 7, 3 and 5 require '735'.
     */
    fun validateCaptcha(): Boolean {
        if (view!!.findViewById<LinearLayout>(R.id.fragment_auth_llCaptchar)?.visibility == View.VISIBLE) {
            val result = captchar1.toString() + captchar2 + captchar3
            val textEnter =
                view!!.findViewById<EditText>(R.id.fragment_login_ed_capt)?.text.toString().trim()
            if (textEnter == result) return true
            else return false
        }
        return true
    }

    /**
     * Checks the policy box, the password, the account and then the captcha, in that order. A
     * policy failure returns at once with no tracking. The password and account checks both run,
     * so both fields can show errors, and each failure overwrites the single 'error' entry, so the
     * tracked event carries the last one.
     */
    fun validateLogin(): Boolean {
        var isValidate = true
        if (!view!!.findViewById<CheckBox>(R.id.fragment_login_ck_policy).isChecked) {
            showToast(getString(R.string.pritelio_text_warning_policy_privacy))
            return false
        }
        val jdata = JSONObject()
        if (Utilities.showCheckTextEmpty(
                activity,
                view!!.findViewById<EditText>(R.id.fragment_login_ed_pass),
                getString(R.string.pritelio_text_warning_empty_pass)
            )
        ) {
            jdata.put("error", getString(R.string.pritelio_text_warning_empty_pass))
            view!!.findViewById<EditText>(R.id.fragment_login_ed_pass).requestFocus()
            isValidate = false
        } else {
            // check that the password length is valid
            val passDisplay =
                view!!.findViewById<EditText?>(R.id.fragment_login_ed_pass).text.toString()
            val errorPass =
                if (passDisplay.length < 6 || passDisplay.length > 32)
                    getString(R.string.pritelio_text_warning_invalid_pass)
                else
                    ""
            if (errorPass.isEmpty()) {
                isValidate = true
            } else {
                Utilities.setError(
                    view!!.findViewById<EditText>(R.id.fragment_login_ed_pass),
                    errorPass
                )
                view!!.findViewById<EditText>(R.id.fragment_login_ed_pass).requestFocus()
                jdata.put("error", errorPass)
                isValidate = false
            }
        }


        if (Utilities.showCheckTextEmpty(
                activity,
                view!!.findViewById<EditText>(R.id.fragment_login_ed_account),
                getString(R.string.pritelio_text_warning_empty_account)
            )
        ) {
            view!!.findViewById<EditText>(R.id.fragment_login_ed_pass).clearFocus()
            view!!.findViewById<EditText>(R.id.fragment_login_ed_account).requestFocus()
            jdata.put("error", getString(R.string.pritelio_text_warning_empty_account))
            isValidate = false
        } else {
            // check format
            val newName =
                view!!.findViewById<EditText?>(R.id.fragment_login_ed_account).text.toString()
            val errorName =
                if (newName.length < 6 || newName.length > 32)
                    getString(R.string.pritelio_text_warning_invalid_account1)
                else {
                    var er = ""
                    for (c in newName) {
                        if (c !in 'a'..'z' && c !in '0'..'9' && c != '.' && c != '@')
                            er = getString(R.string.pritelio_text_warning_invalid_account2)
                    }
                    if (Utilities.isEmailAddress(newName)) er = ""
                    er
                }
            if (errorName.isNotEmpty()) {
                Utilities.setError(
                    view!!.findViewById<EditText>(R.id.fragment_login_ed_account),
                    errorName
                )
                view!!.findViewById<EditText>(R.id.fragment_login_ed_pass).clearFocus()
                view!!.findViewById<EditText>(R.id.fragment_login_ed_account).requestFocus()
                jdata.put("error", errorName)
                isValidate = false
            }
        }

        // captcha
        if (isValidate) {
            // The captcha is checked only when the fields are valid. A wrong answer draws new
            // digits, so the user must read them again.
            if (!validateCaptcha()) {
                Utilities.setError(
                    view!!.findViewById<EditText>(R.id.fragment_login_ed_capt),
                    getString(R.string.pritelio_text_invalidate_captcha)
                )
                showCaptcha()
                isValidate = false
                jdata.put("error", getString(R.string.pritelio_text_invalidate_captcha))
            }
        }

        if (isValidate) Utilities.trackEventCount(
            context,
            getString(R.string.pritelio_event_login_validate_success),
            jdata
        )
        else Utilities.trackEventCount(
            context,
            getString(R.string.pritelio_event_login_validate_failed),
            jdata
        )

        return isValidate
    }

    /**
     * The Facebook callback manager gets the first look, and when it claims the result, the Google
     * check is skipped.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        //fb
        if (callbackManagerLoginFB.onActivityResult(requestCode, resultCode, data)) {
            return
        }

        // google
        if (requestCode == RC_SIGN_IN) {
            handleSignInResult(data)
        }
    }

    /**
     * getResult(ApiException::class.java) rethrows a failed sign-in as an ApiException. That path
     * resets the state and hides loading, while a success hands the account to
     * getLoginSDKGoogle().
     */
    private fun handleSignInResult(data: Intent?) {
        try {
            val account = GoogleSignIn.getSignedInAccountFromIntent(data).getResult(ApiException::class.java)
            if (account != null) getLoginSDKGoogle(account)
        } catch (e: ApiException) {
            showToast(getString(R.string.pritelio_text_login_google_failed))
            currentState = STATE_COMPLETE
            e.printStackTrace()
            hideLoading()
            Log.d(
                "AteGameSDK Log:",
                "signInResult:failed code=" + e.statusCode + ": " + e.message
            )
        }
    }

    companion object {
        fun newInstance(): FirstFragment {
            return FirstFragment()
        }
    }
}
