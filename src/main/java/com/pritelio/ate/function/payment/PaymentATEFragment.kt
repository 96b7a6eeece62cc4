/*
 * Runs a wallet payment inside a fragment: init logs a click event and then asks nextState for the
 * charge step, loading the remote config through the presenter first if AccountManager holds none.
 * The fields currentState and nextState form a small state machine shared by nextState, getConfig
 * and actionState: nextState records a step only while the machine is idle, and actionState
 * carries it out. The signed charge request goes through PaymentATEPresenter, and its result comes
 * back through the PaymentATEListener methods, which log failures and pass results on to an
 * AteGameActivity host or show a toast.
 */
package com.pritelio.ate.function.payment

import android.content.Context
import com.pritelio.ate.AccountManager
import com.pritelio.ate.AteGameActivity
import com.pritelio.ate.AteGameSDK
import com.pritelio.ate.ParamsPaymentATE
import com.pritelio.ate.R
import com.pritelio.ate.Request
import com.pritelio.ate.base.BaseFragment
import com.pritelio.ate.function.main.AteGameSDKListener
import com.pritelio.ate.models.PaymentATEGameResult
import com.pritelio.ate.utilities.DateTimeUtils
import com.pritelio.ate.utilities.DeviceUtils
import com.pritelio.ate.utilities.HashUtils
import com.pritelio.ate.utils.Utilities
import com.google.gson.Gson
import org.json.JSONObject

class PaymentATEFragment : BaseFragment<PaymentATEPresenter>(), PaymentATEListener {

    private var paymentATEListener: PaymentATEListener? = null
    private var sdkListener: AteGameSDKListener? = null
    var request: Request? = null
    var params: ParamsPaymentATE? = null

    companion object {
        fun newInstance(_request: Request, accessToken: String): PaymentATEFragment {
            val fragment = PaymentATEFragment()
            fragment.request = _request
            // The unchecked cast throws ClassCastException if paramsData is not a
            // ParamsPaymentATE, and the access token is then written into that same params object.
            fragment.params = fragment.request?.paramsData as ParamsPaymentATE
            fragment.params?.accessToken = accessToken
            return fragment
        }
    }

    /**
     * Step codes are INIT 0, CONFIG 1, PRODUCT 2 and CREATE_TRANS 3, each one more than the last,
     * and COMPLETE is -1; nextState treats INIT and COMPLETE as idle.
     */
    private var STATE_INIT = 0
    private val STATE_COMPLETE = -1
    private val STATE_CONFIG = 1 + STATE_INIT
    private val STATE_PRODUCT = 1 + STATE_CONFIG
    private val STATE_CREATE_TRANS = 1 + STATE_PRODUCT

    //Default -> 0
    var currentState = STATE_INIT

    //Default -> 0
    var nextState = STATE_INIT

    override fun getLayoutId(): Int {
        return R.layout.pritelio_fragment_payment
    }

    override fun providePresenter(): PaymentATEPresenter = PaymentATEPresenter()

    override fun init() {
        val gson = Gson()
        val paramsJson = gson.toJson(this.params)
        val jsonObject = JSONObject(paramsJson)
        Utilities.trackEventCount(context,  getString(R.string.pritelio_event_click_payment), jsonObject)

        // typePayment 3 asks for CREATE_TRANS and any other value asks for PRODUCT, but
        // actionState sends both codes to the same charge call.
        if (AccountManager.getInstance().typePayment == 3) {
            nextState(STATE_CREATE_TRANS)
        } else {
            nextState(STATE_PRODUCT)
        }

    }

    override fun getTitleFragment(): String {
        return "Thanh Toán"
    }


    /**
     * Lấy Config
     */
    private fun getConfig() {
        // With no context nothing is requested, so the step stored by nextState does not run.
        if (context != null) {
            showLoading()
            val timeString = DateTimeUtils.getCurrentTimeString()
            val deviceID = DeviceUtils.getDeviceID(context)

            presenter.getConfig(
                deviceID, timeString, HashUtils.getHashCodeConfig(
                    deviceID,
                    timeString,
                    AteGameSDK.getAppSecretKey()
                )
            ) { config, exception ->
                currentState = STATE_INIT
                // currentState was reset to INIT before this check, so after a failure the machine
                // is idle again and a later nextState call can try again.
                if (config != null) {
                    // Setting COMPLETE before actionState runs lets it carry out the step stored
                    // by nextState, for example PRODUCT, once the config has been saved.
                    currentState = STATE_COMPLETE
                    AccountManager.getInstance().setConfigs(config)
                    //Save Data
                    AccountManager.getInstance().savePreviousConfig(config)
                    actionState()
                } else {
                    // After onAttach, paymentATEListener is this fragment, so the failure goes to
                    // onPaymentATEFail below.
                    paymentATEListener?.onPaymentATEFail(exception?.message)
                }
            }
        }
    }

