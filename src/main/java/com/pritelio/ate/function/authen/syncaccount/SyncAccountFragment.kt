/*
 * Shows a form that links the current account to a username and password, or to a Facebook or
 * Google account, and sends the request through SyncAccountPresenter. Every request goes through
 * nextState and actionState. A button stores the wanted step, and the remote config is fetched
 * first when AccountManager has none. Each presenter callback sets STATE_COMPLETE and calls
 * actionState again, which hides the loading view. Facebook and Google sign-in results come back
 * through onActivityResult. The fields shown and validated depend on isRequireMoreInfo from the
 * stored config, and a successful sync goes to the AuthListener found in onAttach.
 */
package com.pritelio.ate.function.authen.syncaccount

import android.content.Context
import android.content.Intent
import android.text.method.HideReturnsTransformationMethod
import android.text.method.PasswordTransformationMethod
import android.util.Log
import android.util.TypedValue
import android.view.View
import android.view.View.OnFocusChangeListener
import android.view.animation.Animation
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.core.widget.NestedScrollView

import com.pritelio.ate.AccountManager
import com.pritelio.ate.AteGameActivity
import com.pritelio.ate.AteGameSDK
import com.pritelio.ate.R
import com.pritelio.ate.base.BaseFragment
import com.pritelio.ate.constants.Constants
import com.pritelio.ate.customviews.EditViewClickDrawable
import com.pritelio.ate.function.authen.AuthFragment
import com.pritelio.ate.function.authen.login.AuthListener
import com.pritelio.ate.models.User
import com.pritelio.ate.utilities.DateTimeUtils
import com.pritelio.ate.utilities.DeviceUtils
import com.pritelio.ate.utilities.HashUtils
import com.pritelio.ate.utils.NetworkUtils
import com.pritelio.ate.utils.Utilities
import com.pritelio.ate.utils.getDisplayName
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

import org.json.JSONObject

/**
 * Hien thi form dong bo tai khoan
 */

class SyncAccountFragment : BaseFragment<SyncAccountPresenter>() {
    /**
     * Idle step value (0). Together with STATE_COMPLETE, it is one of the two currentState values
     * from which nextState accepts a new request.
     */
    val STATE_INIT = 0

    /**
     * Set in onAttach from the parent or the container AuthFragment. Every call on it uses ?., so
     * when neither fragment is found the sync and cancel results reach no one.
     */
    private var authListener: AuthListener? = null

    /**
     * Becomes true when the user touches an input field. The focus listeners installed by
     * proccessFocusGo only move focus while it is false, so a focus change the user made by
     * tapping is left alone.
     */
    var haveAction = false
    /**
     * Whether the main password field shows plain text; the eye icon beside it flips this flag.
     */
    var isShowPass = false
    /**
     * One flag for both the landscape and the portrait confirm fields, so updateConfirmPass always
     * keeps the two in the same state.
     */
    var isShowPassConfirmPass = false
    /**
     * Measured pixel height of fragment_sync_ll_main_input, stored in onStart. 0 means not
     * measured yet, and changeViewOrientation skips its resizing until both heights are non-zero.
     */
    var heightInput = 0
    /**
     * Measured pixel height of fragment_sync_ll_input, stored in onStart; the same 0 rule as
     * heightInput applies.
     */
    var heightScroll = 0

    /**
     * Copied from the user in newInstance and sent unchanged with the username and password sync
     * request.
     */
    var accessToken: String = ""
    /**
     * The account being linked. Its email, phone and profile values prefill the form, and its
     * accountType goes into the sync request.
     */
    var user: User = User()

    /**
     * Created in init before initFacebook registers the login callback on it. onActivityResult
     * must hand results to it, or that callback never fires.
     */
    private lateinit var callbackManagerLoginFB: CallbackManager // Facebook
    private lateinit var gso: GoogleSignInOptions // GG
    private lateinit var mGoogleSignInClient: GoogleSignInClient // GG

    /**
     * Marks a finished step. Callbacks and failure paths set it, so the next button press is
     * accepted again by nextState.
     */
    val STATE_COMPLETE = -1
    val STATE_CONFIG = 1

    /**
     * Step values chained from STATE_CONFIG (1): 2 for username and password, 3 for Facebook, 4
     * for Google.
     */
    val STATE_SYNC_ACCOUNT = STATE_CONFIG + 1
    val STATE_SYNC_ACCOUNT_FB = STATE_SYNC_ACCOUNT + 1
    val STATE_SYNC_ACCOUNT_GG = STATE_SYNC_ACCOUNT_FB + 1

    /**
     * The step waiting to run. nextState stores it, and actionState consumes it and resets it to
     * STATE_INIT, so it survives a config fetch that has to happen first.
     */
    var nextState = STATE_INIT
    /**
     * The step in progress. Any value other than STATE_INIT or STATE_COMPLETE makes nextState
     * ignore new requests.
     */
    var currentState = STATE_INIT

    override fun getLayoutId(): Int {
        return R.layout.pritelio_fragment_sync_account
    }


    /**
     * Request code for the Google sign-in intent; onActivityResult passes only this code to
     * handleSignInResult.
     */
    private val RC_SIGN_IN = 121

    override fun providePresenter(): SyncAccountPresenter {
        return SyncAccountPresenter()
    }

    companion object {
        /**
         * The values are set on instance fields, not in an arguments Bundle. An instance created
         * any other way keeps an empty accessToken and a fresh User().
         */
        fun newInstance(user: User): SyncAccountFragment {
            val fragment = SyncAccountFragment()
            fragment.accessToken = user.accessToken
            fragment.user = user

            return fragment
        }
    }

    /**
     * Uses the fragment's own context while attached, otherwise the SDK's application context. It
     * returns an empty string only when neither is available.
     */
    override fun getTitleFragment(): String {
        return if (context != null) {
            getString(R.string.pritelio_text_title_sync_account)
        } else if (AteGameSDK.applicationContext == null) {
            ""
        } else {
            AteGameSDK.applicationContext!!.getString(R.string.pritelio_text_title_sync_account)
        }
    }

    /**
     * Builds the Google sign-in client and the Facebook callback before initView wires the buttons
     * that use them. requestIdToken with the app's Google key is what makes idToken present in the
     * sign-in result, and handleSignInResult requires it. activity!! throws if init runs while
     * detached.
     */
    override fun init() {
        gso = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
            .requestIdToken(AteGameSDK.appGoogleKey)
            .requestEmail()
            .build()
        mGoogleSignInClient = GoogleSignIn.getClient(activity!!, gso)
        callbackManagerLoginFB = CallbackManager.Factory.create()
        initFacebook()

        initView()
    }

    /**
     * Routes the results of the Facebook LoginManager login. Success starts the server sync.
     * Cancel and error hide the loading view and set STATE_COMPLETE so that another attempt is
     * accepted.
     */
    private fun initFacebook() {
        LoginManager.getInstance()
            .registerCallback(
                callbackManagerLoginFB,
                object : FacebookCallback<LoginResult> {
                    override fun onSuccess(loginResult: LoginResult) {
                        // The Facebook access token carries both the user id and the token string
                        // that syncAccountFacebook sends and signs.
                        syncAccountFacebook(loginResult.accessToken.userId, loginResult.accessToken.token)
                    }

                    override fun onCancel() {
                        hideLoading()
                        currentState = STATE_COMPLETE
                        showToast(getString(R.string.pritelio_text_cancel_login_facebook))
                    }

                    override fun onError(e: FacebookException) {
                        currentState = STATE_COMPLETE
                        showToast(getString(R.string.pritelio_text_login_fb_failed))
                        hideLoading()
                        AteGameSDK.showLog("Login FB", getString(R.string.pritelio_text_login_fb_failed) + ": " + e.message)
                    }
                })
    }

    /**
     * Entry point for every sync request. The call is dropped while another step is running.
     * Otherwise the step is stored and runs at once if AccountManager holds configs. If not,
     * getConfig fetches them and its callback calls actionState, which runs the stored step.
     * Example: tapping Google with no configs stores 4, fetches the config, then launches the
     * Google chooser.
     */
    private fun nextState(nextState: Int) {
        if (currentState != STATE_INIT && currentState != STATE_COMPLETE) {
            return
        }

        this.nextState = nextState

        if (AccountManager.getInstance().configs != null) {
            actionState()
        } else {
            getConfig()
        }
    }

    /**
     * Copies the stored step into currentState and starts it. Remote steps finish in their
     * callbacks, which set STATE_COMPLETE and call this again. With nextState back at STATE_INIT,
     * that second call leaves currentState at STATE_INIT and only hides the loading view.
     */
    private fun actionState() {
        currentState = nextState

        if (nextState == STATE_CONFIG) {
            getConfig()
        } else if (nextState == STATE_SYNC_ACCOUNT) {
            syncAccount()
        } else if (nextState == STATE_SYNC_ACCOUNT_FB) {
            // The login result returns through onActivityResult to the callback registered in
            // initFacebook.
            LoginManager.getInstance().logInWithReadPermissions(this, Constants.PERMISSION_FACEBOOK)
        }  else if (nextState == STATE_SYNC_ACCOUNT_GG) {
            // Signing out first clears the account cached by this client, so the chooser is
            // offered again instead of reusing the last account.
            mGoogleSignInClient.signOut()
            val signInIntent: Intent = mGoogleSignInClient.signInIntent
            startActivityForResult(signInIntent, RC_SIGN_IN)
        } else {
            hideLoading()
        }

        // Reset right after starting the step, so a later actionState call from a callback cannot
        // start the same step twice.
        this.nextState = STATE_INIT
    }

