/*
 * Drives a registration screen that offers sign-up with a username and password, one-tap device
 * play, and Google or Facebook sign-in, each sent through RegisterPresenter with a signature built
 * from the current time and the app secret key. Each sign-up or sign-in button first checks the
 * policy box and the loading flag, then calls nextState. nextState fetches the server config
 * through getConfig when AccountManager has none, and otherwise runs actionState to start the
 * chosen flow. The callbacks of these four flows set currentState to STATE_COMPLETE, call
 * actionState again to hide the loading view, and report the result to the parent's AuthListener.
 * The stored config also decides which buttons and extra profile fields appear and which fields
 * validateRegister requires.
 */
package com.pritelio.ate.function.authen.register

import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Paint
import android.graphics.Rect
import android.text.InputType
import android.text.method.HideReturnsTransformationMethod
import android.text.method.PasswordTransformationMethod
import android.util.Log
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.LinearLayout
import android.widget.RelativeLayout

import com.pritelio.ate.AccountManager
import com.pritelio.ate.AteGameActivity
import com.pritelio.ate.AteGameSDK
import com.pritelio.ate.R
import com.pritelio.ate.base.BaseFragment
import com.pritelio.ate.base.WebviewDialog
import com.pritelio.ate.constants.Constants
import com.pritelio.ate.customviews.EditViewClickDrawable
import com.pritelio.ate.function.authen.AuthFragment
import com.pritelio.ate.function.authen.login.AuthListener
import com.pritelio.ate.utilities.DateTimeUtils
import com.pritelio.ate.utilities.DeviceUtils
import com.pritelio.ate.utilities.HashUtils
import com.pritelio.ate.utils.getDisplayName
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
import com.google.android.gms.tasks.Task

import kotlinx.android.synthetic.main.pritelio_fragment_register.*

import org.json.JSONObject

/**
 * Created through newInstance; it gets its AuthListener from a parent AuthFragment in onAttach and
 * its layout from getLayoutId.
 */
class RegisterFragment : BaseFragment<RegisterPresenter>() {

    /**
     * Shared by both confirm-password fields, so tapping either eye icon flips the flag and
     * updateConfirmPass applies it to both rows.
     */
    var isShowPassConfirmPass: Boolean = false
    /**
     * Created in init and consulted first in onActivityResult, so init must have run before any
     * activity result arrives.
     */
    private lateinit var callbackManagerLoginFB: CallbackManager

    /**
     * Request code that marks the Google sign-in intent's result when it comes back in
     * onActivityResult.
     */
    private val RC_SIGN_IN = 1212

    private lateinit var gso: GoogleSignInOptions
    private lateinit var mGoogleSignInClient: GoogleSignInClient

    /**
     * Visibility toggle for the main password field only; false means the text is masked.
     */
    var isShowPass: Boolean = false


    /**
     * Set in onAttach only when the parent fragment is an AuthFragment and stays null otherwise;
     * every use is null-guarded, so results then reach no one.
     */
    private var authListener: AuthListener? = null

    /**
     * Flow states: INIT is 0, COMPLETE is -1, and the rest count up from CONFIG at 1 through
     * REGISTER 2, LOGIN_GG 3, LOGIN_FB 4 and PLAY_NOW 5 to POLICY at 6. nextState accepts a
     * request only while currentState is INIT or COMPLETE, so only one flow runs at a time.
     */
    val STATE_INIT = 0
    val STATE_COMPLETE = -1
    val STATE_CONFIG = STATE_INIT + 1
    val STATE_REGISTER = STATE_CONFIG + 1
    val STATE_LOGIN_GG = STATE_REGISTER + 1
    val STATE_LOGIN_FB = STATE_LOGIN_GG + 1
    val STATE_PLAY_NOW = STATE_LOGIN_FB + 1
    val STATE_POLICY = STATE_PLAY_NOW + 1

    /**
     * Measured heights, zero until the onInitialized callbacks in onStart store them;
     * changeViewOrientation leaves the layout alone while either is still zero.
     */
    var heightInput = 0
    var heightScroll = 0
    /**
     * Pending flow chosen by nextState and run by actionState, which resets it to STATE_INIT after
     * dispatching.
     */
    var nextState = STATE_INIT
    var currentState = STATE_INIT
    /**
     * True after the user touches a field or presses Next; the focus listeners installed by
     * proccessFocusGo redirect focus only while it is false.
     */
    var haveAction = false


    override fun getLayoutId(): Int {
        return R.layout.pritelio_fragment_register
    }

    override fun providePresenter(): RegisterPresenter {
        return RegisterPresenter()
    }

    /**
     * Uses the SDK's application context when the fragment is detached, and an empty title when
     * that context is null too.
     */
    override fun getTitleFragment(): String {
        return if (context != null) {
            getString(R.string.pritelio_text_title_register)
        } else if (AteGameSDK.getApplicationContext() == null) {
            ""
        } else {
            AteGameSDK.getApplicationContext()!!.getString(R.string.pritelio_text_title_register)
        }
    }

    /**
     * Picks the sizing of the centre block and the scroll view. Example: heightScroll 800 and
     * heightInput 700 gives 780 > 700, so both wrap their content; heightScroll 700 and
     * heightInput 690 gives 680, which is not greater, so both fill their parent. The 20 is a
     * margin the first height must clear before wrapping is chosen.
     */
    private fun changeViewOrientation() {
        updateLogo()
        // Both heights must be measured, so the first measurement callback from onStart normally
        // passes through without change and the second applies the sizing.
        if (fragment_register_ll_input != null && fragment_register_main_scrollview != null && heightScroll != 0 && heightInput != 0) {
            if (heightScroll - 20 > heightInput) {
                val params =
                    fragment_register_ll_center.layoutParams as LinearLayout.LayoutParams
                params.height = RelativeLayout.LayoutParams.WRAP_CONTENT
                fragment_register_ll_center.layoutParams = params

                val scrollParams =
                    fragment_register_main_scrollview.layoutParams as LinearLayout.LayoutParams
                scrollParams.height = RelativeLayout.LayoutParams.WRAP_CONTENT
                fragment_register_main_scrollview.layoutParams = scrollParams
            } else {
                val params =
                    fragment_register_ll_center.layoutParams as LinearLayout.LayoutParams
                params.height = RelativeLayout.LayoutParams.MATCH_PARENT
                fragment_register_ll_center.layoutParams = params

                val scrollParams =
                    fragment_register_main_scrollview.layoutParams as LinearLayout.LayoutParams
                scrollParams.height = RelativeLayout.LayoutParams.MATCH_PARENT
                fragment_register_main_scrollview.layoutParams = scrollParams
            }
        }
    }

    /**
     * Each start registers the measurement callbacks again; each one stores its height and
     * reapplies the sizing.
     */
    override fun onStart() {
        super.onStart()
        updateLogo()
        if (fragment_register_ll_input != null) {
            fragment_register_ll_input.onInitialized {
                heightScroll = fragment_register_ll_input.height
                changeViewOrientation()
            }
        }

        if (fragment_register_ll_main_input != null) {
            fragment_register_ll_main_input.onInitialized {
                heightInput = fragment_register_ll_main_input.height
                changeViewOrientation()
            }
        }
    }

