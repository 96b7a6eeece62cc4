/*
 * Runs the login screen of the SDK's sign-in flow. It wires the layout's buttons and fields,
 * checks the typed input, and signs a user in by account and password, Facebook, Google or quick
 * play by device. Every click goes through nextState, which stores the wanted action. That action
 * runs through actionState once the remote config is in AccountManager; if the config is not there
 * yet, getConfig fetches it first. currentState works as a lock: a new action starts only from
 * STATE_INIT or STATE_COMPLETE, and each request callback puts it back there and hides the loading
 * view. Results reach the parent through authListener, and analytics events are tracked for
 * clicks, validation and outcomes.
 */
package com.pritelio.ate.function.authen.login

import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Paint
import android.text.InputType
import android.text.method.HideReturnsTransformationMethod
import android.text.method.PasswordTransformationMethod
import android.util.Log
import android.view.KeyEvent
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
import org.json.JSONException
import org.json.JSONObject
import kotlin.random.Random

/**
 * LoginPresenter sends the network requests. This fragment builds their parameters, which include
 * a time string and a hash over the values made with the app secret key.
 */
class LoginFragment : BaseFragment<LoginPresenter>(){
    companion object{
        fun newInstance(): LoginFragment {
            return LoginFragment()
        }
    }

    override fun getLayoutId(): Int {
        return R.layout.pritelio_fragment_login
    }

    override fun providePresenter(): LoginPresenter {
        return LoginPresenter()
    }

    /**
     * Rechecks the centre layout after rotation. It only resizes if both heights were measured
     * again, because changeViewOrientation sets them back to zero after each use.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        changeViewOrientation()
    }

    /**
     * Both height callbacks call changeViewOrientation, which does nothing until both heights are
     * non-zero. The first callback to arrive stores its height and returns early, and the second
     * one triggers the comparison. The logo layout is refreshed on every start.
     */
    override fun onStart() {
        super.onStart()
        updateLogo()
        requireView().findViewById<LinearLayout>(R.id.fragment_login_ll_input)?.apply {
            onInitialized {
                heightScroll =  requireView().findViewById<LinearLayout>(R.id.fragment_login_ll_input).height
                changeViewOrientation()
            }
        }
        requireView().findViewById<LinearLayout>(R.id.fragment_login_ll_main_input)?.apply {
            onInitialized {
                heightInput = requireView().findViewById<LinearLayout>(R.id.fragment_login_ll_main_input).height
                changeViewOrientation()
            }
        }
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
    }

    /**
     * Null unless the parent is an AuthFragment. Every use goes through ?., so navigation and
     * result calls are dropped when there is no such parent.
     */
    private var authListener: AuthListener? = null
    override fun onAttach(context: Context) {
        super.onAttach(context)

        // The parent is cast to AuthListener only after it is checked to be an AuthFragment, so
        // the cast relies on AuthFragment being an AuthListener.
        if (parentFragment is AuthFragment) {
            authListener = parentFragment as AuthListener
        }
    }

    /**
     * Request code that onActivityResult matches to send the Google sign-in result to
     * handleSignInResult.
     */
    private val RC_SIGN_IN = 1212
    /**
     * Created in init before initFacebook registers the callback on it, and read in
     * onActivityResult. Both uses depend on init having run first.
     */
    private lateinit var callbackManagerLoginFB: CallbackManager
    private lateinit var mGoogleSignInClient: GoogleSignInClient
    /**
     * Heights in pixels captured in onStart. Zero means not measured yet, and
     * changeViewOrientation clears both back to zero after each comparison.
     */
    var heightScroll: Int = 0
    var heightInput: Int = 0
    /**
     * Captcha digits. showCaptcha draws new ones each time it shows the captcha, and
     * validateCaptcha joins the three in order.
     */
    private var captchar1 : Int = Random(System.currentTimeMillis()).nextInt(9)
    private var captchar2 : Int = Random(System.currentTimeMillis()).nextInt(9)
    private var captchar3 : Int = Random(System.currentTimeMillis()).nextInt(9)
    /**
     * Set to true when the user touches either text field and to false by proccessFocusGo. The
     * password focus listener only moves focus back while it is false.
     */
    private var haveAction: Boolean = false
    /**
     * Counts failed password logins in this fragment instance. It is reset on success, and once it
     * is above 10 each further failure shows a fresh captcha.
     */
    private var countLogin: Int = 0
    /**
     * Set from DeviceUtils at the start of the social and quick-play logins and sent with those
     * requests.
     */
    private lateinit var deviceID: String
    /**
     * Acts only on a layout that holds all three logo containers; any other layout returns here
     * untouched. It hides the logo image and the side logos, shows the portrait save row and hides
     * the landscape one, whatever the orientation.
     */
    private fun updateLogo(){
        if (
            requireView().findViewById<LinearLayout>(R.id.fragment_login_ll_logo) == null ||
            requireView().findViewById<LinearLayout>(R.id.fragment_login_ll_logo_left) == null ||
            requireView().findViewById<LinearLayout>(R.id.fragment_login_ll_logo_right) == null
        ) return
        requireView().findViewById<ImageView>(R.id.fragment_login_iv_logo).visibility = View.GONE
        requireView().findViewById<LinearLayout>(R.id.fragment_login_ll_logo_left).visibility = View.GONE
        requireView().findViewById<LinearLayout>(R.id.fragment_login_ll_logo_right).visibility = View.GONE
        requireView().findViewById<LinearLayout>(R.id.fragment_login_ll_save_land).visibility = View.GONE
        requireView().findViewById<LinearLayout>(R.id.fragment_login_ll_save).visibility = View.VISIBLE

        requireView().findViewById<LinearLayout>(R.id.fragment_login_ll_logo_left).visibility = View.GONE
        requireView().findViewById<View>(R.id.fragment_login_spacing_saved).visibility = View.GONE
    }

