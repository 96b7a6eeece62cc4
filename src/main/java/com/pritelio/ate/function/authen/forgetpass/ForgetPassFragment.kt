/*
 * Runs a forgot-password screen: the user types an account name, phone or e-mail, the input is
 * checked locally, and a small state machine makes sure server configs are loaded before the reset
 * request goes through the presenter. Submit calls validateForgetPass and then
 * nextState(STATE_FORGET_PASS), which either fetches configs through getConfig (whose success
 * callback calls actionState) or calls actionState directly, and actionState dispatches to
 * forgetPass. The callbacks move currentState back to a state that accepts a new submit. Layout
 * code measures two blocks in onStart and picks wrap-content or match-parent heights in
 * changeViewOrientation.
 */
package com.pritelio.ate.function.authen.forgetpass

import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Paint
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.core.widget.NestedScrollView

import com.pritelio.ate.AccountManager
import com.pritelio.ate.AteGameActivity
import com.pritelio.ate.AteGameSDK
import com.pritelio.ate.R
import com.pritelio.ate.base.BaseFragment
import com.pritelio.ate.function.authen.AuthFragment
import com.pritelio.ate.function.authen.login.AuthListener
import com.pritelio.ate.models.Configs
import com.pritelio.ate.utilities.DateTimeUtils
import com.pritelio.ate.utilities.DeviceUtils
import com.pritelio.ate.utilities.HashUtils
import com.pritelio.ate.utils.NetworkUtils
import com.pritelio.ate.utils.Utilities

class ForgetPassFragment : BaseFragment<ForgetPassPresenter>() {
    /**
     * Hides both side logo containers in either orientation, and does nothing when the inflated
     * layout lacks either container.
     */
    fun updateLogo() {
        if (requireView().findViewById<LinearLayout>(R.id.fragment_forget_ll_logo_left) != null && requireView().findViewById<LinearLayout>(R.id.fragment_forget_ll_logo_right) != null) {
            val newOrientation = resources.configuration.orientation
            if (newOrientation == Configuration.ORIENTATION_LANDSCAPE) {
                requireView().findViewById<LinearLayout>(R.id.fragment_forget_ll_logo_left).setVisibility(View.GONE)
                requireView().findViewById<LinearLayout>(R.id.fragment_forget_ll_logo_right).setVisibility(View.GONE)
            } else {
                requireView().findViewById<LinearLayout>(R.id.fragment_forget_ll_logo_left).setVisibility(View.GONE)
                requireView().findViewById<LinearLayout>(R.id.fragment_forget_ll_logo_right).setVisibility(View.GONE)
            }
        }
    }

    override fun getLayoutId(): Int {
        return R.layout.pritelio_fragment_forget_pass
    }

    override fun providePresenter(): ForgetPassPresenter {
        return ForgetPassPresenter()
    }

    /**
     * Uses the fragment's own context when attached and otherwise the SDK's application context,
     * so a title can be produced before attach or after detach; with neither available it returns
     * an empty string.
     */
    override fun getTitleFragment(): String {
        return if (context != null) {
            getString(R.string.pritelio_text_title_forget_pass)
        } else {
            if (AteGameSDK.applicationContext == null) {
                ""
            } else AteGameSDK.applicationContext!!.getString(R.string.pritelio_text_title_forget_pass)
        }
    }

    /**
     * Only wires up views; initView calls requireView(), so this must run after the fragment's
     * view exists.
     */
    override fun init() {
        initView()
    }

    override fun onStart() {
        super.onStart()
        updateLogo()
        // Each callback records one measured height and then calls changeViewOrientation; that
        // method acts only when both heights are non-zero, so whichever callback runs second is
        // the one that applies the layout.
        if (requireView().findViewById<LinearLayout>(R.id.fragment_forget_ll_center) != null) requireView().findViewById<LinearLayout>(R.id.fragment_forget_ll_center).onInitialized {
            heightScroll = requireView().findViewById<LinearLayout>(R.id.fragment_forget_ll_center).getHeight()
            changeViewOrientation()
        }
        if (requireView().findViewById<LinearLayout>(R.id.fragment_forget_pass_ll_input) != null) requireView().findViewById<LinearLayout>(R.id.fragment_forget_pass_ll_input).onInitialized {
            heightInput = requireView().findViewById<LinearLayout>(R.id.fragment_forget_pass_ll_input).getHeight()
            changeViewOrientation()
        }
    }