    /**
     * Whatever the orientation, hides the three logo areas and the spacing view and leaves the
     * portrait confirm-password row as the visible one. Validation and the focus code pick their
     * confirm field from this visibility.
     */
    private fun updateLogo() {
        //Logo
        if (fragment_register_ll_logo != null && fragment_register_ll_logo_left != null && fragment_register_ll_logo_right != null) {
            val orientation = this.resources.configuration.orientation
            fragment_register_ll_logo_left.visibility = View.GONE
            fragment_register_ll_logo_right.visibility = View.GONE
            fragment_register_ll_logo.visibility = View.GONE
            fragment_register_view_pass_spacing.visibility = View.GONE
            fragment_register_portrait_el_confirmPassword.visibility = View.VISIBLE
            fragment_register_el_confirmPassword.visibility = View.GONE
        }
    }

    /**
     * Reapplies the logo and sizing logic on rotation; the heights are not measured again here, so
     * the wrap-or-fill choice uses the values last stored in onStart.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        val orientation = this.resources.configuration.orientation
        updateLogo()
        changeViewOrientation()
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            Log.v("TAG", "Landscape !!!")
        } else {
            Log.v("TAG", "Portrait !!!")
        }
    }

    /**
     * Order matters: the Google client needs the options built first and an attached activity, and
     * the Facebook callback manager must exist before initFacebook registers against it. initView
     * runs last and wires the listeners.
     */
    override fun init() {
        // Asks Google for an ID token for the app's configured key plus the email address;
        // loginAteGameSDKGoogle later sends that token to the server.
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
     * Facebook results reach this callback only after onActivityResult forwards them to
     * callbackManagerLoginFB.
     */
    private fun initFacebook() {
        // Callback registration
        LoginManager.getInstance().registerCallback(
            callbackManagerLoginFB,
            object : FacebookCallback<LoginResult> {
                // Loading stays visible here; it is hidden when the server login's callback calls
                // actionState.
                override fun onSuccess(loginResult: LoginResult) {
                    loginAteGameSDKFacebook(loginResult)
                }

                // Cancel and error set COMPLETE so that the next button press passes the guard in
                // nextState.
                override fun onCancel() {
                    currentState = STATE_COMPLETE
                    hideLoading()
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
     * Ignores the request while another flow is running. With config present the flow starts at
     * once; otherwise getConfig fetches it and its success callback calls actionState to run the
     * pending state. Example: tapping Quick Play with no config stores 5 in nextState, and the
     * config reply then runs getSDKQuickPlay.
     */
    private fun nextState(state: Int) {
        if (currentState != STATE_INIT && currentState != STATE_COMPLETE) {
            return
        }
        nextState = state
        if (AccountManager.getInstance().getConfigs() != null) {
            actionState()
        } else {
            getConfig()
        }

    }

    /**
     * Records nextState as currentState and dispatches it. When a flow's callback sets COMPLETE
     * and calls this again, nextState is already STATE_INIT, so the else branch only hides the
     * loading view and currentState ends as STATE_INIT.
     */
    private fun actionState() {
        currentState = nextState
        when (nextState) {
            STATE_CONFIG -> {
                getConfig()
            }

            STATE_PLAY_NOW -> {
                getSDKQuickPlay()
            }

            STATE_REGISTER -> {
                registerAteGameSDKAccount()
            }

            // The Facebook result comes back later through onActivityResult and the registered
            // callback, not as a return value here.
            STATE_LOGIN_FB -> {
                LoginManager.getInstance().logInWithReadPermissions(
                    this,
                    Constants.PERMISSION_FACEBOOK
                );
            }

            // Signs the client out before launching the sign-in intent; the result arrives in
            // onActivityResult under RC_SIGN_IN.
            STATE_LOGIN_GG -> {
                mGoogleSignInClient.signOut()
                val signInIntent = mGoogleSignInClient.signInIntent
                startActivityForResult(signInIntent, RC_SIGN_IN)
            }

            // No request is sent, so once a context is attached the state returns straight to
            // COMPLETE; the dialog opens only for a non-empty policy URL from the config, which
            // nextState or getConfig has loaded before this runs.
            STATE_POLICY -> {
                if (context != null) {
                    if (AccountManager.getInstance().getConfigs()!!.getUrlPolicy() != null)
                        if (AccountManager.getInstance().getConfigs()!!
                                .getUrlPolicy()!!.isNotEmpty()
                        ) {
                            WebviewDialog(
                                requireContext(),
                                AccountManager.getInstance().getConfigs()!!.getUrlPolicy()
                            ).show()
                        }
                    currentState = STATE_COMPLETE
                }
            }

            else -> {
                hideLoading()
            }
        }
        // Reset so that a later callback calling actionState does not start the same flow again.
        nextState = STATE_INIT
    }

    /**
     * Applies isShowPassConfirmPass to both the landscape and the portrait confirm field, so the
     * two agree whichever eye icon was tapped.
     */
    private fun updateConfirmPass() {
        if (isShowPassConfirmPass) {
            fragment_register_iv_eye_confirm.setImageResource(R.drawable.pritelio_ic_show_pass)
            fragment_register_ed_Confirmpass.transformationMethod =
                HideReturnsTransformationMethod.getInstance()
            fragment_register_ed_Confirmpass.inputType = InputType.TYPE_CLASS_TEXT

            fragment_register_portrait_iv_eye_confirm.setImageResource(R.drawable.pritelio_ic_show_pass)
            fragment_register_portrait_ed_Confirmpass.transformationMethod =
                HideReturnsTransformationMethod.getInstance()
            fragment_register_portrait_ed_Confirmpass.inputType = InputType.TYPE_CLASS_TEXT
        } else {
            fragment_register_iv_eye_confirm.setImageResource(R.drawable.pritelio_ic_hide_pass)
            fragment_register_ed_Confirmpass.inputType =
                InputType.TYPE_TEXT_VARIATION_PASSWORD or InputType.TYPE_CLASS_TEXT
            fragment_register_ed_Confirmpass.transformationMethod =
                PasswordTransformationMethod.getInstance()

            fragment_register_portrait_iv_eye_confirm.setImageResource(R.drawable.pritelio_ic_hide_pass)
            fragment_register_portrait_ed_Confirmpass.inputType =
                InputType.TYPE_TEXT_VARIATION_PASSWORD or InputType.TYPE_CLASS_TEXT
            fragment_register_portrait_ed_Confirmpass.transformationMethod =
                PasswordTransformationMethod.getInstance()
        }
    }

    /**
     * Wires the screen's click, touch and editor-action listeners, then applies the config-driven
     * visibility through updateViewRegister.
     */
    private fun initView() {
        val orientation = this.resources.configuration.orientation
        // Showing switches the field to plain text input without masking; hiding restores the
        // password variation and the masking transformation.
        fragment_register_iv_eye.setOnClickListener {
            isShowPass = !isShowPass
            if (isShowPass) {
                fragment_register_iv_eye.setImageResource(R.drawable.pritelio_ic_show_pass)
                fragment_register_ed_pass.transformationMethod = HideReturnsTransformationMethod.getInstance()
                fragment_register_ed_pass.inputType = InputType.TYPE_CLASS_TEXT
            } else {
                fragment_register_iv_eye.setImageResource(R.drawable.pritelio_ic_hide_pass)
                fragment_register_ed_pass.inputType = InputType.TYPE_TEXT_VARIATION_PASSWORD or InputType.TYPE_CLASS_TEXT
                fragment_register_ed_pass.transformationMethod = PasswordTransformationMethod.getInstance()
            }
        }

        fragment_register_iv_eye_confirm.setOnClickListener {
            isShowPassConfirmPass = !isShowPassConfirmPass
            updateConfirmPass()
        }

        fragment_register_portrait_iv_eye_confirm.setOnClickListener {
            isShowPassConfirmPass = !isShowPassConfirmPass
            updateConfirmPass()
        }

        // Taps on the input background or on the logo close the soft keyboard.
        fragment_register_ll_input.setOnClickListener {
            Utilities.forceHideKeyboard(activity, null)
        }

        fragment_register_iv_logo.setOnClickListener {
            Utilities.forceHideKeyboard(activity, null)
        }

        // Quick Play needs the policy box ticked; the loading guard stops a second tap from
        // starting a parallel request.
        fragment_register_tv_quick_play.setOnClickListener {
            if (!fragment_register_ck_policy.isChecked) {
                showToast(getString(R.string.pritelio_text_warning_policy_privacy))
                return@setOnClickListener
            }
            if (!isLoadingData()) {
                showLoading()
                nextState(STATE_PLAY_NOW)
                Utilities.trackEventCount(
                    context,
                    getString(R.string.pritelio_event_click_login_qp),
                    null
                )
            }
        }

        fragment_register_tv_register.setOnClickListener {
            processRegisterAccount()
        }

        // The icon, the row and the label for each provider share one handler, so any of the three
        // starts the same flow.
        fragment_register_iv_fb.setOnClickListener {
            onLoginFacebook()
        }

        fragment_register_ll_login_fb.setOnClickListener {
            onLoginFacebook()
        }

        fragment_register_tv_login_fb.setOnClickListener {
            onLoginFacebook()
        }

        fragment_register_iv_gg.setOnClickListener {
            onLoginGoogle()
        }




        fragment_register_ll_login_google.setOnClickListener {
            onLoginGoogle()
        }

        fragment_register_tv_login_google.setOnClickListener {
            onLoginGoogle()
        }

        // Switching to the login screen is left to the parent through the listener.
        fragment_register_tv_login.setOnClickListener {
            if (authListener != null) {
                authListener!!.onChangeLoginClick()
            }
        }

        // ORs in the underline flag so existing paint flags are kept. The policy link needs only
        // an idle screen, not the policy box.
        fragment_register_tv_policy.paintFlags = fragment_register_tv_policy.paintFlags or Paint.UNDERLINE_TEXT_FLAG
        fragment_register_tv_policy.setOnClickListener {
            if (!isLoadingData()) {
                nextState(STATE_POLICY)
            }
        }


        // Go on the address keyboard submits the form through the editor-action listener below;
        // the text wraps over at most three lines instead of scrolling sideways.
        fragment_register_ed_address.imeOptions = EditorInfo.IME_ACTION_GO

        fragment_register_ed_address.setMaxLines(3)
        fragment_register_ed_address.setHorizontallyScrolling(false)

        // Tapping the field's drawable opens a date picker given the field's current text and
        // writes the picked date back; while the field shows an error, no picker opens.
        fragment_register_ed_date_id.setPaddingActionDrawable(Rect(10, 10, 10, 10))
        fragment_register_ed_date_id.setDrawableClickListener(object :
            EditViewClickDrawable.DrawableClickListener {
            override fun onClick(target: EditViewClickDrawable.DrawableClickListener.DrawablePosition) {
                val dateSelectedListener = object : Utilities.DateSelectedListener {
                    override fun onDateSelected(date: String?) {
                        fragment_register_ed_date_id.setText(date)
                    }
                }
                if (fragment_register_ed_date_id.error == null || fragment_register_ed_date_id.error.length == 0) {
                    Utilities.showDate(
                        activity,
                        fragment_register_ed_date_id.text.toString(),
                        dateSelectedListener
                    )
                }

            }
        })

        // Same picker flow for the date of birth, with one extra argument passed to
        // Utilities.showDate.
        fragment_register_ed_dob.setPaddingActionDrawable(Rect(10, 10, 10, 10))
        fragment_register_ed_dob.setDrawableClickListener(object :
            EditViewClickDrawable.DrawableClickListener {
            override fun onClick(target: EditViewClickDrawable.DrawableClickListener.DrawablePosition) {
                val dateSelectedListener = object : Utilities.DateSelectedListener {
                    override fun onDateSelected(date: String?) {
                        fragment_register_ed_dob.setText(date)
                    }
                }
                if (fragment_register_ed_dob.error == null || fragment_register_ed_dob.error.length == 0) {
                    Utilities.showDate(
                        activity,
                        fragment_register_ed_dob.text.toString(),
                        dateSelectedListener,
                        18
                    )
                }

            }
        })

        // Starts the arrow icon in step with the info block's current visibility; later clicks
        // toggle both through showHideInfo.
        if (fragment_register_ll_info_user.visibility == View.VISIBLE) {
            fragment_register_tv_info_user.setCompoundDrawablesWithIntrinsicBounds(
                Utilities.getDrawable(context, R.drawable.pritelio_ic_arrow_expand),
                null,
                null,
                null
            );
        } else {
            fragment_register_tv_info_user.setCompoundDrawablesWithIntrinsicBounds(
                Utilities.getDrawable(context, R.drawable.pritelio_ic_arrow_collapse),
                null,
                null,
                null
            );
        }

        fragment_register_tv_info_user.setOnClickListener {
            if (fragment_register_ll_info_user.visibility == View.VISIBLE) {
                showHideInfo(false)
            } else {
                showHideInfo(true)
            }
        }

        // Touching a field removes the redirecting focus listeners and sets haveAction, so focus
        // stays where the user put it; returning false lets the touch reach the field as usual.
        // For text of length 6 the cursor moves to index 5, just before the last character.
        fragment_register_ed_pass.setOnTouchListener { _, _ ->
            clearFocusView()
            haveAction = true

            if (fragment_register_ed_pass.text.length > 0) {
                fragment_register_ed_pass.setSelection(fragment_register_ed_pass.text.length - 1);
            }
            false
        }

        fragment_register_ed_account.setOnTouchListener { _, _ ->
            clearFocusView()
            haveAction = true
            false
        }

        fragment_register_ed_Confirmpass.setOnTouchListener { _, _ ->
            clearFocusView()
            haveAction = true
            if (fragment_register_ed_Confirmpass.text.length > 0) {
                fragment_register_ed_Confirmpass.setSelection(fragment_register_ed_Confirmpass.text.length - 1);
            }
            false
        }

        fragment_register_portrait_ed_Confirmpass.setOnTouchListener { _, _ ->
            clearFocusView()
            haveAction = true
            if (fragment_register_portrait_ed_Confirmpass.text.length > 0) {
                fragment_register_portrait_ed_Confirmpass.setSelection(fragment_register_portrait_ed_Confirmpass.text.length - 1);
            }
            false
        }

        // Go on the confirm field hides the keyboard, installs the focus redirects, then submits;
        // returning false leaves the action unconsumed.
        fragment_register_ed_Confirmpass.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_GO) {
                Utilities.forceHideKeyboard(activity, fragment_register_ed_Confirmpass)
                proccessFocusGo()
                processRegisterAccount()
            }

            false
        }

        fragment_register_ed_address.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_GO) {
                haveAction = false
                Utilities.forceHideKeyboard(activity, fragment_register_ed_address)
                proccessFocusGo()
                processRegisterAccount()
            }

            false
        }

        fragment_register_portrait_ed_Confirmpass.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_GO) {
                haveAction = false
                Utilities.forceHideKeyboard(activity, fragment_register_portrait_ed_Confirmpass)
                proccessFocusGo()
                processRegisterAccount()
            }
            false
        }