    /**
     * Picks the height of the centre container from the two measured heights, comparing the scroll
     * height minus 20 with the input height. With scroll 500 and input 470, 480 > 470 gives
     * WRAP_CONTENT. With scroll 480, 460 is not above 470, so MATCH_PARENT fills the space. Both
     * heights are then zeroed, so later calls do nothing until the heights are measured again.
     */
    private fun changeViewOrientation(){
        updateLogo()
        if(requireView().findViewById<LinearLayout>(R.id.fragment_login_ll_input) == null)return
        if (heightScroll == 0 || heightInput == 0) return
        heightScroll -= 20
        if(heightScroll > heightInput) {
            val paramScroll = requireView().findViewById<LinearLayout>(R.id.fragment_login_ll_center).layoutParams as LinearLayout.LayoutParams
            paramScroll.height = LinearLayout.LayoutParams.WRAP_CONTENT
            requireView().findViewById<LinearLayout>(R.id.fragment_login_ll_center).layoutParams = paramScroll
            heightScroll = 0
            heightInput = 0
        }else{
            val paramScroll = requireView().findViewById<LinearLayout>(R.id.fragment_login_ll_center).layoutParams as LinearLayout.LayoutParams
            paramScroll.height = LinearLayout.LayoutParams.MATCH_PARENT
            requireView().findViewById<LinearLayout>(R.id.fragment_login_ll_center).layoutParams = paramScroll
            heightScroll = 0
            heightInput = 0
        }
    }

    /**
     * Uses the fragment's own resources while attached. When detached it falls back to the
     * application context from AteGameSDK, and to an empty string when that is null too.
     */
    override fun getTitleFragment(): String {
        val app = AteGameSDK.getApplicationContext()
        return if (context != null)
        {
            getString(R.string.pritelio_text_title_login)
        }else{
            if (app == null) "" else app.getString(R.string.pritelio_text_title_login)
        }
    }

    /**
     * Sets up both social sign-ins before initView wires the buttons that start them. The Google
     * options ask for an ID token for the app's Google key plus the e-mail, and getLoginSDKGoogle
     * later sends that token to the server.
     */
    override fun init() {
        //Google Login
        gso = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
            .requestIdToken(AteGameSDK.getAppGoogleKey())
            .requestEmail()
            .build()
        // The !! throws if the fragment has no activity when init runs.
        mGoogleSignInClient = activity?.let { GoogleSignIn.getClient(it, gso) }!!


        //Facebook Login
        callbackManagerLoginFB = CallbackManager.Factory.create()
        // Must come after callbackManagerLoginFB is created, because registerCallback binds the
        // callback to that manager.
        initFacebook()

        initView()

    }