    /**
     * Check trạng thái
     */
    fun getSTATE_INIT(): Int {
        return STATE_INIT
    }

    fun getSTATE_COMPLETE(): Int {
        return STATE_COMPLETE
    }

    fun getSTATE_CONFIG(): Int {
        return STATE_CONFIG
    }

    fun getSTATE_PRODUCT(): Int {
        return STATE_PRODUCT
    }

    fun getSTATE_CREATE_TRANS(): Int {
        return STATE_CREATE_TRANS
    }

    /**
     * The step is ignored while another one is under way, that is while currentState is neither
     * INIT nor COMPLETE; with a cached config it runs at once, otherwise getConfig loads a config
     * and then runs it.
     */
    private fun nextState(action: Int) {
        if (currentState == STATE_INIT || currentState == STATE_COMPLETE) {
            nextState = action
            if (AccountManager.getInstance().getConfigs() != null) {
                actionState()
            } else {
                getConfig()
            }
        }
    }

    /**
     * Kiểm tra action current
     */
    private fun actionState() {
        // After a charge request currentState stays at PRODUCT or CREATE_TRANS, so later nextState
        // calls are ignored.
        currentState = nextState
        when (currentState) {
            STATE_CONFIG -> {
                getConfig()
            }
            STATE_PRODUCT, STATE_CREATE_TRANS -> {
                getChargeATEToGame(params!!)
            }
            else -> {
                //Dữ liệu đã xử lý xong
                hideLoading()
            }
        }

        // A later actionState call with no new nextState resolves to INIT and only hides the
        // loading indicator.
        nextState = STATE_INIT
    }

    private fun getChargeATEToGame(params: ParamsPaymentATE) {
        AteGameSDK.showLog( "AteGameSDK Log:", "getChargeATEToGame")
        val configs = AccountManager.getInstance().getConfigs()
        if (configs != null) {
            val deviceID = DeviceUtils.getDeviceID(AteGameSDK.getApplicationContext()!!)
            val timeString = DateTimeUtils.getCurrentTimeString()
            // The hash covers token, package, order, store product, server, amount and time with
            // the app secret key; accessToken and orderId must be non-null or the !! operator
            // throws.
            presenter.getChargeATEToGame(
                params.accessToken, params.packageId,
                params.orderId, params.packageStoreID, params.serverId,
                params.amount, deviceID, configs.getUrlIAPWapTopup(),
                timeString, HashUtils.getHashCodePaymentATE(
                    params.accessToken!!, params.packageId, params.orderId!!,
                    params.packageStoreID, params.serverId, params.amount,
                    timeString, AteGameSDK.getAppSecretKey()
                )
            ) { data, exception ->
                if (data != null) {
                    onPaymentATESuccess(data)
                } else {
                    onPaymentATEFail(exception?.message)
                }
            }
        }
    }


    /**
     * Xử lý payments Success
     */
    override fun onPaymentATESuccess(result: PaymentATEGameResult) {
        // params must already be set, as newInstance does, or the !! operator throws; with no
        // AteGameActivity host, sdkListener is null and the call does nothing.
        sdkListener?.onPaymentATESuccess(result, params!!)
    }

    /**
     * Payments Fail
     */
    override fun onPaymentATEFail(e: String?) {
        val gson = Gson()
        val paramsJson = gson.toJson(this.params)
        val jsonObject = JSONObject(paramsJson)
        // The error message is added under the key error to the same params JSON that init logs.
        jsonObject.put("error", e)

        Utilities.trackEventCount(context, getString(R.string.pritelio_event_gem_payment_failed), jsonObject)

        // typePayment 1 shows the message as a toast, where a null message appears as the text
        // null; every other type passes the failure to the SDK listener.
        if (AccountManager.getInstance().typePayment == 1) {
            showToast(e.toString())
        } else {
            sdkListener?.onPaymentATEFail(e)
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        paymentATEListener = this
        // sdkListener is set only when the host is an AteGameActivity.
        if (context is AteGameActivity) {
            sdkListener = context
        }
    }

}