    private fun updateLogo() {
        // Returns early when the layout lacks any of the three logo containers. Otherwise it hides
        // all of them, shows the skip link and swaps in the portrait confirm-password field. The
        // password field's next-focus ids are then pointed at that portrait field.
        if (requireView().findViewById<LinearLayout>(R.id.fragment_sync_ll_logo) == null || requireView().findViewById<LinearLayout>(R.id.fragment_sync_ll_logo_left) == null || requireView().findViewById<LinearLayout>(R.id.fragment_sync_ll_logo_right) == null) {
            return
        }

        val configOrientation = resources.configuration.orientation
            requireView().findViewById<LinearLayout>(R.id.fragment_sync_ll_logo_left).visibility = View.GONE
        requireView().findViewById<LinearLayout>(R.id.fragment_sync_ll_logo_right).visibility = View.GONE
        requireView().findViewById<LinearLayout>(R.id.fragment_sync_ll_logo).visibility = View.GONE
        requireView().findViewById<TextView>(R.id.fragment_sync_skip).visibility = View.VISIBLE

        requireView().findViewById<View>(R.id.fragment_sync_account_spacing_pass)
            .visibility = View.GONE

        requireView().findViewById<RelativeLayout>(R.id.fragment_sync_account_portrait_el_confirmPassword)
            .visibility = View.VISIBLE

        requireView().findViewById<RelativeLayout>(R.id.fragment_sync_account_el_confirmPassword).visibility =
            View.GONE

        // next input
        requireView().findViewById<EditText>(R.id.fragment_sync_account_ed_pass)
            .setNextFocusDownId(R.id.fragment_sync_account_portrait_ed_Confirmpass)
        requireView().findViewById<EditText>(R.id.fragment_sync_account_ed_pass)
            .setNextFocusForwardId(R.id.fragment_sync_account_portrait_ed_Confirmpass)
        requireView().findViewById<EditText>(R.id.fragment_sync_account_ed_pass)
            .setNextFocusRightId(R.id.fragment_sync_account_portrait_ed_Confirmpass)
    }

    private fun changeViewOrientation() {
        // Resizes the centre container and the scroll view once both heights are known. If the
        // input area is more than 20 px taller than the main input block, both wrap their content;
        // otherwise both fill the parent. Example: 800 and 600 give 780 > 600, so wrap content;
        // 610 and 600 give 590, so match parent.
        updateLogo()

        // A missing view or a height still at 0 skips the resize. Each height callback in onStart
        // calls this again, so the second one to arrive applies the layout.
        if (requireView().findViewById<LinearLayout>(R.id.fragment_sync_ll_input) == null || requireView().findViewById<NestedScrollView>(R.id.fragment_sync_main_scrollview) == null || heightScroll == 0 || heightInput == 0) {
            return
        }

        if ((heightScroll - 20) > heightInput) {
            // The casts require both views to sit inside a LinearLayout; any other parent type
            // would throw ClassCastException here.
            var params =
                requireView().findViewById<LinearLayout>(R.id.fragment_sync_ll_center).layoutParams as (LinearLayout.LayoutParams)
            params.height = LinearLayout.LayoutParams.WRAP_CONTENT
            requireView().findViewById<LinearLayout>(R.id.fragment_sync_ll_center).layoutParams = params

            params =
                requireView().findViewById<NestedScrollView>(R.id.fragment_sync_main_scrollview).layoutParams as (LinearLayout.LayoutParams)
            params.height = LinearLayout.LayoutParams.WRAP_CONTENT
            requireView().findViewById<NestedScrollView>(R.id.fragment_sync_main_scrollview).layoutParams =
                params
        } else {
            var params =
                requireView().findViewById<LinearLayout>(R.id.fragment_sync_ll_center).layoutParams as LinearLayout.LayoutParams
            params.height = LinearLayout.LayoutParams.MATCH_PARENT
            requireView().findViewById<LinearLayout>(R.id.fragment_sync_ll_center).layoutParams = params

            params =
                requireView().findViewById<NestedScrollView>(R.id.fragment_sync_main_scrollview).layoutParams as (LinearLayout.LayoutParams)
            params.height = LinearLayout.LayoutParams.MATCH_PARENT
            requireView().findViewById<NestedScrollView>(R.id.fragment_sync_main_scrollview).layoutParams =
                params
        }
    }

    private fun clickLoginFB() {
        // Does nothing while loading. Logging out of Facebook first means the login starts without
        // a stored session. The loading view is shown before the step starts, and every failure
        // path hides it again.
        if (isLoadingData()) {
            return
        }

        LoginManager.getInstance().logOut()

        showLoading()
        nextState(STATE_SYNC_ACCOUNT_FB)

        // track
        Utilities.trackEventCount(context, getString(R.string.pritelio_event_click_sync_fb), null)
    }

    private fun clickLoginGG() {
        // Same flow as clickLoginFB, but for Google. The Google sign-out happens later in
        // actionState, on the client built in init.
        if (isLoadingData()) {
            return
        }

        showLoading()
        nextState(STATE_SYNC_ACCOUNT_GG)

        // track
        Utilities.trackEventCount(context, getString(R.string.pritelio_event_click_sync_gg), null)
    }
    private fun updateConfirmPass() {
        // Applies isShowPassConfirmPass to both confirm fields and both eye icons.
        // HideReturnsTransformationMethod shows the text and PasswordTransformationMethod masks
        // it. Both fields are updated because either one may be the visible field.
        if (isShowPassConfirmPass) {
            requireView().findViewById<ImageView>(R.id.fragment_sync_account_iv_eye_confirm)
                .setImageResource(R.drawable.pritelio_ic_show_pass)
            requireView().findViewById<EditText>(R.id.fragment_sync_account_ed_Confirmpass).transformationMethod =
                HideReturnsTransformationMethod.getInstance()

            requireView().findViewById<ImageView>(R.id.fragment_sync_account_portrait_iv_eye_confirm)
                .setImageResource(R.drawable.pritelio_ic_show_pass)
            requireView().findViewById<EditText>(R.id.fragment_sync_account_portrait_ed_Confirmpass).transformationMethod =
                HideReturnsTransformationMethod.getInstance()

        } else {
            requireView().findViewById<ImageView>(R.id.fragment_sync_account_iv_eye_confirm)
                .setImageResource(R.drawable.pritelio_ic_hide_pass)
            requireView().findViewById<EditText>(R.id.fragment_sync_account_ed_Confirmpass).transformationMethod =
                PasswordTransformationMethod.getInstance()

            requireView().findViewById<ImageView>(R.id.fragment_sync_account_portrait_iv_eye_confirm)
                .setImageResource(R.drawable.pritelio_ic_hide_pass)
            requireView().findViewById<EditText>(R.id.fragment_sync_account_portrait_ed_Confirmpass).transformationMethod =
                PasswordTransformationMethod.getInstance()
        }
    }
    /**
     * Sizes the root panel and wires every button, toggle and keyboard action. It prefills the
     * form from user, then lets updateViewSyncAccount set field visibility from the config. That
     * call comes before the profile prefill because profile fields are filled only while they are
     * visible.
     */
    private fun initView() {

        // widthParams and heightParams are the same LayoutParams object, changed in place.
        // applyDimension multiplies dp by the screen density: at density 2.0, 337 dp becomes 674
        // px and 235 dp becomes 470 px.
        val widthParams = requireView().findViewById<RelativeLayout>(R.id.pritelio_sync_main).layoutParams as FrameLayout.LayoutParams
        widthParams.width = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            337f,
            resources.displayMetrics
        ).toInt()