        // Next on the password field sends focus to whichever confirm-password row is visible;
        // after updateLogo that is normally the portrait row.
        fragment_register_ed_pass.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_NEXT) {
                haveAction = true
                clearFocusView()
                if (fragment_register_el_confirmPassword.visibility == View.VISIBLE) {
                    fragment_register_ed_Confirmpass.isFocusableInTouchMode =true
                    fragment_register_ed_pass.clearFocus()
                    fragment_register_ed_Confirmpass.requestFocus()
                    fragment_register_ed_Confirmpass.isFocusable = true
                    fragment_register_ed_Confirmpass.isFocusableInTouchMode =true
                    fragment_register_ed_Confirmpass.requestFocus()
                } else if (fragment_register_portrait_el_confirmPassword.visibility == View.VISIBLE) {
                    fragment_register_portrait_ed_Confirmpass.isFocusableInTouchMode =true
                    fragment_register_ed_pass.clearFocus()
                    fragment_register_portrait_ed_Confirmpass.requestFocus()
                    fragment_register_portrait_ed_Confirmpass.isFocusable = true
                    fragment_register_portrait_ed_Confirmpass.isFocusableInTouchMode =true
                    fragment_register_portrait_ed_Confirmpass.requestFocus()
                    fragment_register_portrait_ed_Confirmpass.requestFocus()
                }
            }
            false
        }

        // Next on the account field moves focus on to the password field.
        fragment_register_ed_account.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_NEXT) {
                haveAction = true
                clearFocusView()
                fragment_register_ed_account.clearFocus()
                fragment_register_ed_pass.requestFocus()
            }
            false
        }

        // Back asks the parent to return to its first screen; close finishes the hosting activity.
        pritelio_register_back.setOnClickListener {
            if (authListener != null) {
                authListener!!.onChangeFirstClick()
            }
        }

        pritelio_register_close.setOnClickListener {
            if (activity != null) {
                activity!!.finish()
            }
        }

        updateViewRegister()

    }

    /**
     * Removes focus listeners from the account and landscape confirm fields, ending the automatic
     * redirection there until the next Go.
     */
    private fun clearFocusView() {
        fragment_register_ed_account.onFocusChangeListener = null
        fragment_register_ed_account.onFocusChangeListener = null
        fragment_register_ed_Confirmpass.onFocusChangeListener = null
        fragment_register_ed_account.onFocusChangeListener = null
    }

    /**
     * Registration needs the policy box and an idle screen. The click event is tracked whether or
     * not validateRegister passes, but only a passing form reaches nextState.
     */
    private fun processRegisterAccount() {
        if (!fragment_register_ck_policy.isChecked) {
            showToast(getString(R.string.pritelio_text_warning_policy_privacy))
            return
        }
        if (!isLoadingData()) {
            if (validateRegister()) {
                nextState(STATE_REGISTER)
            }
            Utilities.trackEventCount(
                context,
                getString(R.string.pritelio_event_click_register),
                null
            )
        }
    }

    /**
     * While haveAction is false, the listeners installed here move focus away from a field the
     * user did not pick and onto a field with an error, checking the account field first, then the
     * password. Example: if the account field has an error and validation then focuses the
     * password field, that listener clears the focus and focuses the account field.
     */
    private fun proccessFocusGo() {
        haveAction = false
        fragment_register_ed_pass.onFocusChangeListener =
            View.OnFocusChangeListener { v, hasFocus ->
                if (hasFocus && !haveAction) {
                    if (fragment_register_ed_account.error != null && fragment_register_ed_account.error.length != 0) {
                        fragment_register_ed_pass.clearFocus()
                        fragment_register_ed_account.requestFocus()
                    } else {
                        if (fragment_register_el_confirmPassword.visibility == View.VISIBLE) {
                            if (fragment_register_ed_Confirmpass.error != null && fragment_register_ed_Confirmpass.error.length != 0) {
                                if (fragment_register_ed_pass.error == null || fragment_register_ed_pass.error.length == 0) {
                                    fragment_register_ed_pass.clearFocus()
                                    fragment_register_ed_Confirmpass.requestFocus()
                                }
                            }
                        }

                        if (fragment_register_portrait_el_confirmPassword.visibility == View.VISIBLE) {
                            if (fragment_register_portrait_ed_Confirmpass.error != null && fragment_register_portrait_ed_Confirmpass.error.length != 0) {
                                if (fragment_register_ed_pass.error == null || fragment_register_ed_pass.error.length == 0) {
                                    fragment_register_ed_pass.clearFocus()
                                    fragment_register_portrait_ed_Confirmpass.requestFocus()
                                }
                            }
                        }
                    }
                }
            }

        // Listeners are installed only on the confirm rows that are visible at this moment.
        if (fragment_register_el_confirmPassword.visibility == View.VISIBLE) {
            fragment_register_ed_Confirmpass.onFocusChangeListener =
                View.OnFocusChangeListener { v, hasFocus ->
                    if (hasFocus && !haveAction) {
                        if (fragment_register_ed_account.error != null && fragment_register_ed_account.error.length != 0) {
                            fragment_register_ed_Confirmpass.clearFocus()
                            fragment_register_ed_account.requestFocus()
                        } else {
                            if (fragment_register_ed_pass.error != null && fragment_register_ed_pass.error.length != 0) {
                                fragment_register_ed_Confirmpass.clearFocus()
                                fragment_register_ed_pass.requestFocus()
                            }
                        }
                    }
                }
        }

        if (fragment_register_portrait_el_confirmPassword.visibility == View.VISIBLE) {
            fragment_register_portrait_ed_Confirmpass.onFocusChangeListener =
                View.OnFocusChangeListener { v, hasFocus ->
                    if (hasFocus && !haveAction) {
                        if (fragment_register_ed_account.error != null && fragment_register_ed_account.error.length != 0) {
                            fragment_register_portrait_ed_Confirmpass.clearFocus()
                            fragment_register_ed_account.requestFocus()
                        } else {
                            if (fragment_register_ed_pass.error != null && fragment_register_ed_pass.error.length != 0) {
                                fragment_register_portrait_ed_Confirmpass.clearFocus()
                                fragment_register_ed_pass.requestFocus()
                            }
                        }
                    }
                }
        }
    }

    /**
     * Calls showLoading before nextState so the loading flag blocks repeat taps while the Google
     * sign-in screen is up.
     */
    private fun onLoginGoogle() {
        if (!fragment_register_ck_policy.isChecked) {
            showToast(getString(R.string.pritelio_text_warning_policy_privacy))
            return
        }
        if (!isLoadingData()) {
            showLoading()
            nextState(STATE_LOGIN_GG)
            Utilities.trackEventCount(
                context,
                getString(R.string.pritelio_event_click_register_gg),
                null
            )
        }
    }

    /**
     * Logs out of the Facebook login manager before starting a new login, then follows the same
     * policy, loading and tracking steps as Google.
     */
    private fun onLoginFacebook() {
        if (!fragment_register_ck_policy.isChecked) {
            showToast(getString(R.string.pritelio_text_warning_policy_privacy))
            return
        }
        if (!isLoadingData()) {
            LoginManager.getInstance().logOut()
            showLoading()
            nextState(STATE_LOGIN_FB)
            Utilities.trackEventCount(
                context,
                getString(R.string.pritelio_event_click_register_fb),
                null
            )
        }
    }

    /**
     * Keeps the arrow icon matched to the info block: the collapse icon when the block is hidden,
     * the expand icon when it is shown.
     */
    private fun showHideInfo(isShow: Boolean) {
        if (!isShow) {
            fragment_register_ll_info_user.visibility = View.GONE
            fragment_register_tv_info_user.setCompoundDrawablesWithIntrinsicBounds(
                Utilities.getDrawable(context, R.drawable.pritelio_ic_arrow_collapse),
                null,
                null,
                null
            )
        } else {
            fragment_register_ll_info_user.visibility = View.VISIBLE
            fragment_register_tv_info_user.setCompoundDrawablesWithIntrinsicBounds(
                Utilities.getDrawable(context, R.drawable.pritelio_ic_arrow_expand),
                null,
                null,
                null
            )
        }
    }

    /**
     * Maps the checked radio button to the code the server receives: male "1", female "2", other
     * "3", and an empty string when none is checked.
     */
    private fun getGender(): String {
        return if (fragment_register_rdo_male.isChecked) "1" else if (fragment_register_rdo_female.isChecked) "2" else if (fragment_register_rdo_other.isChecked) "3" else ""
    }

    /**
     * Sends the device ID with a signature computed from that ID, the current time and the app
     * secret key. Without a context or a config nothing is sent; without a network it resets the
     * state and shows a toast.
     */
    private fun getSDKQuickPlay() {
        if (context != null) {
            val deviceId = DeviceUtils.getDeviceID(context!!)
            val config = AccountManager.getInstance().getConfigs()
            if (config != null) {

                if (NetworkUtils.isNetworkConnected(requireContext())) {
                    showLoading()
                    val time = DateTimeUtils.getCurrentTimeString()

                    presenter.getLoginQuickDevice(
                        deviceId,
                        config.getUser_RegisterDevice(),
                        time,
                        HashUtils.getHashCodeLoginQuickDevice(
                            deviceId,
                            time,
                            AteGameSDK.getAppSecretKey()
                        )
                    ) { user, e ->
                        hideLoading()
                        // Setting COMPLETE and then calling actionState hides the loading view and
                        // leaves currentState at STATE_INIT before the result is handled.
                        currentState = STATE_COMPLETE
                        actionState()
                        if (user != null) {
                            if (context != null) {
                                AccountManager.getInstance().saveUser(user)
                                // On a device's first quick play the stored flag is false, so the
                                // user is logged in and the flag is set to true. Later quick plays
                                // ask the parent to sync the account whenever checkUserSynAccount
                                // accepts the user.
                                if (checkUserSynAccount(user) && AccountManager.getInstance().getStatusQuickPlay()) {
                                    authListener?.needSyncAccount(user)
                                } else {
                                    authListener?.onLoginSuccess(user)
                                    AccountManager.getInstance().saveStatusQuickPlay(true)
                                }
                            }
                            // The success event is tracked even when the fragment has been
                            // detached and no listener call was made.
                            loginEventSuccess(getString(R.string.pritelio_event_login_qp_success))
                        } else {
                            authListener?.onLoginFail(e?.message)
                            loginEventFailed(getString(R.string.pritelio_event_login_qp_failed), e?.message)
                        }
                    }

                } else {
                    hideLoading()
                    currentState = STATE_COMPLETE
                    showToast(getString(R.string.pritelio_text_no_network))
                }
            }
        }
    }

    //register
    private fun registerAteGameSDKAccount() {
        // Reads every form field, sends the MD5 of the password in place of the password, and
        // signs the request over username, hashed password, time and secret key. Fields that
        // updateViewRegister hid are read as well and sent with whatever text they hold.
        if (AccountManager.getInstance().getConfigs() != null) {
            if (NetworkUtils.isNetworkConnected(requireContext())) {
                val time = DateTimeUtils.getCurrentTimeString()
                val config = AccountManager.getInstance().getConfigs()
                if (config != null) {
                    val userName = fragment_register_ed_account.text.toString()
                    val passwordMd5 = HashUtils.md5(fragment_register_ed_pass.text.toString())
                    val pass = fragment_register_ed_pass.text.toString()
                    val phoneNumber = fragment_register_ed_phone.text.toString()
                    val email = fragment_register_ed_email.text.toString()
                    val dob = fragment_register_ed_dob.text.toString()
                    val id = fragment_register_ed_id.text.toString()
                    val date_id = fragment_register_ed_date_id.text.toString()
                    val address = fragment_register_ed_address.text.toString()
                    val fullname = fragment_register_ed_fullname.text.toString()
                    val deviceID = DeviceUtils.getDeviceID(context)
                    val gender = getGender()

                    presenter.getRegister(
                        deviceID,
                        userName,
                        passwordMd5,
                        phoneNumber,
                        fullname,
                        email,
                        dob,
                        id,
                        date_id,
                        address,
                        gender,
                        config.getUser_Register(),
                        time,
                        HashUtils.getHashCodeRegister(
                            userName,
                            passwordMd5,
                            time,
                            AteGameSDK.getAppSecretKey()
                        )
                    ) { user, e ->
                        hideLoading()
                        // hideLoading above and actionState here return the state machine to
                        // STATE_INIT so another flow can start.
                        currentState = STATE_COMPLETE
                        actionState()
                        if (user != null) {

                            // Falls back to the typed username when the server reply has none,
                            // because that name keys the saved password and appears in the success
                            // toast.
                            if (user.getUserName() == null || user.getUserName()!!.isEmpty()) {
                                user.setUserName(userName)
                            }
                            user.isSave = true
                            // Stores the password as typed, keyed by the resulting username.
                            AccountManager.getInstance().savePassword(user.getUserName(), pass)
                            // The {s} placeholder in the success message is replaced with the
                            // user's display name.
                            showToast(getString(R.string.pritelio_text_register_success).replace("{s}", getDisplayName(user)))
                            if (authListener != null) {
                                authListener?.onRegisterSuccess(user)
                            }

                            val json = JSONObject()
                            json.put("username", user.getUserName())
                            json.put("userid", user.getUserId())
                            Utilities.trackEventCount(
                                context,
                                getString(R.string.pritelio_event_register_success),
                                json
                            )

                        } else {
                            // The failure path shows the error and tracks an event with the typed
                            // username and the error message.
                            showToast(e?.message)
                            if (authListener != null) {
                                authListener?.onRegisterFail(e?.message)
                            }
                            val json = JSONObject()
                            json.put("username", fragment_register_ed_account.text.toString())
                            json.put("error", e?.message)
                            Utilities.trackEventCount(
                                context,
                                getString(R.string.pritelio_event_register_failed),
                                json
                            )
                        }
                    }
                }

            } else {
                hideLoading()
                currentState = STATE_COMPLETE
                showToast(getString(R.string.pritelio_text_no_network))
            }
        }
    }

    /**
     * Each flag comes from the config's show settings and defaults to 1 when the config or the
     * show settings are missing. Only the value 1 shows a control. Example: isShowFB returning 0
     * hides the Facebook row while the register button stays visible.
     */
    private fun updateButtonAction() {

        // Returns early when the view does not exist yet, as when onAttach calls
        // updateViewRegister.
        if(fragment_register_tv_register == null) return

        var showUserName = 1
        var showPhone = 1
        var showGoogle = 1
        var showFacebook = 1
        val config = AccountManager.getInstance().getConfigs()
        if (config == null || config.getSDKShowConfig() == null) {

        } else {
            showUserName = AccountManager.getInstance().getConfigs()!!.getSDKShowConfig()!!.isShowAccount()
            showPhone = AccountManager.getInstance().getConfigs()!!.getSDKShowConfig()!!.isShowQuickPlay()
            showFacebook = AccountManager.getInstance().getConfigs()!!.getSDKShowConfig()!!.isShowFB()
            showGoogle = AccountManager.getInstance().getConfigs()!!.getSDKShowConfig()!!.isShowGG()
        }

        if (showUserName == 1) {
            fragment_register_tv_register?.visibility = View.VISIBLE
        } else {
            fragment_register_tv_register?.visibility = View.GONE
        }

        if (showGoogle == 1) {
            fragment_register_ll_login_google?.visibility = View.VISIBLE
        } else {
            fragment_register_ll_login_google?.visibility = View.GONE
        }

        if (showFacebook == 1) {
            fragment_register_ll_login_fb?.visibility = View.VISIBLE
        } else {
            fragment_register_ll_login_fb?.visibility = View.GONE
        }
    }

    /**
     * isRequireMoreInfo, read as 0 without a config, sets the form mode. 1 shows ID, ID date,
     * birth date, address, full name and gender; 0 hides them and marks phone and email optional.
     * Any other value, such as 2, hides those fields yet shows the info toggle and the required
     * hints, and validateRegister then requires phone and email for both 1 and 2.
     */
    private fun updateViewRegister() {
        updateButtonAction()
        val isMoreInfo = if (AccountManager.getInstance().getConfigs() == null) 0 else {
            AccountManager.getInstance().getConfigs()!!.isRequireMoreInfo()
        }

        // Stops before touching fields that are not bound yet; updateButtonAction above has
        // already made its own check.
        if (fragment_register_ed_phone == null) return

        if (isMoreInfo == 1) {
            fragment_register_ed_id?.visibility = View.VISIBLE
            fragment_register_ed_date_id?.visibility = View.VISIBLE
            fragment_register_ed_dob?.visibility = View.VISIBLE
            fragment_register_ed_address?.visibility = View.VISIBLE
            fragment_register_ed_fullname?.visibility = View.VISIBLE
            fragment_register_rg_gender?.visibility = View.VISIBLE

        } else {
            fragment_register_ed_id?.visibility = View.GONE
            fragment_register_ed_date_id?.visibility = View.GONE
            fragment_register_ed_dob?.visibility = View.GONE
            fragment_register_ed_address?.visibility = View.GONE
            fragment_register_ed_fullname?.visibility = View.GONE
            fragment_register_rg_gender?.visibility = View.GONE
        }

        if (isMoreInfo == 0) {
            fragment_register_tv_info_user?.visibility = View.GONE
            showHideInfo(false)

            fragment_register_ed_phone.hint = getString(R.string.pritelio_text_hint_phone_optional)
            fragment_register_ed_email.hint = getString(R.string.pritelio_text_hint_email_optional)

        } else {
            fragment_register_tv_info_user?.visibility = View.VISIBLE
            showHideInfo(true)

            fragment_register_ed_phone.hint = getString(R.string.pritelio_text_hint_phone)
            fragment_register_ed_email.hint = getString(R.string.pritelio_text_hint_email)
        }
    }

    /**
     * Fetches the config, signed with device ID, time and secret key. On success it stores the
     * config as current and previous, refreshes the button and field visibility, updates the news
     * view in the hosting AteGameActivity, and calls actionState to run the waiting request. On
     * failure currentState stays STATE_INIT, the loading view hides, the error is shown, and the
     * waiting request does not run.
     */
    private fun getConfig() {
        if (context != null) {
            val time = DateTimeUtils.getCurrentTimeString()
            val deviceId = DeviceUtils.getDeviceID(requireContext())
            presenter.getConfig(
                deviceId,
                time,
                HashUtils.getHashCodeConfig(deviceId, time, AteGameSDK.getAppSecretKey())
            ) { configs, e ->
                currentState = STATE_INIT
                if (configs != null) {
                    currentState = STATE_COMPLETE
                    AccountManager.getInstance().setConfigs(configs)
                    AccountManager.getInstance().savePreviousConfig(configs)
                    updateViewRegister()
                    if (activity != null) {
                        (activity as AteGameActivity).updateVisibleNews()
                    }
                    actionState()
                } else {
                    hideLoading()
                    showToast(e?.message)
                }

            }
        }
    }

    /**
     * Sends the Facebook user ID and access token with the device ID; the signature takes the
     * token before the user ID, the reverse of the request's own order.
     */
    private fun loginAteGameSDKFacebook(loginResult: LoginResult) {
        if (context != null) {

            val config = AccountManager.getInstance().getConfigs()
            if (config != null) {
                if (NetworkUtils.isNetworkConnected(requireContext())) {
                    val time = DateTimeUtils.getCurrentTimeString()
                    presenter.getLoginFacebook(
                        loginResult.accessToken.userId,
                        loginResult.accessToken.token,
                        DeviceUtils.getDeviceID(requireContext()),
                        config.getUser_FaceBookLogin(),
                        time,
                        HashUtils.getHashCodeLoginFB(
                            loginResult.accessToken.token,
                            loginResult.accessToken.userId,
                            time,
                            AteGameSDK.getAppSecretKey()
                        )
                    ) { user, e ->
                        currentState = STATE_COMPLETE
                        // actionState here hides the loading view, since nextState is STATE_INIT
                        // by now.
                        actionState()
                        if (user != null) {
                            if (authListener != null) {
                                authListener!!.onLoginSuccess(user)
                            }
                            val json = JSONObject()
                            json.put("username", user.getUserName())
                            json.put("userid", user.getUserId())
                            Utilities.trackEventCount(
                                context,
                                getString(R.string.pritelio_event_register_fb_success),
                                json
                            )
                        } else {
                            if (authListener != null) {
                                authListener!!.onLoginFail(e?.message)
                            }
                            val json = JSONObject()
                            json.put("error", e?.message)
                            Utilities.trackEventCount(
                                context,
                                getString(R.string.pritelio_event_register_fb_failed),
                                json
                            )
                        }
                    }
                } else {
                    hideLoading()
                    currentState = STATE_COMPLETE
                    showToast(getString(R.string.pritelio_text_no_network))
                }
            }
        }
    }

    /**
     * Requests the user for an access token; a reply with an empty token gets the given one, so
     * the saved user keeps it. On success the user is saved and the parent told; on failure the
     * parent gets the error message.
     */
    private fun getUser(accessToken: String) {
        if (context != null) {
            if (NetworkUtils.isNetworkConnected(requireContext())) {
                presenter.getUser(accessToken, DeviceUtils.getDeviceID(requireContext())) { user, e ->
                    currentState = STATE_COMPLETE
                    if (user != null) {
                        if (user.getAccessToken() == null || user.getAccessToken()!!.isEmpty()) {
                            user.setAccessToken(accessToken)
                        }
                        AccountManager.getInstance().saveUser(user)
                        if (authListener != null) {
                            authListener!!.onLoginSuccess(user)
                        }
                    } else {
                        if (authListener != null) {
                            authListener!!.onLoginFail(e?.message)
                        }
                    }
                }
            } else {
                hideLoading()
                currentState = STATE_COMPLETE
                showToast(getString(R.string.pritelio_text_no_network))
            }
        }
    }

    /**
     * Sends the Google account ID and ID token; string templates turn a null ID or token into the
     * text null. As with Facebook, the signature takes the token first.
     */
    private fun loginAteGameSDKGoogle(account: GoogleSignInAccount) {
        if (context != null) {
            val config = AccountManager.getInstance().getConfigs()
            if (config != null) {
                if (NetworkUtils.isNetworkConnected(requireContext())) {
                    val time = DateTimeUtils.getCurrentTimeString()
                    presenter.getLoginGoogle(
                        "${account.id}",
                        "${account.idToken}",
                        DeviceUtils.getDeviceID(requireContext()),
                        config.getUser_GoogleLogin(),
                        time,
                        HashUtils.getHashCodeLoginGG(
                            "${account.idToken}",
                            "${account.id}",
                            time,
                            AteGameSDK.getAppSecretKey()
                        )
                    ) { user, e ->
                        currentState = STATE_COMPLETE
                        actionState()
                        if (user != null) {
                            if (authListener != null) {
                                authListener!!.onLoginSuccess(user)
                            }
                            val json = JSONObject()
                            json.put("username", user.getUserName())
                            json.put("userid", user.getUserId())
                            Utilities.trackEventCount(
                                context,
                                getString(R.string.pritelio_event_register_gg_success),
                                json
                            )
                        } else {
                            if (authListener != null) {
                                authListener!!.onLoginFail(e?.message)
                            }
                            val json = JSONObject()
                            json.put("error", e?.message)
                            Utilities.trackEventCount(
                                context,
                                getString(R.string.pritelio_event_register_gg_failed),
                                json
                            )
                        }
                    }
                } else {
                    hideLoading()
                    currentState = STATE_COMPLETE
                    showToast(getString(R.string.pritelio_text_no_network))
                }
            }
        }
    }

    /**
     * Runs every check even after one fails, so each bad field gets its own error, and returns
     * true only if all pass. Fields are checked in the order address, ID date, ID, full name,
     * birth date, email, phone, confirm password, password, account. Because JSONObject.put
     * replaces the value, the tracked error is the last failure: an empty address plus an empty
     * account leaves only the empty-account message.
     */
    fun validateRegister(): Boolean {
        var result = true
        val numberRequireInfo =
            if (AccountManager.getInstance().getConfigs() == null) 0 else AccountManager.getInstance()
                .getConfigs()!!.isRequireMoreInfo()
        val json = JSONObject()
        // The extra fields count only when visible, which updateViewRegister ties to
        // isRequireMoreInfo being 1.
        if (fragment_register_ed_address.visibility == View.VISIBLE) {
            if (Utilities.showCheckTextEmpty(
                    activity,
                    fragment_register_ed_address,
                    getString(R.string.pritelio_text_warning_empty_address)
                )
            ) {
                result = false
                json.put("error", getString(R.string.pritelio_text_warning_empty_address))
            }
        }
        // An ID date must be present and must parse through Utilities.parseDate; a null result
        // marks it invalid.
        if (fragment_register_ed_date_id.visibility == View.VISIBLE) {
            if (Utilities.showCheckTextEmpty(
                    activity,
                    fragment_register_ed_date_id,
                    getString(R.string.pritelio_text_warning_empty_date_id)
                )
            ) {
                result = false
                json.put("error", getString(R.string.pritelio_text_warning_empty_date_id))
            } else if (Utilities.parseDate(fragment_register_ed_date_id.text.toString()) == null) {
                Utilities.setError(
                    fragment_register_ed_date_id,
                    getString(R.string.pritelio_text_invalid_date_id)
                )
                result = false
                json.put("error", getString(R.string.pritelio_text_invalid_date_id))
            }
        }

        if (fragment_register_ed_id.visibility == View.VISIBLE) {
            if (Utilities.showCheckTextEmpty(
                    activity,
                    fragment_register_ed_id,
                    getString(R.string.pritelio_text_warning_empty_id)
                )
            ) {
                result = false
                json.put("error", getString(R.string.pritelio_text_warning_empty_id))
            }
        }

        if (fragment_register_ed_fullname.visibility == View.VISIBLE) {
            var msg = ""
            if (Utilities.showCheckTextEmpty(
                    activity,
                    fragment_register_ed_fullname,
                    getString(R.string.pritelio_text_warning_empty_fullname)
                )
            ) {
                result = false
                json.put("error", getString(R.string.pritelio_text_warning_empty_fullname))
            } else {
                val fullname = fragment_register_ed_fullname.text.toString()
                // Full names must be 6 to 60 characters long: 5 fails, 60 passes, 61 fails.
                if (fullname.length < 6 || fullname.length > 60) {
                    msg = getString(R.string.pritelio_text_warning_invalid_fullname)
                    result = false
                }

                if (msg.length != 0) {
                    Utilities.setError(fragment_register_ed_fullname, msg)
                    result = false
                    json.put("error", msg)
                }
            }
        }

        if (fragment_register_ed_dob.visibility == View.VISIBLE) {
            if (Utilities.showCheckTextEmpty(
                    activity,
                    fragment_register_ed_dob,
                    getString(R.string.pritelio_text_warning_empty_dob)
                )
            ) {
                result = false
                json.put("error", getString(R.string.pritelio_text_warning_empty_dob))

            } else if (Utilities.parseDate(fragment_register_ed_dob.text.toString()) == null) {
                Utilities.setError(
                    fragment_register_ed_dob,
                    getString(R.string.pritelio_text_invalid_dob)
                )
                result = false
                json.put("error", getString(R.string.pritelio_text_invalid_dob))
            }
        }

        // Email and phone are required only when the config value is 1 or 2, but any non-empty
        // email is checked for format.
        if ((numberRequireInfo == 1 || numberRequireInfo == 2) && Utilities.showCheckTextEmpty(
                activity,
                fragment_register_ed_email,
                getString(R.string.pritelio_text_warning_empty_email)
            )
        ) {
            result = false
            json.put("error", getString(R.string.pritelio_text_warning_empty_email))
        }

        if (!Utilities.isStringNullOrEmpty(fragment_register_ed_email.text.toString())) {
            if (!Utilities.isEmailAddress(fragment_register_ed_email.text.toString())) {
                Utilities.setError(
                    fragment_register_ed_email,
                    getString(R.string.pritelio_text_invalid_email)
                )
                result = false
                json.put("error", getString(R.string.pritelio_text_invalid_email))
            }
        }



        if ((numberRequireInfo == 1 || numberRequireInfo == 2) && Utilities.showCheckTextEmpty(
                activity,
                fragment_register_ed_phone,
                getString(R.string.pritelio_text_warning_empty_phone)
            )
        ) {
            result = false
            json.put("error", getString(R.string.pritelio_text_warning_empty_phone))
        }

        if (!Utilities.isStringNullOrEmpty(fragment_register_ed_phone.text.toString())) {
            // A true result from showCheckPhoneNumber counts as a failure.
            if (Utilities.showCheckPhoneNumber(
                    activity,
                    fragment_register_ed_phone,
                    fragment_register_ed_phone.text.toString(),
                    getString(R.string.pritelio_invalid_phone)
                )
            ) {
                result = false
                json.put("error", getString(R.string.pritelio_invalid_phone))
            }
        }

        // Each visible confirm row must match the password exactly; a mismatch focuses that row,
        // though later checks can move the focus again.
        if (fragment_register_el_confirmPassword.visibility == View.VISIBLE && fragment_register_ed_pass.text.toString() != fragment_register_ed_Confirmpass.text.toString()) {
            Utilities.setError(
                fragment_register_ed_Confirmpass,
                getString(R.string.pritelio_text_invalid_confirm_pass)
            )
            fragment_register_ed_Confirmpass.requestFocus()
            result = false
            json.put("error", getString(R.string.pritelio_text_invalid_confirm_pass))
        }
        if (fragment_register_portrait_el_confirmPassword.visibility == View.VISIBLE && fragment_register_ed_pass.text.toString() != fragment_register_portrait_ed_Confirmpass.text.toString()) {
            Utilities.setError(
                fragment_register_portrait_ed_Confirmpass,
                getString(R.string.pritelio_text_invalid_confirm_pass)
            )
            fragment_register_portrait_ed_Confirmpass.requestFocus()
            result = false
            json.put("error", getString(R.string.pritelio_text_invalid_confirm_pass))
        }

        // The password is required and must be 6 to 32 characters long: a 5-character password
        // fails, 32 passes, 33 fails.
        if (Utilities.showCheckTextEmpty(
                activity,
                fragment_register_ed_pass,
                getString(R.string.pritelio_text_warning_empty_pass)
            )
        ) {
            result = false
            fragment_register_ed_pass.requestFocus()
            json.put("error", getString(R.string.pritelio_text_warning_empty_pass))
        } else {
            var msg = ""
            val pass = fragment_register_ed_pass.text.toString()
            if (pass.length < 6 || pass.length > 32) {
                msg = getString(R.string.pritelio_text_warning_invalid_pass)
            }

            if (msg.length != 0) {
                fragment_register_ed_pass.requestFocus()
                Utilities.setError(fragment_register_ed_pass, msg)
                result = false
                json.put("error", msg)
            }

        }
        // The account is checked last, so on failure its focus request wins: the password and
        // confirm fields lose focus first.
        if (Utilities.showCheckTextEmpty(
                activity, fragment_register_ed_account,
                getString(R.string.pritelio_text_warning_empty_account)
            )
        ) {
            fragment_register_ed_pass.clearFocus()
            fragment_register_ed_Confirmpass.clearFocus()
            fragment_register_portrait_ed_Confirmpass.clearFocus()
            fragment_register_ed_account.requestFocus()
            result = false
            json.put("error", getString(R.string.pritelio_text_warning_empty_account))
        } else {
            var msg = ""
            val account = fragment_register_ed_account.text.toString()
            // Names must be 6 to 32 characters of lowercase letters and digits. Example:
            // "player_1" contains an underscore, so charMsg is set, and since it is not an email
            // address the error is shown.
            if (account.length < 6 || account.length > 32) {
                msg = getString(R.string.pritelio_text_warning_invalid_account1)
            } else {
                var charMsg = ""
                for (c in account) {
                    if (!(c in 'a'..'z' || c in '0'..'9')) {
                        charMsg = getString(R.string.pritelio_text_warning_invalid_account2)
                    }
                }
                // An e-mail address is accepted as the account name
                if (!Utilities.isEmailAddress(fragment_register_ed_account.text.toString())) {
                    msg = charMsg
                }
            }

            if (msg.length != 0) {
                Utilities.setError(fragment_register_ed_account, msg)
                fragment_register_ed_pass.clearFocus()
                fragment_register_ed_Confirmpass.clearFocus()
                fragment_register_portrait_ed_Confirmpass.clearFocus()
                fragment_register_ed_account.requestFocus()
                result = false
                json.put("error", msg)
            }
        }

        if (result) {
            Utilities.trackEventCount(
                context,
                getString(R.string.pritelio_event_register_validate_success),
                json
            )
        } else {
            Utilities.trackEventCount(
                context,
                getString(R.string.pritelio_event_register_validate_failed),
                json
            )
        }
        return result
    }

    /**
     * Runs before the view is created, so the view updates in updateViewRegister return early
     * here; the listener is taken only from an AuthFragment parent, which is cast to AuthListener.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        updateViewRegister()
        if (parentFragment is AuthFragment) {
            authListener = parentFragment as AuthListener
        }
    }

    /**
     * Facebook's callback manager gets the first look and returns true when it handled the result;
     * any other result is checked against the Google request code.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Pass the activity result back to the Facebook SDK
        if (callbackManagerLoginFB.onActivityResult(requestCode, resultCode, data)) {
            return
        }

        if (requestCode == RC_SIGN_IN) {
            val task = GoogleSignIn.getSignedInAccountFromIntent(data)
            handleSignInResult(task)
        }
    }

    /**
     * getResult throws ApiException when sign-in failed; the catch hides loading, resets the
     * state, shows a toast and logs the status code. A null account starts no server login.
     */
    private fun handleSignInResult(completedTask: Task<GoogleSignInAccount>) {
        try {
            val account = completedTask.getResult(ApiException::class.java)
            if (account != null) {
                loginAteGameSDKGoogle(account)
            }
        } catch (e: ApiException) {
            e.printStackTrace()
            hideLoading()
            currentState = STATE_COMPLETE
            showToast(getString(R.string.pritelio_text_login_google_failed))
            Log.d(
                "AteGameSDK Log:",
                "signInResult:failed code=" + e.statusCode + ": " + e.message
            )
        }

    }

    companion object {

        fun newInstance(): RegisterFragment {
            return RegisterFragment()
        }
    }
}