    private fun initView() {
        // The root panel gets a fixed size converted from dp to pixels, e.g. at density 2.0 it
        // becomes 674 by 470 px.
        val rlMain: RelativeLayout = requireView().findViewById(R.id.pritelio_forgot_main)
        val paramsRlMain: FrameLayout.LayoutParams = rlMain.getLayoutParams() as FrameLayout.LayoutParams
        paramsRlMain.width = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 337f, resources.displayMetrics).toInt()
        paramsRlMain.height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 235f, resources.displayMetrics).toInt()
        // Tapping the logo or the input area just dismisses the soft keyboard.
        requireView().findViewById<ImageView>(R.id.fragment_forget_pass_iv_logo).setOnClickListener { v: View? -> Utilities.forceHideKeyboard(activity, null) }
        requireView().findViewById<LinearLayout>(R.id.fragment_forget_pass_ll_input).setOnClickListener { v: View? -> Utilities.forceHideKeyboard(activity, null) }
        // The underline flag is OR-ed onto the existing paint flags, so other flags already set on
        // the text stay in place.
        requireView().findViewById<TextView>(R.id.fragment_forget_pass_tv_login).setPaintFlags(requireView().findViewById<TextView>(R.id.fragment_forget_pass_tv_login).getPaintFlags() or Paint.UNDERLINE_TEXT_FLAG)
        requireView().findViewById<TextView>(R.id.fragment_forget_pass_tv_register).setPaintFlags(requireView().findViewById<TextView>(R.id.fragment_forget_pass_tv_register).getPaintFlags() or Paint.UNDERLINE_TEXT_FLAG)
        // Validation shows its own field error, so a failed check just leaves the state machine
        // untouched.
        requireView().findViewById<TextView>(R.id.fragment_foget_pass_submit).setOnClickListener(View.OnClickListener { v: View? ->
            if (validateForgetPass()) {
                nextState(STATE_FORGET_PASS)
            }
        })
        // The IME Go action hides the keyboard and reuses the submit handler; returning false
        // leaves the editor action unconsumed.
        requireView().findViewById<EditText>(R.id.fragment_forget_pass_ed_email).setOnEditorActionListener { v, actionId, event ->
            if (actionId == EditorInfo.IME_ACTION_GO) {
                Utilities.forceHideKeyboard(activity, requireView().findViewById<EditText>(R.id.fragment_forget_pass_ed_email))
                requireView().findViewById<TextView>(R.id.fragment_foget_pass_submit).callOnClick()
            }
            false
        }
        // When the activity's container holds an AuthFragment it is switched to login before this
        // fragment is removed; any other fragment there only gets the removal.
        requireView().findViewById<TextView>(R.id.fragment_forget_pass_tv_login).setOnClickListener(View.OnClickListener { v: View? ->
            val authFragment = activity?.supportFragmentManager?.findFragmentById(R.id.activity_ate_frContainer)
            if (authFragment is AuthFragment) {
                authFragment.onChangeLoginClick()
            }
            removeFragment()
        })
        requireView().findViewById<TextView>(R.id.fragment_forget_pass_tv_register).setOnClickListener(View.OnClickListener { v: View? ->
            val authFragment = activity?.supportFragmentManager?.findFragmentById(R.id.activity_ate_frContainer)
            if (authFragment is AuthFragment) {
                authFragment.onChangeRegisterClick()
            }
            removeFragment()
        })
        requireView().findViewById<ImageView>(R.id.fragment_foget_pass_iv_back).setOnClickListener(View.OnClickListener { v: View? -> removeFragment() })
        // Does nothing when onAttach found no AuthFragment to use as listener.
        requireView().findViewById<ImageView>(R.id.pritelio_forgot_back).setOnClickListener(View.OnClickListener { v: View? ->
            if (authListener != null) authListener!!.onBackFromForgotPassword()
        })
        // The close icon ends the whole hosting activity rather than only this screen.
        requireView().findViewById<ImageView>(R.id.pritelio_forgot_close).setOnClickListener(View.OnClickListener { v: View? -> activity?.finish() })
        // At this point both measured heights are still 0, so this call only runs updateLogo; the
        // real layout choice happens after onStart measures.
        changeViewOrientation()
        val l: RelativeLayout = requireView().findViewById(R.id.pritelio_forgot_main)
        resize(l)
    }

    /**
     * Set in onAttach; stays null when no AuthFragment is found in either place.
     */
    private var authListener: AuthListener? = null

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The parent fragment is checked first, but an AuthFragment in the activity container
        // replaces it, so the container wins when both exist.
        val parentFragment = getParentFragment()
        if (parentFragment is AuthFragment) {
            authListener = parentFragment
        }
        val authFragment = activity?.supportFragmentManager?.findFragmentById(R.id.activity_ate_frContainer)
        if (authFragment is AuthFragment) {
            authListener = authFragment
        }
    }

    /**
     * State codes: INIT 0, CONFIG 1, FORGET_PASS 2, COMPLETE -1; only INIT and COMPLETE let a new
     * request begin.
     */
    var STATE_INIT = 0
        private set
    val STATE_COMPLETE = -1
    val STATE_CONFIG = 1 + STATE_INIT//1
    val STATE_FORGET_PASS = STATE_CONFIG + 1//2

    /**
     * nextState holds the target step while configs load; currentState is the step that is
     * running.
     */
    var nextState = STATE_INIT
    var currentState = STATE_INIT

    /**
     * Submits are ignored while CONFIG or FORGET_PASS is running, so repeated taps send one
     * request. Trace without configs: currentState becomes 1 and nextState stays 2, so the config
     * callback's actionState later runs forgetPass.
     */
    private fun nextState(nextState: Int) {
        if (currentState != STATE_INIT && currentState != STATE_COMPLETE) return
        this.nextState = nextState

        if (AccountManager.getInstance().configs == null) { currentState = STATE_CONFIG; getConfig() } else {
            actionState()
        }
    }

    /**
     * Promotes the pending step and then clears nextState to INIT, so a later call with nothing
     * pending falls to the else branch and only hides loading.
     */
    private fun actionState() {
        currentState = nextState
        if (currentState == STATE_CONFIG) {
            getConfig()
        } else if (currentState == STATE_FORGET_PASS) {
            forgetPass()
        } else {
            hideLoading()
        }
        nextState = STATE_INIT
    }

    /**
     * Sends nothing when the fragment is detached or configs are absent.
     */
    private fun forgetPass() {
        if (context != null) {
            val requestCreated = DateTimeUtils.getCurrentTimeString()
            val configsDTO: Configs? = AccountManager.getInstance().configs
            if (configsDTO != null) {
                val emailPhone = requireView().findViewById<EditText>(R.id.fragment_forget_pass_ed_email).getText().toString()
                // The same requestCreated value goes into both the request and the hash built with
                // the entered text and the SDK secret key, so the two must not be taken
                // separately.
                presenter.getForgotPassword(emailPhone, DeviceUtils.getDeviceID(requireContext()), configsDTO.user_LostPassword, requestCreated, HashUtils.getHashCodeForgotPassword(emailPhone, requestCreated, AteGameSDK.appSecretKey)) { isSuccess: Boolean?, ex: Exception? ->
                    currentState = STATE_COMPLETE
                    // Here nextState is already INIT, so actionState sets currentState to INIT and
                    // hides loading, which lets the user submit again after the dialog.
                    actionState()
                    // The dialog text comes only from ex; when ex is null the safe calls skip the
                    // replacements and a null message is passed.
                    var msg: String? = null
                    if (ex != null) {
                        msg = ex.message
                    }
                    // Default contact values fill in when the configs carry empty support fields,
                    // so the link markup below always has a target.
                    var phoneSupport = configsDTO.phoneSupport
                    var emailSupport = configsDTO.emailSupport
                    if (Utilities.isStringNullOrEmpty(phoneSupport)) {
                        phoneSupport = "0123456789"
                    }
                    if (Utilities.isStringNullOrEmpty(emailSupport)) {
                        emailSupport = "support@helpdesk.example"
                    }
                    // Support placeholders in the server message become tel/mailto links
                    showAutoDialog(getString(R.string.pritelio_text_title_forget_pass), msg?.replace("{PhoneSupport}", "<b><font color=\"#0000ff\"><a  href=\"tel://" + phoneSupport + "\">" + phoneSupport + "</a></font></b>")?.replace("{EmailSupport}", "<b><font color=\"#0000ff\"><a  href=\"mailto:" + emailSupport + "\">" + emailSupport + "</a></font></b>"), null, -1)
                }
            }
        }
    }

    /**
     * Always reports the back press as handled: the first press only closes a visible loading
     * state, a later one removes the fragment.
     */
    override fun onBackPressed(): Boolean {
        return if (isShowLoading()) {
            hideLoading()
            true
        } else {
            removeFragment()
            true
        }
    }

    /**
     * Pixel heights from onStart; both are reset to 0 after each layout pass, so one measurement
     * leads to one layout change.
     */
    var heightInput = 0
    var heightScroll = 0

    private fun changeViewOrientation() {
        updateLogo()
        if (requireView().findViewById<NestedScrollView>(R.id.fragment_forget_main_scrollview) != null && requireView().findViewById<LinearLayout>(R.id.fragment_forget_ll_center) != null && requireView().findViewById<LinearLayout>(R.id.fragment_forget_ll_main) != null) {
            if (heightScroll != 0 && heightInput != 0) {
                // A 20 px margin decides the mode: heightScroll 600 and heightInput 500 gives 580
                // > 500, so blocks wrap content; heightInput 590 fails the test and the blocks
                // fill the parent with the center aligned to the top.
                if (heightScroll - 20 > heightInput) {
                    // Input fits: scroll view and main layout wrap their content
                    val paramsLinearLayoutCenter = requireView().findViewById<LinearLayout>(R.id.fragment_forget_ll_center).getLayoutParams() as RelativeLayout.LayoutParams
                    val paramsScroll = requireView().findViewById<NestedScrollView>(R.id.fragment_forget_main_scrollview).getLayoutParams() as LinearLayout.LayoutParams
                    paramsScroll.height = ViewGroup.LayoutParams.WRAP_CONTENT
                    paramsScroll.height = ViewGroup.LayoutParams.WRAP_CONTENT
                    requireView().findViewById<NestedScrollView>(R.id.fragment_forget_main_scrollview).setLayoutParams(paramsScroll)
                    val paramsLayoutMain = requireView().findViewById<LinearLayout>(R.id.fragment_forget_ll_main).getLayoutParams() as LinearLayout.LayoutParams
                    paramsLayoutMain.height = ViewGroup.LayoutParams.WRAP_CONTENT
                    paramsLayoutMain.height = ViewGroup.LayoutParams.WRAP_CONTENT
                    requireView().findViewById<LinearLayout>(R.id.fragment_forget_ll_main).setLayoutParams(paramsLayoutMain)
                    // Clearing both heights means later calls, such as from
                    // onConfigurationChanged, skip this block until onStart measures again.
                    heightScroll = 0
                    heightInput = heightScroll
                } else {
                    // Input doesn't fit: fill the parent and align the center block to the top
                    val paramsLinearLayoutCenter = requireView().findViewById<LinearLayout>(R.id.fragment_forget_ll_center).getLayoutParams() as RelativeLayout.LayoutParams
                    paramsLinearLayoutCenter.height = ViewGroup.LayoutParams.MATCH_PARENT
                    paramsLinearLayoutCenter.height = ViewGroup.LayoutParams.MATCH_PARENT
                    requireView().findViewById<LinearLayout>(R.id.fragment_forget_ll_center).setLayoutParams(paramsLinearLayoutCenter)
                    requireView().findViewById<LinearLayout>(R.id.fragment_forget_ll_center).setGravity(Gravity.TOP)
                    val paramsLayoutMain = requireView().findViewById<LinearLayout>(R.id.fragment_forget_ll_main).getLayoutParams() as LinearLayout.LayoutParams
                    paramsLayoutMain.height = ViewGroup.LayoutParams.MATCH_PARENT
                    paramsLayoutMain.height = ViewGroup.LayoutParams.MATCH_PARENT
                    requireView().findViewById<LinearLayout>(R.id.fragment_forget_ll_main).setLayoutParams(paramsLayoutMain)
                    val paramsScroll = requireView().findViewById<NestedScrollView>(R.id.fragment_forget_main_scrollview).getLayoutParams() as LinearLayout.LayoutParams
                    paramsScroll.height = ViewGroup.LayoutParams.MATCH_PARENT
                    paramsScroll.height = ViewGroup.LayoutParams.MATCH_PARENT
                    requireView().findViewById<NestedScrollView>(R.id.fragment_forget_main_scrollview).setLayoutParams(paramsScroll)
                    heightScroll = 0
                    heightInput = heightScroll
                }
                // Invalidating the three views makes them redraw with the new layout params.
                requireView().findViewById<LinearLayout>(R.id.fragment_forget_ll_main).invalidate()
                requireView().findViewById<LinearLayout>(R.id.fragment_forget_ll_center).invalidate()
                requireView().findViewById<NestedScrollView>(R.id.fragment_forget_main_scrollview).invalidate()
            }
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Because the heights were cleared after the last layout pass, this usually only reruns
        // updateLogo.
        changeViewOrientation()
    }

    /**
     * Without a network currentState becomes COMPLETE, so the next submit is accepted again after
     * the toast.
     */
    private fun getConfig() {
        if (context != null) {
            if (NetworkUtils.isNetworkConnected(requireContext())) {
                val requestCreated = DateTimeUtils.getCurrentTimeString()
                val deviceID = DeviceUtils.getDeviceID(requireContext())
                presenter.getConfig(deviceID, requestCreated, HashUtils.getHashCodeConfig(deviceID, requestCreated, AteGameSDK.appSecretKey)) { configs: Configs?, ex: Exception? ->
                    currentState = STATE_INIT
                    if (configs != null) {
                        currentState = STATE_COMPLETE
                        // Configs are both set as current and saved as the previous copy before
                        // the pending step resumes.
                        AccountManager.getInstance().setConfigs(configs)
                        AccountManager.getInstance().savePreviousConfig(configs)
                        // Requires the host activity to be an AteGameActivity.
                        if (activity != null) (activity as AteGameActivity).updateVisibleNews()
                        // Resumes the step that nextState kept, normally FORGET_PASS.
                        actionState()
                    } else {
                        // On failure nextState still holds FORGET_PASS, but currentState is INIT,
                        // so the next submit restarts the whole sequence.
                        hideLoading()
                        var msg: String? = null
                        if (ex != null) {
                            msg = ex.message
                        }
                        showToast(msg)
                    }
                }
            } else {
                currentState = STATE_COMPLETE
                showToast(getString(R.string.pritelio_text_no_network))
            }
        }
    }

    /**
     * An empty field fails at once; otherwise the text must be 6 to 32 characters of lowercase
     * letters, digits, '.' or '@', unless Utilities.isEmailAddress accepts it. Example: "User01"
     * fails the character rule on 'U' and is rejected unless it counts as an e-mail; "0912345678"
     * passes.
     */
    fun validateForgetPass(): Boolean {
        var isValid = true
        if (Utilities.showCheckTextEmpty(activity, requireView().findViewById<EditText>(R.id.fragment_forget_pass_ed_email), getString(R.string.pritelio_text_warning_empty_email_phone))) {
            // isValid is still true here, so this returns false.
            return !isValid
        }
        val username = requireView().findViewById<EditText>(R.id.fragment_forget_pass_ed_email).getText().toString()
        var strWarning = ""
        if (username.length >= 6 && username.length <= 32) {
            strWarning = ""
            // The loop checks every character; any one outside the allowed set sets the same
            // warning.
            for (element in username) {
                if ('a' <= element && element <= 'z' || '0' <= element && element <= '9' || element == '.' || element == '@') {
                } else {
                    strWarning = getString(R.string.pritelio_text_warning_invalid_account2)
                }
            }
        } else {
            strWarning = getString(R.string.pritelio_text_warning_invalid_account1)
        }
        if (strWarning.length == 0) {
            isValid = true
        } else {
            isValid = false
        }

        // A valid e-mail address is accepted even if it fails the account name rules
        var errorMessage = ""
        if (Utilities.isEmailAddress(requireView().findViewById<EditText>(R.id.fragment_forget_pass_ed_email).getText().toString())) {
            isValid = true
        } else {
            errorMessage = strWarning
        }
        // The field error is set only when both the account rule and the e-mail check fail.
        if (errorMessage.length != 0) {
            Utilities.setError(requireView().findViewById<EditText>(R.id.fragment_forget_pass_ed_email), errorMessage)
        }
        return isValid
    }

    companion object {
        /**
         * Takes no arguments; the fragment reads everything it needs from its views and from
         * AccountManager.
         */
        fun newInstance(): ForgetPassFragment {
            return ForgetPassFragment()
        }
    }

    /**
     * Returns a zero-duration animation for every transition, so this fragment appears and
     * disappears without animating regardless of nextAnim.
     */
    override fun onCreateAnimation(transit: Int, enter: Boolean, nextAnim: Int): Animation? {
        val animation: Animation = object : Animation() {}
        animation.setDuration(0)
        return animation
    }

    /**
     * Only passes the result to the base class; nothing here reacts to it.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
    }
}