    /**
     * The callback ends the Facebook step. Success goes on to the SDK server login, which resets
     * the state itself. Cancel and error set the state to STATE_COMPLETE and hide loading, so
     * another login can start.
     */
    private fun initFacebook(){
        LoginManager.getInstance().registerCallback(callbackManagerLoginFB, object :
            FacebookCallback<LoginResult> {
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
                AteGameSDK.showLog("Login FB",getString(R.string.pritelio_text_login_fb_failed) + ": " + exception.message)
            }
        })
    }

    /**
     * Declared before currentState, so its value 0 is already set when currentState is
     * initialised. The private setter means only this class can change it.
     */
    var STATE_INIT = 0
        private set
    /**
     * Entry point for every action. It is ignored while another action runs, that is, unless
     * currentState is STATE_INIT or STATE_COMPLETE. The wanted action is stored in nextState. With
     * configs loaded it runs at once; otherwise getConfig fetches them, and its success callback
     * calls actionState, which then runs the stored action.
     */
    private fun nextState(state: Int){
        if (currentState == STATE_INIT || currentState == STATE_COMPLETE){
            nextState = state
            if (AccountManager.getInstance().configs != null)
                actionState()
            else
                getConfig()
        }
    }
    /**
     * Moves nextState into currentState, starts that action, then clears nextState to STATE_INIT.
     * Login callbacks call this after setting STATE_COMPLETE. Because nextState is STATE_INIT by
     * then, no branch matches: the else hides loading and currentState ends at STATE_INIT.
     */
    private fun actionState(){
        currentState = nextState
        if (currentState == STATE_CONFIG){
            getConfig()
        }else if (currentState == STATE_LOGIN){
            getAteGameSDKLogin()
        }else if(currentState == STATE_LOGIN_FB){
            // The result comes back through onActivityResult to callbackManagerLoginFB, then to
            // the callback registered in initFacebook.
            LoginManager.getInstance().logInWithReadPermissions(this, Constants.PERMISSION_FACEBOOK)
        }else if(currentState == STATE_LOGIN_GG){
            // Signing out first drops the account chosen last time, so the sign-in intent asks for
            // an account again. The result returns to onActivityResult with RC_SIGN_IN.
            mGoogleSignInClient.signOut()
            val signInIntent = mGoogleSignInClient.signInIntent
            startActivityForResult(signInIntent, RC_SIGN_IN)
        }else if (currentState == STATE_PLAY_NOW){
            getSDKQuickPlay()
        }else if (currentState == STATE_POLICY){
            // No request is made for the policy, so inside the context check the state goes
            // straight back to STATE_COMPLETE. The page opens only when a non-empty urlPolicy is
            // configured.
            if (context != null){
                val urlPolicy = AccountManager.getInstance().configs!!.urlPolicy
                if (!urlPolicy.isNullOrEmpty()){
                    WebviewDialog(activity!!,urlPolicy).show()
                }
                currentState = STATE_COMPLETE
            }
        }else{
            hideLoading()
        }
        nextState = STATE_INIT
    }

    /**
     * State codes, where declaration order matters because each is built from the one before:
     * COMPLETE -1, CONFIG 1, LOGIN 2, LOGIN_GG 3, LOGIN_FB 4, PLAY_NOW 5, POLICY 6, with
     * STATE_INIT 0 above. All values differ, so actionState can compare them one by one.
     */
    val STATE_COMPLETE = -1
    val STATE_CONFIG = STATE_COMPLETE + 2
    val STATE_LOGIN = STATE_CONFIG + 1
    val STATE_LOGIN_GG = STATE_LOGIN + 1
    val STATE_LOGIN_FB = STATE_LOGIN_GG + 1
    val STATE_PLAY_NOW = STATE_LOGIN_FB + 1
    val STATE_POLICY = STATE_PLAY_NOW + 1
    /**
     * currentState doubles as a busy flag, and nextState holds the action that waits for the
     * config.
     */
    var currentState = STATE_INIT
    var nextState = currentState

    /**
     * Every flag starts at 1, so without configs or sdkShowConfig the login button and the Google
     * and Facebook rows are all shown. A flag of exactly 1 shows its view and any other value
     * hides it. The ?. calls skip views the current layout lacks.
     */
    private fun updateButtonAction(){
        var showAccount = 1
        var showQP = 1
        var showFB = 1
        var showGG = 1
        val appConfig = AccountManager.getInstance().configs
        if (appConfig != null && appConfig.sdkShowConfig != null){
            showAccount = appConfig.sdkShowConfig!!.isShowAccount()
            showQP = appConfig.sdkShowConfig!!.isShowQuickPlay()
            showFB = appConfig.sdkShowConfig!!.isShowFB()
            showGG = appConfig.sdkShowConfig!!.isShowGG()
        }

        if (showAccount == 1)
            requireView().findViewById<TextView>(R.id.fragment_login_tv_login)?.visibility = View.VISIBLE
        else
            requireView().findViewById<TextView>(R.id.fragment_login_tv_login)?.visibility = View.GONE

        if (showGG == 1)
            requireView().findViewById<LinearLayout>(R.id.fragment_login_ll_gg)?.visibility = View.VISIBLE
        else
            requireView().findViewById<LinearLayout>(R.id.fragment_login_ll_gg)?.visibility = View.GONE

        if (showFB == 1)
            requireView().findViewById<LinearLayout>(R.id.fragment_login_ll_fb)?.visibility = View.VISIBLE
        else
            requireView().findViewById<LinearLayout>(R.id.fragment_login_ll_fb)?.visibility = View.GONE
    }

    /**
     * Called from initView and after a new config arrives in getConfig, so the buttons follow the
     * latest show flags.
     */
    fun updateViewLogin(){
        updateButtonAction()
        changeViewOrientation()
    }

    /**
     * The checks run in order: first the policy box must be ticked, then nothing may be loading.
     * Logging out of Facebook clears the current session before actionState starts a new login.
     */
    private fun onCLickLoginFacebook(){
        if(!requireView().findViewById<CheckBox>(R.id.fragment_login_ck_policy).isChecked)
        {
            showToast(getString(R.string.pritelio_text_warning_policy_privacy))
            return
        }
        if(isLoadingData()) return
        LoginManager.getInstance().logOut()
        showLoading()
        nextState(STATE_LOGIN_FB)
        Utilities.trackEventCount(context,getString(R.string.pritelio_event_click_login_fb),null)
    }

    /**
     * Uses the same checks as the Facebook click. Loading is shown before nextState, and either
     * the server login or the Google failure handler hides it.
     */
    private fun onCLickLoginGoogle(){
        if(!requireView().findViewById<CheckBox>(R.id.fragment_login_ck_policy).isChecked)
        {
            showToast(getString(R.string.pritelio_text_warning_policy_privacy))
            return
        }
        if(isLoadingData()) return
        showLoading()
        nextState(STATE_LOGIN_GG)
        Utilities.trackEventCount(context,getString(R.string.pritelio_event_click_login_gg),null)
    }

    /**
     * Track the eye toggle and the save-password boxes. isSavePass decides in getAteGameSDKLogin
     * whether the typed password is stored.
     */
    var isShowPass = false
    var isSavePass = false
    /**
     * Wires all listeners, fills in the last user's stored credentials and applies the show flags.
     * Every view is read through requireView, so this must run after the view exists.
     */
    private fun initView(){

        requireView().findViewById<TextView>(R.id.fragment_login_tv_policy).paintFlags = requireView().findViewById<TextView>(R.id.fragment_login_tv_policy).paintFlags or Paint.UNDERLINE_TEXT_FLAG


        // The portrait and landscape save boxes mirror each other. Setting the other box to the
        // same value fires no further change, because a CheckBox only notifies when its state
        // actually changes, so the two listeners do not loop.
        isSavePass = requireView().findViewById<CheckBox>(R.id.fragment_login_ck_save_pass).isChecked
        requireView().findViewById<CheckBox>(R.id.fragment_login_ck_save_pass).setOnCheckedChangeListener { buttonView, isChecked ->
            isSavePass = isChecked
            requireView().findViewById<CheckBox>(R.id.fragment_login_ck_save_pass_land).isChecked = isSavePass
        }

        requireView().findViewById<CheckBox>(R.id.fragment_login_ck_save_pass_land).setOnCheckedChangeListener { buttonView, isChecked ->
            isSavePass = isChecked
            requireView().findViewById<CheckBox>(R.id.fragment_login_ck_save_pass).isChecked = isSavePass
        }

        // Opening the policy also goes through nextState, so it waits for the config when
        // urlPolicy is not loaded yet.
        requireView().findViewById<TextView>(R.id.fragment_login_tv_policy).setOnClickListener {
            if (!isLoadingData()){

                nextState(STATE_POLICY)
            }
        }

        requireView().findViewById<ProgressBar>(R.id.activity_sdk_ate_progressbar)?.visibility = View.GONE

        // Each tap raises the shared Constants.stepDebug counter. From the seventh tap on, debug
        // logging is turned on, and every further tap logs the hash key, the app key, the Google
        // key and the Facebook app id.
        requireView().findViewById<TextView>(R.id.fragment_login_tv_social).setOnClickListener {
            Constants.stepDebug++
            if (Constants.stepDebug > 6){
                AteGameSDK.setIsDebugEnabled(true)
                AteGameSDK.showLog("AteGameSDK Log:", "Turn on debug log")
                AteGameSDK.showLog("AteGameSDK Log:" + "HASHKEY", Utilities.getHashKey(activity));
                AteGameSDK.showLog("AteGameSDK Log:" + "Appkey", AteGameSDK.getAppKey());
                AteGameSDK.showLog("AteGameSDK Log:" + "GoogleKey", AteGameSDK.getAppGoogleKey());
                AteGameSDK.showLog("AteGameSDK Log:" + "FB", getString(R.string.facebook_app_id));
            }
        }

        // Switches between showing and masking the password. The icon, the transformation method
        // and the input type change together, so the text and the keyboard agree.
        requireView().findViewById<ImageView>(R.id.fragment_login_iv_eye).setOnClickListener {
            isShowPass = !isShowPass
            if (isShowPass) {
                requireView().findViewById<ImageView>(R.id.fragment_login_iv_eye).setImageResource(R.drawable.pritelio_ic_show_pass)
                requireView().findViewById<EditText>(R.id.fragment_login_ed_pass).setTransformationMethod(
                    HideReturnsTransformationMethod.getInstance())
                requireView().findViewById<EditText>(R.id.fragment_login_ed_pass).setInputType(InputType.TYPE_CLASS_TEXT)
            } else {
                requireView().findViewById<ImageView>(R.id.fragment_login_iv_eye).setImageResource(R.drawable.pritelio_ic_hide_pass)
                requireView().findViewById<EditText>(R.id.fragment_login_ed_pass).setInputType(
                    InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD)
                requireView().findViewById<EditText>(R.id.fragment_login_ed_pass).setTransformationMethod(
                    PasswordTransformationMethod.getInstance())
            }
        }

        requireView().findViewById<LinearLayout>(R.id.fragment_login_ll_input).setOnClickListener {
            Utilities.forceHideKeyboard(activity,null)
        }

        requireView().findViewById<ImageView>(R.id.fragment_login_iv_logo).setOnClickListener {
            Utilities.forceHideKeyboard(activity,null)
        }


        requireView().findViewById<TextView>(R.id.fragment_login_tv_forget_pass).paintFlags = requireView().findViewById<TextView>(R.id.fragment_login_tv_forget_pass).paintFlags or Paint.UNDERLINE_TEXT_FLAG
        requireView().findViewById<TextView>(R.id.fragment_login_tv_forget_pass_land).paintFlags = requireView().findViewById<TextView>(R.id.fragment_login_tv_forget_pass_land).paintFlags or Paint.UNDERLINE_TEXT_FLAG
        // Validation decides whether the login starts, but the click event with the typed username
        // is tracked either way.
        requireView().findViewById<TextView>(R.id.fragment_login_tv_login).setOnClickListener {
            if (!isLoadingData()){
                if(validateLogin())nextState(STATE_LOGIN)
                val obj = JSONObject()
                obj.put("username",requireView().findViewById<EditText>(R.id.fragment_login_ed_account).text.toString())
                Utilities.trackEventCount(context,getString(R.string.pritelio_event_click_login),obj)
            }
        }

        requireView().findViewById<TextView>(R.id.fragment_login_tv_forget_pass).setOnClickListener {
            authListener?.onForgotPasswordClick()
        }

        requireView().findViewById<TextView>(R.id.fragment_login_tv_forget_pass_land).setOnClickListener {
            authListener?.onForgotPasswordClick()
        }

        // Quick play can be started from this row and from the text button below, and both use the
        // same checks: the policy box is ticked and nothing is loading.
        requireView().findViewById<LinearLayout>(R.id.fragment_login_ll_qp).setOnClickListener {
            if(!requireView().findViewById<CheckBox>(R.id.fragment_login_ck_policy).isChecked)
            {
                showToast(getString(R.string.pritelio_text_warning_policy_privacy))
                return@setOnClickListener
            }
            if(isLoadingData()) return@setOnClickListener
            showLoading()
            nextState(STATE_PLAY_NOW)
            Utilities.trackEventCount(context,getString(R.string.pritelio_event_click_login_qp),null)
        }

        requireView().findViewById<TextView>(R.id.fragment_login_tv_quick_play).setOnClickListener {
            if(!requireView().findViewById<CheckBox>(R.id.fragment_login_ck_policy).isChecked)
            {
                showToast(getString(R.string.pritelio_text_warning_policy_privacy))
                return@setOnClickListener
            }
            if(isLoadingData()) return@setOnClickListener
            showLoading()
            nextState(STATE_PLAY_NOW)
            Utilities.trackEventCount(context,getString(R.string.pritelio_event_click_login_qp),null)
        }

        requireView().findViewById<LinearLayout>(R.id.fragment_login_ll_fb).setOnClickListener {
            onCLickLoginFacebook()
        }

        requireView().findViewById<TextView>(R.id.fragment_login_tv_login_fb).setOnClickListener {
            onCLickLoginFacebook()
        }


        requireView().findViewById<LinearLayout>(R.id.fragment_login_ll_gg).setOnClickListener {
            onCLickLoginGoogle()
        }

        requireView().findViewById<TextView>(R.id.fragment_login_tv_login_google).setOnClickListener {
            onCLickLoginGoogle()
        }


        requireView().findViewById<TextView>(R.id.fragment_login_tv_register).setOnClickListener {
            authListener?.onChangeRegisterClick()
        }

        // Prefills the last used account name and, if one is stored, its password.
        val lastUserName = AccountManager.getInstance().getLastUserName()
        if (!Utilities.isStringNullOrEmpty(lastUserName)){
            requireView().findViewById<EditText>(R.id.fragment_login_ed_account).setText(lastUserName)
            val password = AccountManager.getInstance().getPassword(lastUserName!!)
            if (!Utilities.isStringNullOrEmpty(password))
                requireView().findViewById<EditText>(R.id.fragment_login_ed_pass).setText(password)
        }


        // Pressing Go on the keyboard hides the keyboard and arms the focus guard, then runs the
        // same validation and tracking as the login button. Returning false leaves the event
        // unconsumed, so the default handling still runs.
        requireView().findViewById<EditText>(R.id.fragment_login_ed_pass).setOnEditorActionListener(object: TextView.OnEditorActionListener {
            override fun onEditorAction(v: TextView?, actionId: Int, event: KeyEvent?): Boolean {
                if (actionId == EditorInfo.IME_ACTION_GO) {
                    Utilities.forceHideKeyboard(activity,requireView().findViewById<EditText>(R.id.fragment_login_ed_pass))
                    proccessFocusGo()
                    if (!isLoadingData()) {
                        if (validateLogin()) {
                            nextState(STATE_LOGIN)
                        }
                        val obj = JSONObject()
                        obj.put(
                            "username",
                            requireView().findViewById<EditText>(R.id.fragment_login_ed_account).text.toString()
                        )
                        Utilities.trackEventCount(context, getString(R.string.pritelio_event_click_login), obj)
                    }
                }
                return false
            }
        })

        // Touching a field removes the focus guard and records user action, so focus is no longer
        // pushed back to the account field. On the password field the cursor goes before the last
        // character, for example to 5 for six characters. Returning false lets the field handle
        // the touch as usual.
        requireView().findViewById<EditText>(R.id.fragment_login_ed_pass).setOnTouchListener { v, event ->
            clearFocusView()
            haveAction = true
            if (requireView().findViewById<EditText>(R.id.fragment_login_ed_pass).text.length > 0) requireView().findViewById<EditText>(R.id.fragment_login_ed_pass).setSelection(requireView().findViewById<EditText>(R.id.fragment_login_ed_pass).text.length - 1)
            false
        }
        requireView().findViewById<EditText>(R.id.fragment_login_ed_account).setOnTouchListener { v, event ->
            clearFocusView()
            haveAction = true
            false
        }

        requireView().findViewById<ImageView>(R.id.pritelio_login_back).setOnClickListener {
            authListener?.onChangeFirstClick()
        }

        // Finishes the whole host activity, not just this fragment.
        requireView().findViewById<ImageView>(R.id.pritelio_login_close).setOnClickListener {
            activity?.finish()
        }

        requireView().findViewById<TextView>(R.id.pritelio_login_register).setOnClickListener {
            authListener?.onChangeRegisterClick()
        }

        // Applies the show flags and the layout sizing once the listeners are in place.
        updateViewLogin()
        changeViewOrientation()
    }

    /**
     * Removes the guard set by proccessFocusGo from both fields.
     */
    private fun clearFocusView() {
        requireView().findViewById<EditText>(R.id.fragment_login_ed_account).onFocusChangeListener = null
        requireView().findViewById<EditText>(R.id.fragment_login_ed_pass).onFocusChangeListener = null
    }

    fun getHaveAction(): Boolean {
        return haveAction
    }

    fun setHaveAction(haveAction: Boolean) {
        this.haveAction = haveAction
    }

    /**
     * When the password field gains focus while the account field shows an error and the user has
     * not touched a field since, this listener sends focus back to the account field. haveAction
     * is reset here so that the guard starts out active.
     */
    private fun proccessFocusGo() {
        haveAction = false
        requireView().findViewById<EditText>(R.id.fragment_login_ed_pass).onFocusChangeListener = View.OnFocusChangeListener { v, hasFocus ->
            val error = requireView().findViewById<EditText>(R.id.fragment_login_ed_account).error
            if (!error.isNullOrEmpty() && hasFocus && !haveAction) {
                requireView().findViewById<EditText>(R.id.fragment_login_ed_pass).clearFocus()
                requireView().findViewById<EditText>(R.id.fragment_login_ed_account).requestFocus()
            }
        }
    }

    private lateinit var gso: GoogleSignInOptions

    /**
     * Fetches the remote config, signed with a hash of the device id, the time and the app secret.
     * On success it stores and saves the config, refreshes the buttons and the activity's news,
     * sets STATE_COMPLETE and calls actionState so the action stored by nextState runs. On failure
     * the state goes to STATE_INIT and the listener gets the error. Without network it ends at
     * STATE_COMPLETE with a toast.
     */
    private fun getConfig(){
        if (context == null) return
        if (NetworkUtils.isNetworkConnected(context!!)){
            val time = DateTimeUtils.getCurrentTimeString()
            val deviceId = DeviceUtils.getDeviceID(requireContext())
            showLoading()
            presenter.getConfig(deviceId,time,HashUtils.getHashCodeConfig(deviceId,time, AteGameSDK.getAppSecretKey())){config,error ->
                hideLoading()
                currentState = STATE_INIT
                if (config != null) {
                    currentState = STATE_COMPLETE
                    AccountManager.getInstance().configs = config
                    AccountManager.getInstance().savePreviousConfig(config)
                    updateViewLogin()
                    // The cast assumes the host is an AteGameActivity whenever an activity is
                    // attached.
                    if(activity != null) (activity as AteGameActivity).updateVisibleNews()
                    actionState()
                }else{
                    hideLoading()
                    authListener?.onLoginFail(error?.message)
                }
            }
        }
        else{
            hideLoading()
            currentState = STATE_COMPLETE
            showToast(getString(R.string.pritelio_text_no_network))
        }
    }

    /**
     * Exchanges the Facebook user id and access token for an SDK user. A request is made only when
     * configs is loaded, and the hash covers the token, user id, time and secret in that order.
     */
    private fun loginAteGameSDKFacebook(loginResult: LoginResult) {

        if (context != null){
            deviceID = DeviceUtils.getDeviceID(context!!)
        }

        val config = AccountManager.getInstance().configs
        if (config != null){
            if (NetworkUtils.isNetworkConnected(requireContext())){
                showLoading()
                val time = DateTimeUtils.getCurrentTimeString()
                val fbUserId = loginResult.accessToken.userId
                val token = loginResult.accessToken.token
                presenter.getLoginFacebook(fbUserId,token,deviceID,config.user_FaceBookLogin,time,HashUtils.getHashCodeLoginFB(loginResult.accessToken.token, loginResult.accessToken.userId, time, AteGameSDK.getAppSecretKey())){user,error ->
                    hideLoading()
                    // Setting STATE_COMPLETE and calling actionState before looking at the user
                    // hides loading and leaves currentState at STATE_INIT, so the next action can
                    // start whatever the outcome.
                    currentState = STATE_COMPLETE
                    actionState()
                    if (user != null) {
                        // When the saved Facebook status flag is set and checkUserSynAccount
                        // accepts the user, the parent is asked to sync instead of finishing.
                        // Otherwise the login succeeds and the flag is saved as true.
                        if (checkUserSynAccount(user) && AccountManager.getInstance().getStatusFacebook()) {
                            authListener?.needSyncAccount(user)
                        } else {
                            authListener?.onLoginSuccess(user)
                            AccountManager.getInstance().saveStatusFacebook(true)
                        }
                        loginEventSuccess(getString(R.string.pritelio_event_login_fb_success))
                    }else{
                        authListener?.onLoginFail(error?.message)
                        loginEventFailed(getString(R.string.pritelio_event_login_fb_failed),error?.message)
                    }
                }
                // Returning here skips the no-network handling below.
                return
            }
            hideLoading()
            currentState = STATE_COMPLETE
            showToast(getString(R.string.pritelio_text_no_network))
        }
    }

    /**
     * Follows the same flow as the Facebook login but sends the Google account id and ID token,
     * hashed as token, id, time and secret. The sync check uses the Google status flag.
     */
    private fun getLoginSDKGoogle(account: GoogleSignInAccount) {
        val config = AccountManager.getInstance().configs
        if (config != null){
            if (context != null){
                deviceID = DeviceUtils.getDeviceID(context!!)
            }
            if (NetworkUtils.isNetworkConnected(requireContext())){
                showLoading()
                val time = DateTimeUtils.getCurrentTimeString()
                val accountId = account.id.toString()
                val idToken = account.idToken.toString()
                presenter.getLoginGoogle(accountId,idToken,deviceID,config.user_GoogleLogin,time,HashUtils.getHashCodeLoginGG(account.idToken.toString(), account.id.toString(),time, AteGameSDK.getAppSecretKey())){user,error ->
                    hideLoading()
                    currentState = STATE_COMPLETE
                    actionState()
                    if (user != null) {
                        if (checkUserSynAccount(user) && AccountManager.getInstance().getStatusGoogle()) {
                            authListener?.needSyncAccount(user)
                        } else {
                            authListener?.onLoginSuccess(user)
                            AccountManager.getInstance().saveStatusGoogle(true)
                        }
                        loginEventSuccess(getString(R.string.pritelio_event_login_gg_success))
                    }else{
                        authListener?.onLoginFail(error?.message)
                        loginEventFailed(getString(R.string.pritelio_event_login_gg_failed),error?.message)
                    }
                }
            }
            else{
                hideLoading()
                currentState = STATE_COMPLETE
                showToast(getString(R.string.pritelio_text_no_network))
            }
        }
    }

    /**
     * Logs in by device id alone, using user_RegisterDevice from configs. The user is saved and
     * the listener told only while the fragment still has a context, but the success event is
     * tracked either way.
     */
    private fun getSDKQuickPlay() {
        if (context != null){
            deviceID = DeviceUtils.getDeviceID(context!!)
        }
        val appConfig = AccountManager.getInstance().configs
        if (appConfig != null){
            if (NetworkUtils.isNetworkConnected(requireContext())){
                showLoading()
                val time = DateTimeUtils.getCurrentTimeString()
                presenter.getLoginQuickDevice(deviceID,appConfig.user_RegisterDevice,time,HashUtils.getHashCodeLoginQuickDevice(deviceID, time, AteGameSDK.getAppSecretKey())){user,error ->
                    hideLoading()
                    currentState = STATE_COMPLETE
                    actionState()
                    if (user != null) {
                        if (context != null) {
                            AccountManager.getInstance().saveUser(user)

                            if (checkUserSynAccount(user) && AccountManager.getInstance().getStatusQuickPlay()) {
                                authListener?.needSyncAccount(user)
                            } else {
                                authListener?.onLoginSuccess(user)
                                AccountManager.getInstance().saveStatusQuickPlay(true)
                            }
                        }
                        loginEventSuccess(getString(R.string.pritelio_event_login_qp_success))
                    }else{
                        authListener?.onLoginFail(error?.message)
                        loginEventFailed(getString(R.string.pritelio_event_login_qp_failed),error?.message)
                    }


                }
            }
            else{
                hideLoading()
                currentState = STATE_COMPLETE
                showToast(getString(R.string.pritelio_text_no_network))
            }
        }
    }

    /**
     * Password login. The password is sent as its MD5, and the hash covers the username, that MD5,
     * the time and the secret. The fields are read before the config check, right after
     * validateLogin checked them.
     */
    private fun getAteGameSDKLogin(){
        val time = DateTimeUtils.getCurrentTimeString()
        val passInput = requireView().findViewById<EditText>(R.id.fragment_login_ed_pass).text.toString()
        val pass = HashUtils.md5(requireView().findViewById<EditText>(R.id.fragment_login_ed_pass).text.toString())
        val username = requireView().findViewById<EditText>(R.id.fragment_login_ed_account).text.toString()
        val deviceId = DeviceUtils.getDeviceID(context)
        val config = AccountManager.getInstance().configs
        if (config != null){
            if (NetworkUtils.isNetworkConnected(requireContext())){
                showLoading()
                presenter.getLogin(deviceId,username,pass,config.user_Login,time,HashUtils.getHashCodeLogin(username,pass,time, AteGameSDK.getAppSecretKey())){user,error ->
                    hideLoading()
                    currentState = STATE_COMPLETE
                    actionState()
                    if (user != null) {
                        countLogin = 0
                        user.setSave(true)
                        // When saving is on, the plain typed password is stored rather than the
                        // MD5; otherwise null is stored for this username.
                        if (isSavePass)
                            AccountManager.getInstance().savePassword(username, passInput)
                        else
                            AccountManager.getInstance().savePassword(username, null)
                        authListener?.onLoginSuccess(user)
                        loginEventSuccess(getString(R.string.pritelio_event_login_success), hashMapOf("username" to requireView().findViewById<EditText>(R.id.fragment_login_ed_account).text.toString()))
                    }else{
                        // countLogin counts failures since the last success. After 10 failures,
                        // the 11th and every later one show a new captcha, which validateLogin
                        // then requires.
                        countLogin++
                        showToast(error?.message)
                        authListener?.onLoginFail(error?.message)
                        loginEventFailed(getString(R.string.pritelio_event_login_failed),error?.message,hashMapOf("username" to requireView().findViewById<EditText>(R.id.fragment_login_ed_account).text.toString()))
                        if (countLogin > 10){
                            // too many failed logins: show the captcha
                            showCaptcha()
                        }
                    }

                }
            }
            else{
                hideLoading()
                currentState = STATE_COMPLETE
                showToast(getString(R.string.pritelio_text_no_network))
            }
        }
    }

    /**
     * Loads the user for an access token. If the response carries no token of its own, the given
     * one is set on the user before it is saved and passed to the listener.
     */
    private fun getUser(accessToken: String) {
        if (context == null) return
        if (NetworkUtils.isNetworkConnected(requireContext())){
            showLoading()
            presenter.getUser(accessToken, DeviceUtils.getDeviceID(requireContext())){user,error ->
                hideLoading()
                if (user != null) {
                    if (user.accessToken.isNullOrEmpty()) {
                        user.setAccessToken(accessToken)
                    }
                    AccountManager.getInstance().saveUser(user)

                    authListener?.onLoginSuccess(user)
                }else{
                    authListener?.onLoginFail(error?.message)
                }
            }
            return
        }
        hideLoading()
        currentState = STATE_COMPLETE
        showToast(getString(R.string.pritelio_text_no_network))
    }


    /**
     * Maps a digit from 0 to 9 to its drawable. Any other number leaves the image as it was.
     */
    fun setImageCaptcha(img: ImageView, number: Int)
    {
        when (number)
        {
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
            else -> {
            }
        }
    }

    /**
     * Draws three new digits and shows them. captchar1 is 0 to 8. captchar2 depends on it: above 5
     * it is 0 to captchar1 minus 2, for example 0 to 6 for 8; otherwise it is captchar1 to 8, for
     * example 2 to 8 for 2. captchar3 is 2 to 7.
     */
    fun showCaptcha()
    {
        captchar1 = Random(System.currentTimeMillis()).nextInt(9)
        captchar2 = if(captchar1 > 5)
            Random(System.currentTimeMillis()).nextInt(0,captchar1 - 1)
        else
            Random(System.currentTimeMillis()).nextInt(captchar1,9)
        captchar3 = Random(System.currentTimeMillis()).nextInt(2,8)
        requireView().findViewById<LinearLayout>(R.id.fragment_auth_llCaptchar).visibility = View.VISIBLE
        val img1 = requireView().findViewById<ImageView>(R.id.fragment_login_capt_iv1)
        setImageCaptcha(img1, captchar1)
        val img2 = requireView().findViewById<ImageView>(R.id.fragment_login_capt_iv2)
        setImageCaptcha(img2, captchar2)
        val img3 = requireView().findViewById<ImageView>(R.id.fragment_login_capt_iv3)
        setImageCaptcha(img3, captchar3)
    }

    /**
     * Only a visible captcha is checked. The digits joined in order, for example 3, 7 and 5 giving
     * 375, must equal the trimmed input. While the captcha is hidden this always passes.
     */
    fun validateCaptcha(): Boolean {
        if (requireView().findViewById<LinearLayout>(R.id.fragment_auth_llCaptchar).visibility == View.VISIBLE) {
            val captchar = "" + captchar1 + captchar2 + captchar3
            return requireView().findViewById<EditText>(R.id.fragment_login_ed_capt).text.toString().trim() == captchar
        }
        return true
    }

    /**
     * Returns whether a password login may start, marking field errors and moving focus as it
     * goes. The password is checked first and the account second, so an account error takes the
     * focus and overwrites the error in obj. Both fields need 6 to 32 characters. The captcha is
     * checked only when everything else passed, and a wrong answer draws new digits. The result is
     * tracked with the last error.
     */
    @Throws(JSONException::class)
    fun validateLogin(): Boolean{
        if(!requireView().findViewById<CheckBox>(R.id.fragment_login_ck_policy).isChecked)
        {
            showToast(getString(R.string.pritelio_text_warning_policy_privacy))
            return false
        }
        var isValid = true
        val obj = JSONObject()
        if (Utilities.showCheckTextEmpty(activity,requireView().findViewById(R.id.fragment_login_ed_pass),getString(R.string.pritelio_text_warning_empty_pass))){
            isValid = false
            obj.put("error",getString(R.string.pritelio_text_warning_empty_pass))
            requireView().findViewById<EditText>(R.id.fragment_login_ed_pass).requestFocus()
        }else{
            var erMsg = ""
            val text = requireView().findViewById<EditText>(R.id.fragment_login_ed_pass).text.toString()
            if (text.length < 6 || text.length > 32){
                erMsg = getString(R.string.pritelio_text_warning_invalid_pass)
            }

            if (erMsg.isEmpty()){
                isValid = true
            }else{
                Utilities.setError(requireView().findViewById(R.id.fragment_login_ed_pass),erMsg)
                isValid = false
                requireView().findViewById<EditText>(R.id.fragment_login_ed_pass).requestFocus()
                obj.put("error",erMsg)
            }
        }
        if (Utilities.showCheckTextEmpty(activity,requireView().findViewById(R.id.fragment_login_ed_account),getString(R.string.pritelio_text_warning_empty_account))){
            isValid = false
            requireView().findViewById<EditText>(R.id.fragment_login_ed_pass).clearFocus()
            requireView().findViewById<EditText>(R.id.fragment_login_ed_account).requestFocus()
            obj.put("error",getString(R.string.pritelio_text_warning_empty_account))
        }else{
            var erMsg = ""
            val text = requireView().findViewById<EditText>(R.id.fragment_login_ed_account).text.toString()
            if (text.length < 6 || text.length > 32){
                erMsg = getString(R.string.pritelio_text_warning_invalid_account1)
            }else{
                var charError = ""
                // Any character outside a to z, 0 to 9, dot and at sign sets the error; for
                // example Player_01 fails on the capital P and the underscore.
                for (ch in text) {
                    if (ch in 'a'..'z' || ch in '0'..'9' || ch == '.' || ch == '@') continue
                    charError = getString(R.string.pritelio_text_warning_invalid_account2)
                }

                // an e-mail address is accepted whatever characters it holds
                if (!Utilities.isEmailAddress(text)){
                    erMsg = charError
                }
            }
            if (erMsg.isNotEmpty()){
                Utilities.setError(requireView().findViewById(R.id.fragment_login_ed_account),erMsg)
                isValid = false
                requireView().findViewById<EditText>(R.id.fragment_login_ed_pass).clearFocus()
                requireView().findViewById<EditText>(R.id.fragment_login_ed_account).requestFocus()
                obj.put("error",erMsg)
            }
        }
        if(isValid){
            if (!validateCaptcha()){
                //custom error to captcha EditText
                isValid = false
                Utilities.setError(requireView().findViewById<EditText>(R.id.fragment_login_ed_capt), getString(R.string.pritelio_text_invalidate_captcha))
                showCaptcha()
                obj.put("error",getString(R.string.pritelio_text_invalidate_captcha))
            }
        }
        if (isValid)
            Utilities.trackEventCount(context,getString(R.string.pritelio_event_login_validate_success),obj)
        else
            Utilities.trackEventCount(context,getString(R.string.pritelio_event_login_validate_failed),obj)
        return isValid
    }

    /**
     * Facebook's callback manager sees each result first and returns true for its own requests.
     * Only results it did not handle are checked against RC_SIGN_IN.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (callbackManagerLoginFB.onActivityResult(requestCode, resultCode, data)){
            return
        }
        if (requestCode == RC_SIGN_IN)
            handleSignInResult(data)
    }

    /**
     * getResult throws ApiException when sign-in failed or was cancelled; that path shows a toast,
     * frees the state and hides loading. A returned account goes on to the server login.
     */
    private fun handleSignInResult(data: Intent?) {
        try {
            val account = GoogleSignIn.getSignedInAccountFromIntent(data).getResult(ApiException::class.java)
            if (account != null){
                getLoginSDKGoogle(account)
            }
        } catch (e: ApiException) {
            showToast(getString(R.string.pritelio_text_login_google_failed))
            currentState = STATE_COMPLETE
            e.printStackTrace()
            hideLoading()
            Log.d("AteGameSDK Log:", "signInResult:failed code=" + e.statusCode + ": " + e.message)
        }
    }
}