        val heightParams =
            requireView().findViewById<RelativeLayout>(R.id.pritelio_sync_main).layoutParams as FrameLayout.LayoutParams
        heightParams.height = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            235f,
            resources.displayMetrics
        ).toInt()

        requireView().findViewById<TextView>(R.id.fragment_sync_account_tv_sync)
            .setOnClickListener {
                clearFocusView()
                processSynAccount()
            }

        requireView().findViewById<ImageView>(R.id.fragment_sync_account_iv_eye)
            .setOnClickListener {
                isShowPass = !isShowPass

                if (isShowPass) {
                    requireView().findViewById<ImageView>(R.id.fragment_sync_account_iv_eye)
                        .setImageResource(R.drawable.pritelio_ic_show_pass)
                    requireView().findViewById<EditText>(R.id.fragment_sync_account_ed_pass).transformationMethod =
                        HideReturnsTransformationMethod.getInstance()
                } else {
                    requireView().findViewById<ImageView>(R.id.fragment_sync_account_iv_eye)
                        .setImageResource(R.drawable.pritelio_ic_hide_pass)
                    requireView().findViewById<EditText>(R.id.fragment_sync_account_ed_pass).transformationMethod =
                        PasswordTransformationMethod.getInstance()
                }
            }

        requireView().findViewById<ImageView>(R.id.fragment_sync_account_iv_eye_confirm)
            .setOnClickListener {
                isShowPassConfirmPass = !isShowPassConfirmPass
                updateConfirmPass()
            }

        requireView().findViewById<ImageView>(R.id.fragment_sync_account_portrait_iv_eye_confirm)
            .setOnClickListener {
                isShowPassConfirmPass = !isShowPassConfirmPass
                updateConfirmPass()
            }

        // Applied once at start so both confirm fields begin in the state of the flag, which
        // starts false and therefore masked.
        updateConfirmPass()

        // A known email is locked: it is shown but can be neither edited nor focused. A known
        // phone is filled in but stays editable.
        if (user.email.isNullOrEmpty().not()) {
            requireView().findViewById<EditText>(R.id.fragment_sync_account_ed_email).setText(user.email)
            requireView().findViewById<EditText>(R.id.fragment_sync_account_ed_email).isEnabled = false
            requireView().findViewById<EditText>(R.id.fragment_sync_account_ed_email).isFocusable = false
        }

        if (user.primaryMobile.isNullOrEmpty().not()) {
            requireView().findViewById<EditText>(R.id.fragment_sync_account_ed_phone).setText(user.primaryMobile)
        }

        // Touching a field marks a user action, which stops proccessFocusGo's listeners from
        // moving focus. With text present the cursor goes before the last character: "secret" has
        // length 6, so the selection is 5. Returning false lets the EditText handle the touch as
        // usual.
        requireView().findViewById<EditText>(R.id.fragment_sync_account_ed_pass).setOnTouchListener { view, event ->
            clearFocusView()
            haveAction = true

            if (requireView().findViewById<EditText>(R.id.fragment_sync_account_ed_pass).text.isNotEmpty()) {
                requireView().findViewById<EditText>(R.id.fragment_sync_account_ed_pass)
                    .setSelection(requireView().findViewById<EditText>(R.id.fragment_sync_account_ed_pass).text.length - 1)
            }

            false
        }

        requireView().findViewById<EditText>(R.id.fragment_sync_account_ed_account).setOnTouchListener { view, event ->
            clearFocusView()
            haveAction = true
            false
        }

        requireView().findViewById<EditText>(R.id.fragment_sync_account_ed_Confirmpass).setOnTouchListener { view, event ->
            clearFocusView()
            haveAction = true

            if (requireView().findViewById<EditText>(R.id.fragment_sync_account_ed_Confirmpass).text.isNotEmpty()) {
                requireView().findViewById<EditText>(R.id.fragment_sync_account_ed_Confirmpass)
                    .setSelection(requireView().findViewById<EditText>(R.id.fragment_sync_account_ed_Confirmpass).text.length - 1)
            }

            false
        }

        requireView().findViewById<EditText>(R.id.fragment_sync_account_portrait_ed_Confirmpass).setOnTouchListener { view, event ->
            clearFocusView()
            haveAction = true

            if (requireView().findViewById<EditText>(R.id.fragment_sync_account_portrait_ed_Confirmpass).text.isNotEmpty()) {
                requireView().findViewById<EditText>(R.id.fragment_sync_account_portrait_ed_Confirmpass)
                    .setSelection(
                        requireView().findViewById<EditText>(R.id.fragment_sync_account_portrait_ed_Confirmpass).text.length - 1
                    )
            }

            false
        }

        // On Next, focus moves to whichever confirm field is visible, checking the landscape one
        // first. The password field's next-focus ids are updated to match. Returning false still
        // lets the keyboard run its default action.
        requireView().findViewById<EditText>(R.id.fragment_sync_account_ed_pass).setOnEditorActionListener { v, actionId, event ->
            if (actionId == EditorInfo.IME_ACTION_NEXT) {
                clearFocusView()

                if (requireView().findViewById<RelativeLayout>(R.id.fragment_sync_account_el_confirmPassword).visibility == View.VISIBLE) {
                    requireView().findViewById<EditText>(R.id.fragment_sync_account_ed_pass)
                        .setNextFocusDownId(R.id.fragment_sync_account_ed_Confirmpass)
                    requireView().findViewById<EditText>(R.id.fragment_sync_account_ed_pass)
                        .setNextFocusForwardId(R.id.fragment_sync_account_ed_Confirmpass)
                    requireView().findViewById<EditText>(R.id.fragment_sync_account_ed_pass)
                        .setNextFocusRightId(R.id.fragment_sync_account_ed_Confirmpass)

                    requireView().findViewById<EditText>(R.id.fragment_sync_account_ed_pass).clearFocus()
                    requireView().findViewById<EditText>(R.id.fragment_sync_account_ed_Confirmpass).isFocusableInTouchMode =
                        true
                    requireView().findViewById<EditText>(R.id.fragment_sync_account_ed_Confirmpass).requestFocus()
                } else if (requireView().findViewById<RelativeLayout>(R.id.fragment_sync_account_portrait_el_confirmPassword).visibility == View.VISIBLE) {
                    requireView().findViewById<EditText>(R.id.fragment_sync_account_ed_pass)
                        .setNextFocusDownId(R.id.fragment_sync_account_portrait_ed_Confirmpass)
                    requireView().findViewById<EditText>(R.id.fragment_sync_account_ed_pass)
                        .setNextFocusForwardId(R.id.fragment_sync_account_portrait_ed_Confirmpass)
                    requireView().findViewById<EditText>(R.id.fragment_sync_account_ed_pass)
                        .setNextFocusRightId(R.id.fragment_sync_account_portrait_ed_Confirmpass)

                    requireView().findViewById<EditText>(R.id.fragment_sync_account_ed_pass).clearFocus()
                    requireView().findViewById<EditText>(R.id.fragment_sync_account_portrait_ed_Confirmpass).isFocusableInTouchMode =
                        true
                    requireView().findViewById<EditText>(R.id.fragment_sync_account_portrait_ed_Confirmpass).requestFocus()
                }
            }

            false
        }

        requireView().findViewById<EditText>(R.id.fragment_sync_account_ed_account)
            .setOnEditorActionListener { v, actionId, event ->
                if (actionId == EditorInfo.IME_ACTION_NEXT) {
                    clearFocusView()
                    requireView().findViewById<EditText>(R.id.fragment_sync_account_ed_pass).requestFocus()
                }

                false
            }

        // The Facebook row, its icon and its label each start the Facebook login, so a tap
        // anywhere in that area works; the Google row below follows the same pattern.
        requireView().findViewById<LinearLayout>(R.id.fragment_sync_account_ll_fb)
            .setOnClickListener {
                clickLoginFB()
            }
        requireView().findViewById<ImageView>(R.id.fragment_sync_account_iv_fb).setOnClickListener {
            clickLoginFB()
        }
        requireView().findViewById<TextView>(R.id.fragment_sync_account_tv_fb).setOnClickListener {
            clickLoginFB()
        }

        requireView().findViewById<LinearLayout>(R.id.fragment_sync_account_ll_gg)
            .setOnClickListener {
                clickLoginGG()
            }
        requireView().findViewById<ImageView>(R.id.fragment_sync_account_iv_gg).setOnClickListener {
            clickLoginGG()
        }
        requireView().findViewById<TextView>(R.id.fragment_sync_account_tv_google).setOnClickListener {
            clickLoginGG()
        }

        requireView().findViewById<TextView>(R.id.fragment_sync_account_tv_login)
            .setOnClickListener {
                // If the fragment shown in activity_ate_frContainer is an AuthFragment, it is
                // switched to its login view. This form is then removed in every case.
                val frag = activity?.supportFragmentManager?.findFragmentById(R.id.activity_ate_frContainer)

                if (frag != null && frag is AuthFragment) {
                    frag.onChangeLoginClick()
                }

                removeFragment()
            }

        requireView().findViewById<TextView>(R.id.fragment_sync_skip).setOnClickListener {
            // When checkForceUserSynAccount holds for this user, a timed dialog explains that
            // syncing is required and the form stays. Otherwise the listener is told the sync was
            // cancelled and the form is removed.
            if (checkForceUserSynAccount(user)) {
                val title = getString(R.string.pritelio_text_title_sync_account)
                showAutoDialog(
                    title, getString(R.string.pritelio_text_force_sync_account),
                    null, Constants.LONG_TIMER_CLOSE_DIALOG
                )
            } else {
                authListener?.onSyncCancel()
                removeFragment()
            }
        }

        // The landscape skip link follows the same rule as the portrait one above.
        requireView().findViewById<TextView>(R.id.fragment_sync_skip_land).setOnClickListener {
            if (checkForceUserSynAccount(user)) {
                val title = getString(R.string.pritelio_text_title_sync_account)
                showAutoDialog(
                    title, getString(R.string.pritelio_text_force_sync_account),
                    null, Constants.LONG_TIMER_CLOSE_DIALOG
                )
            } else {
                authListener?.onSyncCancel()
                removeFragment()
            }
        }

        // thông tin
        if (requireView().findViewById<LinearLayout>(R.id.fragment_sync_account_ll_info_user).visibility == View.VISIBLE) {
            requireView().findViewById<TextView>(R.id.fragment_sync_account_tv_info_user)
                .setCompoundDrawablesWithIntrinsicBounds(
                    Utilities.getDrawable(context, R.drawable.pritelio_ic_arrow_expand),
                    null, null, null
                )
        } else {
            requireView().findViewById<TextView>(R.id.fragment_sync_account_tv_info_user)
                .setCompoundDrawablesWithIntrinsicBounds(
                    Utilities.getDrawable(context, R.drawable.pritelio_ic_arrow_collapse),
                    null, null, null
                )
        }
        // Toggles the info section from its current visibility; showHideInfo keeps the arrow icon
        // in step with it.
        requireView().findViewById<TextView>(R.id.fragment_sync_account_tv_info_user)
            .setOnClickListener {
                if (requireView().findViewById<LinearLayout>(R.id.fragment_sync_account_ll_info_user).visibility == View.VISIBLE) {
                    showHideInfo(false)
                } else {
                    showHideInfo(true)
                }
            }

        // thong tin moi
        updateViewSyncAccount()

        // Profile fields are filled only while visible, and updateViewSyncAccount has just decided
        // visibility from isRequireMoreInfo.
        if (requireView().findViewById<EditText>(R.id.fragment_sync_account_ed_fullname).visibility == View.VISIBLE) {
            if (user.displayName.isNullOrEmpty().not()) {
                requireView().findViewById<EditText>(R.id.fragment_sync_account_ed_fullname).setText(user.displayName)
            }
        }

        if (requireView().findViewById<EditViewClickDrawable>(R.id.fragment_sync_account_ed_dob).visibility == View.VISIBLE) {
            if (user.birthDay.isNullOrEmpty().not()) {
                requireView().findViewById<EditViewClickDrawable>(R.id.fragment_sync_account_ed_dob)
                    .setText(user.birthDay)
            }
        }

        if (requireView().findViewById<EditText>(R.id.fragment_sync_account_ed_address).visibility == View.VISIBLE) {
            if (user.address.isNullOrEmpty().not()) {
                requireView().findViewById<EditText>(R.id.fragment_sync_account_ed_address).setText(user.address)
            }
        }

        if (requireView().findViewById<RadioGroup>(R.id.fragment_sync_account_rg_gender).visibility == View.VISIBLE) {
            // The gender is compared as text, ignoring case: "1" checks male, "2" female and "3"
            // other. Any other value leaves the group unchecked, which getGender later reports as
            // an empty string.
            if ("1".equals(user.gender.toString(), true)) {
                requireView().findViewById<RadioButton>(R.id.fragment_sync_account_rdo_male).isChecked =
                    true
            }

            if ("2".equals(user.gender.toString(), true)) {
                requireView().findViewById<RadioButton>(R.id.fragment_sync_account_rdo_female).isChecked =
                    true
            }

            if ("3".equals(user.gender.toString(), true)) {
                requireView().findViewById<RadioButton>(R.id.fragment_sync_account_rdo_other).isChecked =
                    true
            }
        }

        // Go on a confirm field hides the keyboard and installs the focus-redirect listeners. Only
        // then does it validate, so the focus requests made during validation are steered towards
        // fields in error.
        requireView().findViewById<EditText>(R.id.fragment_sync_account_ed_Confirmpass)
            .setOnEditorActionListener { v, actionId, event ->
                if (actionId == EditorInfo.IME_ACTION_GO) {
                    Utilities.forceHideKeyboard(activity, null)
                    proccessFocusGo()
                    processSynAccount()
                }

                false
            }

        requireView().findViewById<EditText>(R.id.fragment_sync_account_portrait_ed_Confirmpass)
            .setOnEditorActionListener { v, actionId, event ->
                if (actionId == EditorInfo.IME_ACTION_GO) {
                    Utilities.forceHideKeyboard(activity, null)
                    proccessFocusGo()
                    processSynAccount()
                }

                false
            }

        // Back and close both finish the whole host activity, not only this fragment.
        requireView().findViewById<ImageView>(R.id.pritelio_sync_back).setOnClickListener {
            activity?.finish()
        }
        requireView().findViewById<ImageView>(R.id.pritelio_sync_close).setOnClickListener{
            activity?.finish()
        }



        resize(requireView().findViewById<RelativeLayout>(R.id.pritelio_sync_main))
    }

    /**
     * Replaces the focus listeners on the account, password and landscape confirm fields with
     * empty ones. This undoes what proccessFocusGo installed, so ordinary focus changes no longer
     * jump between fields.
     */
    private fun clearFocusView() {
        requireView().findViewById<EditText>(R.id.fragment_sync_account_ed_account)
            .onFocusChangeListener = OnFocusChangeListener { v, hasFocus ->

        }

        requireView().findViewById<EditText>(R.id.fragment_sync_account_ed_pass).onFocusChangeListener =
            OnFocusChangeListener { v, hasFocus ->

            }

        requireView().findViewById<EditText>(R.id.fragment_sync_account_ed_Confirmpass).onFocusChangeListener =
            OnFocusChangeListener { v, hasFocus ->

            }

        requireView().findViewById<EditText>(R.id.fragment_sync_account_ed_account)
            .onFocusChangeListener = OnFocusChangeListener { v, hasFocus ->

        }
    }

    /**
     * Hides the keyboard even when a request is already running, then returns while loading. Only
     * a form that passes validateSyncAccount starts the username and password step.
     */
    private fun processSynAccount() {
        Utilities.forceHideKeyboard(activity, null)

        if (isLoadingData()) {
            return
        }

        if (validateSyncAccount()) {
            nextState(STATE_SYNC_ACCOUNT)
        }
    }

    /**
     * Clears haveAction and installs focus listeners on the password field and on the visible
     * confirm field. When one of them gains focus without a user touch, it moves focus to a field
     * showing an error, with the account field checked first. Example: if the account has an
     * error, automatic focus on the password is sent back to the account field.
     */
    private fun proccessFocusGo() {
        haveAction = false

        // When the password field gains focus, an account error moves focus to the account field.
        // Otherwise, a confirm-field error with no password error moves it to the visible confirm
        // field.
        requireView().findViewById<EditText>(R.id.fragment_sync_account_ed_pass).onFocusChangeListener =
            OnFocusChangeListener { v, hasFocus ->
                if (hasFocus && !haveAction) {
                    if (requireView().findViewById<EditText>(R.id.fragment_sync_account_ed_account).error.isNullOrEmpty()
                            .not()
                    ) {
                        requireView().findViewById<EditText>(R.id.fragment_sync_account_ed_pass).clearFocus()
                        requireView().findViewById<EditText>(R.id.fragment_sync_account_ed_account).requestFocus()
                    } else {
                        requireView().findViewById<EditText>(R.id.fragment_sync_account_ed_account).clearFocus()

                        if (requireView().findViewById<RelativeLayout>(R.id.fragment_sync_account_el_confirmPassword).visibility == View.VISIBLE) {
                            if (requireView().findViewById<EditText>(R.id.fragment_sync_account_ed_Confirmpass).error.isNullOrEmpty()
                                    .not()
                                    && requireView().findViewById<EditText>(R.id.fragment_sync_account_ed_pass).error.isNullOrEmpty()
                            ) {
                                requireView().findViewById<EditText>(R.id.fragment_sync_account_ed_pass).clearFocus()
                                requireView().findViewById<EditText>(R.id.fragment_sync_account_ed_Confirmpass)
                                    .requestFocus()
                            }
                        }

                        if (requireView().findViewById<RelativeLayout>(R.id.fragment_sync_account_portrait_el_confirmPassword).visibility == View.VISIBLE) {
                            if (requireView().findViewById<EditText>(R.id.fragment_sync_account_portrait_ed_Confirmpass).error.isNullOrEmpty()
                                    .not()
                                    && requireView().findViewById<EditText>(R.id.fragment_sync_account_ed_pass).error.isNullOrEmpty()
                            ) {
                                requireView().findViewById<EditText>(R.id.fragment_sync_account_ed_pass).clearFocus()
                                requireView().findViewById<EditText>(R.id.fragment_sync_account_portrait_ed_Confirmpass)
                                    .requestFocus()
                            }
                        }
                    }
                }
            }

        // When a confirm field gains focus, an account error wins; otherwise a password error
        // moves focus to the password field. Only the confirm field that is visible now gets this
        // listener.
        if (requireView().findViewById<RelativeLayout>(R.id.fragment_sync_account_el_confirmPassword).visibility == View.VISIBLE) {
            requireView().findViewById<EditText>(R.id.fragment_sync_account_ed_Confirmpass).onFocusChangeListener =
                OnFocusChangeListener { v, hasFocus ->
                    if (hasFocus && !haveAction) {
                        if (requireView().findViewById<EditText>(R.id.fragment_sync_account_ed_account).error.isNullOrEmpty()
                                .not()
                        ) {
                            requireView().findViewById<EditText>(R.id.fragment_sync_account_ed_Confirmpass).clearFocus()
                            requireView().findViewById<EditText>(R.id.fragment_sync_account_ed_account).requestFocus()
                        } else {
                            if (requireView().findViewById<EditText>(R.id.fragment_sync_account_ed_pass).error.isNullOrEmpty()
                                    .not()
                            ) {
                                requireView().findViewById<EditText>(R.id.fragment_sync_account_ed_Confirmpass).clearFocus()
                                requireView().findViewById<EditText>(R.id.fragment_sync_account_ed_pass).requestFocus()
                            }
                        }
                    }
                }
        }

        if (requireView().findViewById<RelativeLayout>(R.id.fragment_sync_account_portrait_el_confirmPassword).visibility == View.VISIBLE) {
            requireView().findViewById<EditText>(R.id.fragment_sync_account_portrait_ed_Confirmpass).onFocusChangeListener =
                OnFocusChangeListener { v, hasFocus ->
                    if (hasFocus && !haveAction) {
                        if (requireView().findViewById<EditText>(R.id.fragment_sync_account_ed_account).error.isNullOrEmpty()
                                .not()
                        ) {
                            requireView().findViewById<EditText>(R.id.fragment_sync_account_portrait_ed_Confirmpass)
                                .clearFocus()
                            requireView().findViewById<EditText>(R.id.fragment_sync_account_ed_account)
                                .requestFocus()
                        } else {
                            if (requireView().findViewById<EditText>(R.id.fragment_sync_account_ed_pass).error.isNullOrEmpty()
                                    .not()
                            ) {
                                requireView().findViewById<EditText>(R.id.fragment_sync_account_portrait_ed_Confirmpass)
                                    .clearFocus()
                                requireView().findViewById<EditText>(R.id.fragment_sync_account_ed_pass).requestFocus()
                            }
                        }
                    }
                }
        }
    }

    /**
     * Applies the portrait layout, then registers a block on each of the two input containers.
     * Each block stores that container's measured pixel height and calls changeViewOrientation,
     * which acts once both heights are non-zero.
     */
    override fun onStart() {
        super.onStart()
        updateLogo()

        if (requireView().findViewById<LinearLayout>(R.id.fragment_sync_ll_input) != null) {
            requireView().findViewById<LinearLayout>(R.id.fragment_sync_ll_input)
                .onInitialized {
                    heightScroll =
                        requireView().findViewById<LinearLayout>(R.id.fragment_sync_ll_input).height
                    changeViewOrientation()
                }
        }

        if (requireView().findViewById<LinearLayout>(R.id.fragment_sync_ll_main_input) != null) {
            requireView().findViewById<LinearLayout>(R.id.fragment_sync_ll_main_input)
                .onInitialized {
                    heightInput =
                        requireView().findViewById<LinearLayout>(R.id.fragment_sync_ll_main_input).height
                    changeViewOrientation()
                }
        }
    }

    /**
     * Shows or hides the info section and sets the header arrow to match: the expand icon when
     * shown, the collapse icon when hidden.
     */
    private fun showHideInfo(isShow: Boolean) {
        if (!isShow) {
            requireView().findViewById<LinearLayout>(R.id.fragment_sync_account_ll_info_user).visibility = View.GONE

            requireView().findViewById<TextView>(R.id.fragment_sync_account_tv_info_user)
                .setCompoundDrawablesWithIntrinsicBounds(
                    Utilities.getDrawable(context, R.drawable.pritelio_ic_arrow_collapse),
                    null, null, null
                )
        } else {
            requireView().findViewById<LinearLayout>(R.id.fragment_sync_account_ll_info_user).visibility = View.VISIBLE

            requireView().findViewById<TextView>(R.id.fragment_sync_account_tv_info_user)
                .setCompoundDrawablesWithIntrinsicBounds(
                    Utilities.getDrawable(context, R.drawable.pritelio_ic_arrow_expand),
                    null, null, null
                )
        }
    }

    /**
     * Called from the Facebook success callback. Without network it hides loading, sets
     * STATE_COMPLETE and stops. Otherwise it sends the Facebook id and token, the device id,
     * config.user_SynDevice_FromFacebook and the request time. It adds a HashUtils signature over
     * the token, id, device id, time and app secret key.
     */
    private fun syncAccountFacebook(facebookID: String, fbAccessToken: String) {
        if (!NetworkUtils.isNetworkConnected(context!!)) {
            hideLoading()
            currentState = STATE_COMPLETE
            showToast(getString(R.string.pritelio_text_no_network))
            return
        }

        if (AccountManager.getInstance().configs == null) {
            return
        }

        val requestTime = DateTimeUtils.getCurrentTimeString()
        val config = AccountManager.getInstance().configs

        if (config != null) {
            val deviceID = DeviceUtils.getDeviceID(context!!)

            showLoading()
            presenter.getSyncAccountFacebook(
                facebookID,
                fbAccessToken,
                deviceID,
                config.user_SynDevice_FromFacebook,
                requestTime,
                HashUtils.getHashCodeSyncAccountFacebook(fbAccessToken, facebookID, deviceID, requestTime, AteGameSDK.appSecretKey)
            ) { user, error ->
                hideLoading()
                // The state is closed before the result is handled, so the form can accept a new
                // request even from within onSyncSuccess. actionState here only hides loading and
                // leaves currentState at STATE_INIT.
                currentState = STATE_COMPLETE
                actionState()

                if (user != null) {
                    // The returned user is marked with setSave(true) before the listener receives
                    // it. The "{s}" placeholder in the success text is replaced with the user's
                    // display name.
                    user.setSave(true)
                    showToast(getString(R.string.pritelio_text_sync_account_success).replace("{s}", user.getDisplayName(), false))
                    authListener?.onSyncSuccess(user)

                    // track
                    val propertiesLog = JSONObject()
                    propertiesLog.put("username", user.userName)
                    propertiesLog.put("userid", user.userId)
                    Utilities.trackEventCount(
                        context, getString(R.string.pritelio_event_sync_fb_success),
                        propertiesLog
                    )
                } else {
                    // error is nullable, so the toast and the log may get a null message.
                    // JSONObject.put with a null value removes the key, so the failure event then
                    // carries no error property.
                    showToast(error?.message)
                    // track
                    val propertiesLog = JSONObject()
                    propertiesLog.put("error", error?.message)
                    Utilities.trackEventCount(context, getString(R.string.pritelio_event_sync_fb_failed), propertiesLog)
                }
            }
        }
    }
    /**
     * Google counterpart of syncAccountFacebook, fed by handleSignInResult with the account id and
     * ID token. It sends config.user_SynDevice_FromGoogle and the Google signature. Its callback
     * handles state, saving, the toast, the listener and tracking in the same order.
     */
    private fun syncAccountGoogle(googleID: String, googleTokenID: String) {
        if (!NetworkUtils.isNetworkConnected(context!!)) {
            hideLoading()
            currentState = STATE_COMPLETE
            showToast(getString(R.string.pritelio_text_no_network))
            return
        }

        if (AccountManager.getInstance().configs == null) {
            return
        }

        showLoading()
        val requestTime = DateTimeUtils.getCurrentTimeString()
        val config = AccountManager.getInstance().configs

        if (config != null) {
            val deviceID = DeviceUtils.getDeviceID(context!!)

            presenter.getSyncAccountGoogle(
                googleID,
                googleTokenID,
                deviceID,
                config.user_SynDevice_FromGoogle,
                requestTime,
                HashUtils.getHashCodeSyncAccountGoogle(googleTokenID, googleID, deviceID, requestTime, AteGameSDK.appSecretKey)
            ) { user, error ->
                hideLoading()
                currentState = STATE_COMPLETE
                actionState()

                if (user != null) {
                    user.setSave(true)
                    showToast(getString(R.string.pritelio_text_sync_account_success).replace("{s}", user.getDisplayName(), false))
                    authListener?.onSyncSuccess(user)

                    // track
                    val propertiesLog = JSONObject()
                    propertiesLog.put("username", user.userName)
                    propertiesLog.put("userid", user.userId)
                    Utilities.trackEventCount(
                        context, getString(R.string.pritelio_event_sync_gg_success),
                        propertiesLog
                    )
                } else {
                    showToast(error?.message)
                    // track
                    val propertiesLog = JSONObject()
                    propertiesLog.put("error", error?.message)
                    Utilities.trackEventCount(context, getString(R.string.pritelio_event_sync_gg_failed), propertiesLog)
                }
            }
        }
    }
    /**
     * Maps the checked radio button to the codes "1", "2" and "3" used by the prefill in initView.
     * With no button checked it returns an empty string.
     */
    private fun getGender(): String {
        return if (requireView().findViewById<RadioButton>(R.id.fragment_sync_account_rdo_male).isChecked) {
            "1"
        } else if (requireView().findViewById<RadioButton>(R.id.fragment_sync_account_rdo_female).isChecked) {
            "2"
        } else if (requireView().findViewById<RadioButton>(R.id.fragment_sync_account_rdo_other).isChecked) {
            "3"
        } else ""
    }

    /**
     * Sends the username and password sync, with the same network and config guards as the social
     * paths. Every form field is read, hidden ones included, so a field that updateViewSyncAccount
     * hid is sent with whatever text it holds.
     */
    private fun syncAccount() {
        if (!NetworkUtils.isNetworkConnected(context!!)) {
            hideLoading()
            currentState = STATE_COMPLETE
            showToast(getString(R.string.pritelio_text_no_network))
            return
        }

        if (AccountManager.getInstance().configs == null) {
            return
        }

        showLoading()

        val requestTime = DateTimeUtils.getCurrentTimeString()
        val config = AccountManager.getInstance().configs

        if (config != null) {
            val username = requireView().findViewById<EditText>(R.id.fragment_sync_account_ed_account).text.toString()
            val password = requireView().findViewById<EditText>(R.id.fragment_sync_account_ed_pass).text.toString()
            // Only the HashUtils.md5 result of the password is used from here on. It is sent, and
            // it also enters the request signature together with the username, email, device id
            // and time.
            val password_MD5 = HashUtils.md5(password)
            val phone = requireView().findViewById<EditText>(R.id.fragment_sync_account_ed_phone).text.toString()
            val email = requireView().findViewById<EditText>(R.id.fragment_sync_account_ed_email).text.toString()
            val fullname = requireView().findViewById<EditText>(R.id.fragment_sync_account_ed_fullname).text.toString()
            val dob = requireView().findViewById<EditViewClickDrawable>(R.id.fragment_sync_account_ed_dob).text.toString()
            val id = requireView().findViewById<EditText>(R.id.fragment_sync_account_ed_id).text.toString()
            val dateid = requireView().findViewById<EditViewClickDrawable>(R.id.fragment_sync_account_ed_date_id).text.toString()
            val address = requireView().findViewById<EditText>(R.id.fragment_sync_account_ed_address).text.toString()
            val gender = getGender()

            val deviceID = DeviceUtils.getDeviceID(context!!)

            // user.accountType and accessToken both come from the User given to newInstance;
            // config.user_SynUser comes from the stored config.
            presenter.getSyncAccount(
                user.accountType,
                deviceID,
                username,
                password_MD5,
                email,
                phone,
                fullname,
                dob,
                id,
                dateid,
                address,
                gender,
                accessToken,
                config.user_SynUser,
                requestTime,
                HashUtils.getHashCodeSyncAccount(username, email, password_MD5, deviceID, requestTime, AteGameSDK.appSecretKey)
            ) { user, error ->
                hideLoading()
                currentState = STATE_COMPLETE
                actionState()

                if (user != null) {
                    user.setSave(true)
                    showToast(getString(R.string.pritelio_text_sync_account_success).replace("{s}", user.getDisplayName(), false))
                    authListener?.onSyncSuccess(user)

                    // track
                    val propertiesLog = JSONObject()
                    propertiesLog.put("username", user.userName)
                    propertiesLog.put("userid", user.userId)
                    Utilities.trackEventCount(
                        context, getString(R.string.pritelio_event_sync_success),
                        propertiesLog
                    )
                } else {
                    showToast(error?.message)
                    // track
                    val propertiesLog = JSONObject()
                    propertiesLog.put("error", error?.message)
                    Utilities.trackEventCount(context, getString(R.string.pritelio_event_sync_failed), propertiesLog)
                }
            }
        }
    }

    /**
     * Reads isRequireMoreInfo and treats missing configs as 0. Value 1 shows the id, id date,
     * birth date, address, full name and gender fields; any other value hides them. Value 0 also
     * collapses the info section and gives phone and email optional hints; any non-zero value
     * expands it and uses the required hints.
     */
    private fun updateViewSyncAccount() {
        val isRequireMoreInfo = if (AccountManager.getInstance().configs == null) {
            0
        } else {
            AccountManager.getInstance().configs!!.isRequireMoreInfo
        }

        // the view may not exist yet (e.g. when called from onAttach)
        if (view?.findViewById<EditText>(R.id.fragment_sync_account_ed_phone) == null) {
            return
        }

        if (isRequireMoreInfo == 1) {
            requireView().findViewById<EditText>(R.id.fragment_sync_account_ed_id)?.visibility = View.VISIBLE
            requireView().findViewById<EditViewClickDrawable>(R.id.fragment_sync_account_ed_date_id)?.visibility =
                View.VISIBLE
            requireView().findViewById<EditViewClickDrawable>(R.id.fragment_sync_account_ed_dob)?.visibility =
                View.VISIBLE
            requireView().findViewById<EditText>(R.id.fragment_sync_account_ed_address)?.visibility =
                View.VISIBLE
            requireView().findViewById<EditText>(R.id.fragment_sync_account_ed_fullname)?.visibility =
                View.VISIBLE
            requireView().findViewById<RadioGroup>(R.id.fragment_sync_account_rg_gender)?.visibility =
                View.VISIBLE
        } else {
            requireView().findViewById<EditText>(R.id.fragment_sync_account_ed_id)?.visibility = View.GONE
            requireView().findViewById<EditViewClickDrawable>(R.id.fragment_sync_account_ed_date_id)?.visibility =
                View.GONE
            requireView().findViewById<EditViewClickDrawable>(R.id.fragment_sync_account_ed_dob)?.visibility =
                View.GONE
            requireView().findViewById<EditText>(R.id.fragment_sync_account_ed_address)?.visibility = View.GONE
            requireView().findViewById<EditText>(R.id.fragment_sync_account_ed_fullname)?.visibility =
                View.GONE
            requireView().findViewById<RadioGroup>(R.id.fragment_sync_account_rg_gender)?.visibility =
                View.GONE
        }

        if (isRequireMoreInfo == 0) {
            showHideInfo(false)
            requireView().findViewById<EditText>(R.id.fragment_sync_account_ed_phone)
                .setHint(getString(R.string.pritelio_text_hint_phone_optional))
            requireView().findViewById<EditText>(R.id.fragment_sync_account_ed_email)
                .setHint(getString(R.string.pritelio_text_hint_email_optional))
        } else {
            showHideInfo(true)
            requireView().findViewById<EditText>(R.id.fragment_sync_account_ed_phone)
                .setHint(getString(R.string.pritelio_text_hint_phone))
            requireView().findViewById<EditText>(R.id.fragment_sync_account_ed_email)
                .setHint(getString(R.string.pritelio_text_hint_email))
        }
    }

    /**
     * Fetches the remote config, signed by HashUtils from the device id, the time and the app
     * secret key. It returns at once when detached. Without network it clears loading and sets
     * STATE_COMPLETE.
     */
    private fun getConfig() {
        if (context == null) {
            return
        }

        if (!NetworkUtils.isNetworkConnected(context!!)) {
            hideLoading()
            currentState = STATE_COMPLETE
            showToast(getString(R.string.pritelio_text_no_network))
            return
        }

        showLoading()
        val requestTime = DateTimeUtils.getCurrentTimeString()
        val deviceID = DeviceUtils.getDeviceID(context!!)
        presenter.getConfig(
            deviceID,
            requestTime,
            HashUtils.getHashCodeConfig(deviceID, requestTime, AteGameSDK.appSecretKey)
        ) { config, error ->
            hideLoading()
            // On failure, currentState stays at STATE_INIT so new requests are accepted. On
            // success the config is stored and saved, and the form and the activity's news view
            // are refreshed. Only then does actionState run the step that was waiting.
            currentState = STATE_INIT

            if (config != null) {
                currentState = STATE_COMPLETE
                AccountManager.getInstance().configs = config
                AccountManager.getInstance().savePreviousConfig(config)
                updateViewSyncAccount()

                // The cast requires the host to be an AteGameActivity; any other host type would
                // throw ClassCastException here.
                if (activity != null) {
                    (activity as AteGameActivity).updateVisibleNews()
                }

                actionState()
            } else {
                hideLoading()
            }
        }
    }

    /**
     * Runs every check without stopping at the first failure, so all errors show at once, and
     * returns whether all checks passed. Focus is parked on the sync button first, so focus then
     * changes only through the checks below. The last requestFocus keeps focus, so an account
     * error wins over password and confirm errors.
     */
    fun validateSyncAccount(): Boolean {
        requireView().findViewById<EditText>(R.id.fragment_sync_account_ed_pass).clearFocus()
        requireView().findViewById<EditText>(R.id.fragment_sync_account_ed_Confirmpass).clearFocus()
        requireView().findViewById<EditText>(R.id.fragment_sync_account_portrait_ed_Confirmpass).clearFocus()
        requireView().findViewById<EditText>(R.id.fragment_sync_account_ed_account).clearFocus()
        requireView().findViewById<TextView>(R.id.fragment_sync_account_tv_sync).requestFocus()

        val isRequireMoreInfo = if (AccountManager.getInstance().configs == null) {
            0
        } else {
            AccountManager.getInstance().configs!!.isRequireMoreInfo
        }

        var isValid = true
        var errorMessage = ""

        // JSONObject.put replaces the value under an existing key, so the tracked "error" ends up
        // holding only the last failing message.
        val propertiesLog = JSONObject()

        Utilities.trackEventCount(context, getString(R.string.pritelio_event_sync_validate), null)

        // Visibility decides which profile checks run, so hidden fields are never validated. A
        // true result from Utilities.showCheckTextEmpty is treated as an empty field and a
        // failure.
        if (requireView().findViewById<EditText>(R.id.fragment_sync_account_ed_address).visibility == View.VISIBLE) {
            if (Utilities.showCheckTextEmpty(
                    activity,
                    requireView().findViewById<EditText>(R.id.fragment_sync_account_ed_address), getString(R.string.pritelio_text_warning_empty_address)
                )
            ) {
                isValid = false
                propertiesLog.put("error", getString(R.string.pritelio_text_warning_empty_address))
            }
        }

        if ((requireView().findViewById<EditViewClickDrawable>(R.id.fragment_sync_account_ed_date_id)).visibility == View.VISIBLE) {
            if (Utilities
                    .showCheckTextEmpty(
                        activity,
                        requireView().findViewById<EditViewClickDrawable>(
                            R.id.fragment_sync_account_ed_date_id
                        ), getString(R.string.pritelio_text_warning_empty_date_id)
                    )
            ) {
                isValid = false
                propertiesLog.put("error", getString(R.string.pritelio_text_warning_empty_date_id))
            } else {
                // A non-empty date is also rejected when Utilities.parseDate returns null for it.
                if (Utilities
                        .parseDate(
                            requireView().findViewById<EditViewClickDrawable>(
                                R.id.fragment_sync_account_ed_date_id
                            ).text.toString()
                        ) == null
                ) {
                    Utilities
                        .setError(
                            requireView().findViewById<EditViewClickDrawable>(
                                R.id.fragment_sync_account_ed_date_id
                            ), getString(R.string.pritelio_text_invalid_date_id)
                        )

                    isValid = false
                    propertiesLog.put("error", getString(R.string.pritelio_text_invalid_date_id))
                }
            }
        }

        if (requireView().findViewById<EditText>(R.id.fragment_sync_account_ed_id).visibility == View.VISIBLE) {
            if (Utilities.showCheckTextEmpty(
                    activity,
                    requireView().findViewById<EditText>(R.id.fragment_sync_account_ed_id), getString(R.string.pritelio_text_warning_empty_id)
                )
            ) {
                isValid = false
                propertiesLog.put("error", getString(R.string.pritelio_text_warning_empty_id))
            }
        }

        if (requireView().findViewById<EditText>(R.id.fragment_sync_account_ed_fullname).visibility == View.VISIBLE) {
            if (Utilities.showCheckTextEmpty(
                    activity,
                    requireView().findViewById<EditText>(R.id.fragment_sync_account_ed_fullname), getString(R.string.pritelio_text_warning_empty_fullname)
                )
            ) {
                isValid = false
                propertiesLog.put("error", getString(R.string.pritelio_text_warning_empty_fullname))
            } else {
                errorMessage = ""
                val fullname =
                    requireView().findViewById<EditText>(R.id.fragment_sync_account_ed_fullname).text.toString()

                // The full name must be 6 to 60 characters long, inclusive: 5 fails, 60 passes and
                // 61 fails.
                if (fullname.length >= 6 && fullname.length <= 60) {
                } else {
                    errorMessage = getString(R.string.pritelio_text_warning_invalid_fullname)
                    isValid = false
                }

                if (errorMessage.isNotEmpty()) {
                    Utilities.setError(
                        requireView().findViewById<EditText>(
                            R.id.fragment_sync_account_ed_fullname
                        ), errorMessage
                    )
                    propertiesLog.put("error", errorMessage)
                }
            }
        }

        if ((requireView().findViewById<EditViewClickDrawable>(R.id.fragment_sync_account_ed_dob)).visibility == View.VISIBLE) {
            if (Utilities
                    .showCheckTextEmpty(
                        activity,
                        requireView().findViewById<EditViewClickDrawable>(
                            R.id.fragment_sync_account_ed_dob
                        ), getString(R.string.pritelio_text_warning_empty_dob)
                    )
            ) {
                isValid = false
                propertiesLog.put("error", getString(R.string.pritelio_text_warning_empty_dob))
            } else {
                if (Utilities
                        .parseDate(
                            requireView().findViewById<EditViewClickDrawable>(
                                R.id.fragment_sync_account_ed_dob
                            ).text.toString()
                        ) == null
                ) {
                    Utilities
                        .setError(
                            requireView().findViewById<EditViewClickDrawable>(
                                R.id.fragment_sync_account_ed_dob
                            ), getString(R.string.pritelio_text_invalid_dob)
                        )

                    isValid = false
                    propertiesLog.put("error", getString(R.string.pritelio_text_invalid_dob))
                }
            }
        }

        // With isRequireMoreInfo 1 or 2, email and phone become required; with 0 they are checked
        // only when filled in.
        if (isRequireMoreInfo == 1 || isRequireMoreInfo == 2) {
            if (Utilities.showCheckTextEmpty(
                    activity,
                    requireView().findViewById<EditText>(R.id.fragment_sync_account_ed_email), getString(R.string.pritelio_text_warning_empty_email)
                )
            ) {
                isValid = false
                propertiesLog.put("error", getString(R.string.pritelio_text_warning_empty_email))
            }
        }

        // A filled email must pass Utilities.isEmailAddress; an empty email skips this check.
        if (!Utilities.isStringNullOrEmpty(requireView().findViewById<EditText>(R.id.fragment_sync_account_ed_email).text.toString())
            && !Utilities.isEmailAddress(requireView().findViewById<EditText>(R.id.fragment_sync_account_ed_email).text.toString())
        ) {
            isValid = false
            Utilities.setError(
                requireView().findViewById<EditText>(R.id.fragment_sync_account_ed_email), getString(
                    R.string.pritelio_text_invalid_email
                )
            )
            propertiesLog.put("error", getString(R.string.pritelio_text_invalid_email))
        }

        if (isRequireMoreInfo == 1 || isRequireMoreInfo == 2) {
            if (Utilities.showCheckTextEmpty(
                    activity,
                    requireView().findViewById<EditText>(R.id.fragment_sync_account_ed_phone),
                    getString(R.string.pritelio_text_warning_empty_phone)
                )
            ) {
                isValid = false
                propertiesLog.put("error", getString(R.string.pritelio_text_warning_empty_phone))
            }
        }

        // A true result from showCheckPhoneNumber marks the phone invalid; an empty phone is not
        // checked here.
        if (!Utilities.isStringNullOrEmpty(requireView().findViewById<EditText>(R.id.fragment_sync_account_ed_phone).text.toString())
            && Utilities.showCheckPhoneNumber(
                activity,
                requireView().findViewById<EditText>(R.id.fragment_sync_account_ed_phone),
                requireView().findViewById<EditText>(R.id.fragment_sync_account_ed_phone).text.toString(),
                getString(R.string.pritelio_invalid_phone)
            )
        ) {
            isValid = false
            propertiesLog.put("error", getString(R.string.pritelio_invalid_phone))
        }

        if (!Utilities.isStringNullOrEmpty(requireView().findViewById<EditText>(R.id.fragment_sync_account_ed_email).text.toString())
            && !Utilities.isEmailAddress(requireView().findViewById<EditText>(R.id.fragment_sync_account_ed_email).text.toString())
        ) {
            isValid = false
            Utilities.setError(
                requireView().findViewById<EditText>(R.id.fragment_sync_account_ed_email), getString(
                    R.string.pritelio_text_invalid_email
                )
            )
            propertiesLog.put("error", getString(R.string.pritelio_text_invalid_email))
        }

        // Kiem tra phone number khi nhap
        if (!Utilities.isStringNullOrEmpty(requireView().findViewById<EditText>(R.id.fragment_sync_account_ed_phone).text.toString())
            && Utilities.showCheckPhoneNumber(
                activity,
                requireView().findViewById<EditText>(R.id.fragment_sync_account_ed_phone),
                requireView().findViewById<EditText>(R.id.fragment_sync_account_ed_phone).text.toString(),
                getString(R.string.pritelio_invalid_phone)
            )
        ) {
            isValid = false
            propertiesLog.put("error", getString(R.string.pritelio_invalid_phone))
        }

        // Mat khau va nhap lai mat khau
        if (requireView().findViewById<RelativeLayout>(R.id.fragment_sync_account_el_confirmPassword).visibility == View.VISIBLE) {
            // Only the visible confirm field is compared. It must equal the password exactly,
            // including case and spaces: "abc123" against "abc124" fails.
            if (requireView().findViewById<EditText>(R.id.fragment_sync_account_ed_pass).text.toString()
                != requireView().findViewById<EditText>(R.id.fragment_sync_account_ed_Confirmpass).text.toString()
            ) {
                Utilities
                    .setError(
                        requireView().findViewById<EditText>(R.id.fragment_sync_account_ed_Confirmpass),
                        getString(R.string.pritelio_text_invalid_confirm_pass)
                    )
                requireView().findViewById<EditText>(R.id.fragment_sync_account_ed_Confirmpass).requestFocus()
                isValid = false
                propertiesLog.put("error", getString(R.string.pritelio_text_invalid_confirm_pass))
            }
        }

        if (requireView().findViewById<RelativeLayout>(R.id.fragment_sync_account_portrait_el_confirmPassword).visibility == View.VISIBLE) {
            if (requireView().findViewById<EditText>(R.id.fragment_sync_account_ed_pass).text.toString()
                != requireView().findViewById<EditText>(R.id.fragment_sync_account_portrait_ed_Confirmpass).text.toString()
            ) {
                Utilities
                    .setError(
                        requireView().findViewById<EditText>(R.id.fragment_sync_account_portrait_ed_Confirmpass),
                        getString(R.string.pritelio_text_invalid_confirm_pass)
                    )
                requireView().findViewById<EditText>(R.id.fragment_sync_account_portrait_ed_Confirmpass)
                    .requestFocus()
                isValid = false
                propertiesLog.put("error", getString(R.string.pritelio_text_invalid_confirm_pass))
            }
        }

        if (Utilities.showCheckTextEmpty(
                activity,
                requireView().findViewById<EditText>(R.id.fragment_sync_account_ed_pass), getString(R.string.pritelio_text_warning_empty_pass)
            )
        ) {
            requireView().findViewById<EditText>(R.id.fragment_sync_account_ed_pass).requestFocus()

            isValid = false
            propertiesLog.put("error", getString(R.string.pritelio_text_warning_empty_pass))
        } else {
            errorMessage = ""
            val pass = requireView().findViewById<EditText>(R.id.fragment_sync_account_ed_pass).text.toString()

            // The password must be 6 to 32 characters long, inclusive: 5 fails, 32 passes and 33
            // fails.
            if (pass.length in 6..32) {
            } else {
                errorMessage = getString(R.string.pritelio_text_warning_invalid_pass)
            }

            if (errorMessage.isNotEmpty()) {
                Utilities.setError(requireView().findViewById<EditText>(R.id.fragment_sync_account_ed_pass), errorMessage)
                requireView().findViewById<EditText>(R.id.fragment_sync_account_ed_pass).requestFocus()
                isValid = false
                propertiesLog.put("error", errorMessage)
            }

            // The validation success or failure event is sent only from this branch, after the
            // password checks and before the account check. An empty password sends neither event.
            if (isValid) {
                Utilities.trackEventCount(
                    context,
                    getString(R.string.pritelio_event_sync_validate_success), propertiesLog
                )
            } else {
                Utilities.trackEventCount(
                    context, getString(R.string.pritelio_event_sync_validate_failed),
                    propertiesLog
                )
            }
        }

        // An empty account re-enables the field and moves focus and the cursor to it. This failure
        // adds no tracking property.
        if (Utilities.showCheckTextEmpty(
                activity,
                requireView().findViewById<EditText>(R.id.fragment_sync_account_ed_account), getString(R.string.pritelio_text_warning_empty_account)
            )
        ) {
            requireView().findViewById<EditText>(R.id.fragment_sync_account_ed_pass).clearFocus()
            requireView().findViewById<EditText>(R.id.fragment_sync_account_ed_Confirmpass).clearFocus()
            requireView().findViewById<EditText>(R.id.fragment_sync_account_portrait_ed_Confirmpass).clearFocus()
            requireView().findViewById<EditText>(R.id.fragment_sync_account_ed_account).isEnabled = true
            requireView().findViewById<EditText>(R.id.fragment_sync_account_ed_account).requestFocus()
            requireView().findViewById<EditText>(R.id.fragment_sync_account_ed_account).isCursorVisible = true

            isValid = false
        } else {
            val username = requireView().findViewById<EditText>(R.id.fragment_sync_account_ed_account).text.toString()

            errorMessage = ""

            // Account names need 6 to 32 characters, and each character must be a lowercase letter
            // a to z or a digit. Example: "abc" fails on length, "Player_1" fails on the uppercase
            // P and the underscore, and "player01" passes.
            if (username.length < 6 || username.length > 32) {
                errorMessage = getString(R.string.pritelio_text_warning_invalid_account1)
            } else {
                for (c in username) {
                    if (c !in 'a'..'z' && c !in '0'..'9') {
                        errorMessage = getString(R.string.pritelio_text_warning_invalid_account2)
                    }
                }

                // Within the allowed length, any text that Utilities.isEmailAddress accepts clears
                // the error, even though it contains characters outside a to z and 0 to 9.
                if (Utilities.isEmailAddress(username)) {
                    errorMessage = ""
                }
            }

            if (errorMessage.isNotEmpty()) {
                requireView().findViewById<EditText>(R.id.fragment_sync_account_ed_pass).clearFocus()
                requireView().findViewById<EditText>(R.id.fragment_sync_account_ed_Confirmpass).clearFocus()
                requireView().findViewById<EditText>(R.id.fragment_sync_account_portrait_ed_Confirmpass).clearFocus()
                requireView().findViewById<EditText>(R.id.fragment_sync_account_ed_account).requestFocus()
                Utilities.setError(requireView().findViewById<EditText>(R.id.fragment_sync_account_ed_account), errorMessage)

                isValid = false
            }
        }

        return isValid
    }

    /**
     * This runs before the view exists, so updateViewSyncAccount returns early here. The listener
     * is taken from the parent AuthFragment, then replaced by the AuthFragment in
     * activity_ate_frContainer when there is one, so the container fragment wins if both exist.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        updateViewSyncAccount()

        if (parentFragment != null && parentFragment is AuthFragment) {
            authListener = parentFragment as AuthListener?
        }

        val frag = activity?.supportFragmentManager?.findFragmentById(R.id.activity_ate_frContainer)

        if (frag != null && frag is AuthFragment) {
            authListener = frag
        }
    }

    /**
     * Reads the signed-in account from the result intent. getResult throws ApiException when
     * sign-in failed or was cancelled. A missing id or ID token, or any exception, hides loading,
     * shows the failure text and sets STATE_COMPLETE so another attempt is accepted.
     */
    private fun handleSignInResult(data: Intent?) {
        try {
            val account: GoogleSignInAccount? = GoogleSignIn.getSignedInAccountFromIntent(data).getResult(ApiException::class.java)

            if (account != null) {
                if (account.id != null && account.idToken != null) {
                    syncAccountGoogle(account.id!!, account.idToken!!)
                } else {
                    hideLoading()
                    showToast(getString(R.string.pritelio_text_login_google_failed))
                    currentState = STATE_COMPLETE
                }
            }
        } catch (e: ApiException) {
            hideLoading()
            showToast(getString(R.string.pritelio_text_login_google_failed))
            currentState = STATE_COMPLETE
            Log.d("AteGameSDK Log:", "signInResult:failed code=" + e.statusCode + ": " + e.message)
        } catch (e: Exception) {
            // Any other exception raised while reading the sign-in result is handled the same way
            // as an ApiException.
            hideLoading()
            showToast(getString(R.string.pritelio_text_login_google_failed))
            currentState = STATE_COMPLETE
            Log.d("AteGameSDK Log:", "signInResult:failed = " + e.message)
        }
    }
    /**
     * Facebook's CallbackManager sees every result first, and a true return means it handled the
     * result. Otherwise only RC_SIGN_IN is passed on to the Google handler.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (callbackManagerLoginFB.onActivityResult(requestCode, resultCode, data)) {
            return
        }

        if (requestCode == RC_SIGN_IN) {
            handleSignInResult(data)
        }
    }
    /**
     * Back first dismisses a visible loading view. For users who must sync, it returns false so
     * the press is not consumed here. Otherwise it removes the form and consumes the press.
     */
    override fun onBackPressed(): Boolean {
        if (isShowLoading()) {
            hideLoading()
            return true
        }

        if (checkForceUserSynAccount(user)) {
            return false
        }

        removeFragment()
        return true
    }

    /**
     * A zero-duration animation makes every enter and exit transition of this fragment instant.
     */
    override fun onCreateAnimation(transit: Int, enter: Boolean, nextAnim: Int): Animation {
        val anim = object : Animation() {}
        anim.duration = 0
        return anim
    }
}
