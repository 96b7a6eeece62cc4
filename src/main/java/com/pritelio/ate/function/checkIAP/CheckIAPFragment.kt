/*
 * Runs an in-app-purchase check for the payment parameters in the fragment's Request and passes
 * the outcome to the host activity through AteGameSDKListener. On init, the presenter queries the
 * IAP-check URL from the configs cached in AccountManager, so no check runs until configs exist. A
 * small state machine (INIT, CONFIG, COMPLETE) with getConfig fetches configs over the network,
 * caches and saves them in AccountManager, and refreshes the activity's news visibility.
 * sdkListener is set only in onAttach, so results reach the host only when it is an
 * AteGameActivity.
 */
package com.pritelio.ate.function.checkIAP

import android.content.Context
import com.pritelio.ate.AccountManager
import com.pritelio.ate.AteGameActivity
import com.pritelio.ate.AteGameSDK
import com.pritelio.ate.ParamsPaymentATE
import com.pritelio.ate.R
import com.pritelio.ate.Request
import com.pritelio.ate.base.BaseFragment
import com.pritelio.ate.function.main.AteGameSDKListener
import com.pritelio.ate.models.Configs
import com.pritelio.ate.models.IAPChecksResult
import com.pritelio.ate.utilities.DateTimeUtils
import com.pritelio.ate.utilities.DeviceUtils
import com.pritelio.ate.utilities.HashUtils
import com.pritelio.ate.utils.NetworkUtils

class CheckIAPFragment : BaseFragment<CheckIAPPresenter>(), CheckIAPListener {
    private var checkIAPListener: CheckIAPListener? = null
    private var sdkListener: AteGameSDKListener? = null
    /**
     * INIT means idle, CONFIG asks for a config fetch, and COMPLETE means the last fetch finished
     * or was skipped for lack of network.
     */
    val STATE_INIT: Int = 0
    val STATE_COMPLETE: Int = -1
    val STATE_CONFIG: Int = 1

    var nextState: Int = STATE_INIT
    var currentState: Int = STATE_INIT

    var request: Request? = null

    override fun getLayoutId(): Int =
        R.layout.activity_sdk_ate_notification

    override fun providePresenter(): CheckIAPPresenter {
        return CheckIAPPresenter()
    }

    override fun getTitleFragment(): String {
        return ""
    }

    /**
     * If request is null or its paramsData is not a ParamsPaymentATE, the safe cast yields null
     * and no check starts.
     */
    override fun init() {
        initView()
        (request?.paramsData as? ParamsPaymentATE)?.let { getIAPCheck(it) }
    }

    /**
     * A new state is accepted only while idle or complete. With configs cached it runs at once;
     * otherwise configs are fetched first and actionState runs from the fetch callback.
     */
    private fun nextState(state: Int) {
        if (currentState == STATE_INIT || currentState == STATE_COMPLETE) {
            nextState = state
            if (AccountManager.getInstance().configs != null) {
                actionState()
            } else {
                getConfig()
            }
        }
    }

    /**
     * Example: with nextState CONFIG this starts a fetch; when it succeeds, actionState runs again
     * with nextState now INIT and only hides loading.
     */
    private fun actionState() {
        currentState = nextState
        if (currentState == STATE_CONFIG)
            getConfig()
        else
            hideLoading()

        nextState = STATE_INIT
    }

    private fun getConfig() {
        val context: Context? = getContext()
        // Returns quietly once the fragment is detached, with the loading state untouched.
        if (context == null) return

        if (NetworkUtils.isNetworkConnected(context)) {
            showLoading()
            val time: String = DateTimeUtils.getCurrentTimeString()
            val deviceID: String = DeviceUtils.getDeviceID(context)
            presenter.getConfig(
                    deviceID,
                    time,
                    HashUtils.getHashCodeConfig(deviceID, time, AteGameSDK.getAppSecretKey())
            ) { configs: Configs?, e: Exception? ->
                hideLoading()

                // Resetting first leaves the fragment idle on a failed fetch, so nextState can
                // accept a later request.
                currentState = STATE_INIT
                if (configs != null) {
                    currentState = STATE_COMPLETE
                    AccountManager.getInstance().configs = configs
                    AccountManager.getInstance().savePreviousConfig(configs)
                    // The cast requires the host activity to be an AteGameActivity.
                    if (activity != null)
                        (activity as AteGameActivity).updateVisibleNews()
                    actionState()
                } else
                    hideLoading()
            }
        } else {
            hideLoading()

            // Marking COMPLETE without network lets a later nextState call retry.
            currentState = STATE_COMPLETE
            showToast(getString(R.string.pritelio_text_no_network))
        }
    }

    private fun getIAPCheck(params: ParamsPaymentATE) {
        AteGameSDK.showLog("AteGameSDK Log:", "getIAPCheck")

        val configs = AccountManager.getInstance().configs
        // Without cached configs nothing is sent and neither listener callback fires.
        if (configs != null) {
            presenter.checkIAP(configs.urlIAPIAPCheck) { result: IAPChecksResult?, e: Exception? ->
                if (result != null) {
                    onIAPCheckSuccess(result, params)
                } else {
                    // The message may be null when the API supplies no exception.
                    onIAPCheckFail(e?.message)
                }
            }
        }
    }

    /**
     * The result is dropped when sdkListener is null, meaning the host is not an AteGameActivity.
     */
    override fun onIAPCheckSuccess(iAPChecksResult: IAPChecksResult?, params: ParamsPaymentATE) {
        sdkListener?.onIAPCheckSuccess(iAPChecksResult, params)
    }

    override fun onIAPCheckFail(e: String?) {
        sdkListener?.onIAPCheckFail(e)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        checkIAPListener = this

        if (context is AteGameActivity)
            sdkListener = context
    }

    private fun initView() {}

    companion object {
        /**
         * The request is stored before attachment and read later in init.
         */
        fun newInstance(_request: Request): CheckIAPFragment {
            val fragment = CheckIAPFragment()
            fragment.request = _request
            return fragment
        }
    }
}
