/*
 * Runs one in-app purchase for a game inside a fragment. It checks the purchase parameters, loads
 * server configs if they are missing, and picks a package. It then has the server create a
 * transaction, buys the store product through BillingProcessor, and finally reports the store
 * receipt to the server's charge endpoint. Progress is tracked by the currentState/nextState
 * integers: init calls nextState, which either runs actionState at once or first calls getConfig,
 * whose callback then calls actionState. AccountManager.typePayment chooses the route: 1 lists
 * packages for the user to pick, 2 matches the requested packageId, and 3 creates the transaction
 * directly. Billing is started lazily, and purchase details are saved in AccountManager.infoIAP
 * until the charge succeeds.
 */
package com.pritelio.ate.function.payment

import android.content.Context
import android.content.Intent
import android.widget.ImageView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.anjlab.android.iab.v3.BillingProcessor
import com.anjlab.android.iab.v3.PurchaseInfo
import com.pritelio.ate.AccountManager
import com.pritelio.ate.AteGameActivity
import com.pritelio.ate.AteGameSDK
import com.pritelio.ate.ParamsIAP
import com.pritelio.ate.R
import com.pritelio.ate.Request
import com.pritelio.ate.base.BaseFragment
import com.pritelio.ate.constants.Constants
import com.pritelio.ate.function.main.AteGameSDKListener
import com.pritelio.ate.models.Configs
import com.pritelio.ate.models.IAPGameResult
import com.pritelio.ate.models.Package
import com.pritelio.ate.models.Transaction
import com.pritelio.ate.utilities.DateTimeUtils
import com.pritelio.ate.utilities.DeviceUtils
import com.pritelio.ate.utilities.HashUtils
import com.pritelio.ate.utils.NetworkUtils
import com.pritelio.ate.utils.Utilities
import com.google.gson.Gson
import java.util.Timer
import java.util.TimerTask
import kotlin.random.Random
import kotlin.jvm.JvmStatic
import org.json.JSONArray
import org.json.JSONObject

/**
 * The fragment is its own PaymentListener (set in onAttach) and the IBillingHandler given to
 * BillingProcessor. Presenter failures and store callbacks both end in this class's
 * onPaymentSuccess or onPaymentFail.
 */
class PaymentFragment : BaseFragment<PaymentPresenter>(),
    PaymentListener,
    BillingProcessor.IBillingHandler {
    /**
     * Null until the first getBillingInAppStore call creates it through initBillingInApp;
     * onDestroy releases it.
     */
    private var billingProcess: BillingProcessor? = null

    /**
     * Set by newInstance from the Request. The flow then fills in packageId, packageStoreID,
     * valueVND, orderId and transactionID, and Gson serializes it for every tracking event.
     */
    var paramsIAP: ParamsIAP? = null
    /**
     * Starts as AccountManager's cached list in init and is replaced by the server list in
     * getListDefinePackage's callback.
     */
    var packages: List<Package>? = null
    var adapter: Adapter_RCV_Packages? = null

    /**
     * Set only when the host context is an AteGameActivity; otherwise results are not forwarded to
     * the SDK.
     */
    private var sdkListener: AteGameSDKListener? = null
    private var paymentListener: PaymentListener? = null


    var request: Request? = null

    override fun getLayoutId(): Int {
        return R.layout.pritelio_fragment_payment
    }

    override fun getTitleFragment(): String {
        return "Thanh Toán"
    }

    override fun providePresenter(): PaymentPresenter {
        return PaymentPresenter()
    }

    override fun init() {
        System.out.println("PAYSDK :"+ paramsIAP)
        var data: String = Gson().toJson(paramsIAP)
        var jsonData = JSONObject(data)
        Utilities.trackEventCount(context, getString(R.string.pritelio_event_click_payment),jsonData)
        view!!.findViewById<ImageView>(R.id.fragment_payment_iv_back).setOnClickListener { activity?.finish() }
        // Khong ghi access token ra log
        val logData = JSONObject(data)
        logData.remove("accessToken")
        AteGameSDK.showLog("AteGameSDK Log:", logData.toString())
        if (paramsIAP != null && !Utilities.isStringNullOrEmpty(
                paramsIAP!!.accessToken
            ) && !Utilities.isStringNullOrEmpty(paramsIAP!!.serverId)
        ) {
            // Khac kieu thanh toan 1 thi bat buoc co order id va package id
            if (AccountManager.getInstance().typePayment != 1 && (Utilities.isStringNullOrEmpty(
                    paramsIAP!!.orderId
                ) || Utilities.isStringNullOrEmpty(paramsIAP!!.packageId))
            ) {
                onPaymentFail("Lỗi xảy ra")
            }
            // The cached list lets getListDefinePackage match a package before the fresh list
            // arrives.
            packages = AccountManager.getInstance().getListPackage()
            // Type 3 skips the package lookup and goes straight to transaction creation; every
            // other type fetches packages first.
            if (AccountManager.getInstance().typePayment == 3) {
                nextState(STATE_CREATE_TRANS)
            } else {
                nextState(STATE_PRODUCT)
            }
            if (activity != null) {
                // Type 1 only: tapping a package copies its IDs and price into paramsIAP, obtains
                // a game order ID and then creates the server transaction for that package.
                adapter = Adapter_RCV_Packages(activity!!, false, object : Adapter_RCV_Packages.EventRCVPackage {
                    override fun onClickItem(data: Package, position: Int) {
                        paramsIAP?.packageId = data.packageID
                        paramsIAP?.packageStoreID = data.productIDStore
                        paramsIAP?.valueVND = data.valueVND
                        val createIDCallback :  AccountManager.CreateOrderIDCallback? = AccountManager.getInstance().getCreateOrderIDCallback()
                        if(createIDCallback != null){
                            // A callback that returns null gives an empty orderId, which fails the
                            // check on the next line instead of creating a transaction.
                            paramsIAP?.orderId = createIDCallback.onCreateOrderID() ?: ""
                            if (Utilities.isStringNullOrEmpty(paramsIAP?.orderId)) {
                                onPaymentFail("Thanh toán thất bại.Tạo mã không thành công!")
                            } else {
                                getCreateTransStore()
                            }
                        }else{
                            // Neu game khong cau hinh thi tu tao order id
                            paramsIAP?.orderId =  "" + System.currentTimeMillis() + Random(System.currentTimeMillis()).nextInt(10000)
                            getCreateTransStore()
                        }
                    }
                })
                // Only the layout manager is set here; showListPackages attaches the adapter once
                // packages are known.
                view!!.findViewById<RecyclerView>(R.id.fragment_payment_rc_packages)
                    .setLayoutManager(LinearLayoutManager(context))
            }
            // The value before the increment is tested, so trackerIAP runs on those init calls
            // where the old count is odd: every second call.
            if (Constants.numberRequestTracker++ % 2 == 1) {

                AteGameSDK.trackerIAP(context!!)
            }

        } else {
            onPaymentFail("Lỗi xảy ra")
        }
    }

    private fun showListPackages() {
        // Only type 1 shows a list. The adapter is attached before setData so that the data lands
        // in a RecyclerView that already has its adapter.
        if (AccountManager.getInstance().typePayment != 1) return
        if (packages != null) {
            view!!.findViewById<RecyclerView>(R.id.fragment_payment_rc_packages)
                .setAdapter(adapter)
            if (adapter != null) {
                adapter!!.setData(packages)
            }
        }
    }

    /**
     * Fetches configs signed with a hash of the device ID, the current time string and the app
     * secret key. On success it caches them and runs the pending nextState through actionState. On
     * failure currentState stays STATE_INIT, so a later nextState call can try again.
     */
    private fun getConfig() {
        if (context != null) {
            showLoading()
            val round = DateTimeUtils.currentTimeString
            val deviceID = DeviceUtils.getDeviceID(context)
            presenter.getConfig(
                deviceID,
                round,
                HashUtils.getHashCodeConfig(deviceID, round, AteGameSDK.appSecretKey),
                { configs: Configs?, e: Exception? ->
                    currentState = STATE_INIT
                    if (configs != null) {
                        // STATE_COMPLETE is set only so that actionState can overwrite it with the
                        // pending nextState straight away.
                        currentState = STATE_COMPLETE
                        AccountManager.getInstance().configs = configs
                        AccountManager.getInstance().savePreviousConfig(configs)
                        actionState()
                    } else {
                        if (paymentListener != null) {
                            paymentListener!!.onPaymentFail(e?.message)
                        }
                    }
                })
        }
    }

    /**
     * STATE_INIT (0) and STATE_COMPLETE (-1) mean idle. Any other value means a step has been
     * dispatched, and nextState calls are then ignored.
     */
    var currentState = 0
    var nextState = 0

    /**
     * Accepts a new step only while idle. Configs are loaded first if needed, and the step is held
     * in nextState until getConfig's callback runs it. After actionState has dispatched, say,
     * STATE_PRODUCT (2), currentState stays 2 unless a callback resets it.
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
     * Dispatches the stored step and clears nextState. Example: nextState(STATE_PRODUCT) with
     * configs present sets nextState to 2, then actionState sets currentState to 2, calls
     * getListDefinePackage and resets nextState to 0.
     */
    private fun actionState() {
        currentState = nextState
        if (currentState == STATE_CONFIG) {
            getConfig()
        } else if (currentState == STATE_PRODUCT) {
            getListDefinePackage()
        } else if (currentState == STATE_CREATE_TRANS) {
            getCreateTransStore()
        } else {
            // STATE_INIT and STATE_COMPLETE reach this branch and only hide the loading view.
            hideLoading()
        }
        nextState = STATE_INIT
    }

    /**
     * True once the cached list has already matched the package and started transaction creation.
     * The fresh-list callback checks it so it does not start a second transaction.
     */
    var isStartBilling = false
    private fun getListDefinePackage() {
        isStartBilling = false
        // Type 2 only: look up the requested packageId in the cached list before going to the
        // network.
        if (packages != null && AccountManager.getInstance().typePayment == 2) {
            var isDefined = false
            var p: Package? = null
            for (aPackage in packages!!) {
                // A match needs both the same package ID and clientOS "android"; the first such
                // package wins.
                if (aPackage.getPackageID() == paramsIAP?.packageId) {
                    if (aPackage.clientOS == "android") {
                        p = aPackage
                        isDefined = true
                        break
                    }
                }
            }
            if (isDefined) {
                paramsIAP?.packageStoreID = p!!.productIDStore
                paramsIAP?.valueVND = p.valueVND
                getCreateTransStore()
                isStartBilling = true
            }
        }
        // The fresh list is requested whatever the cache matched, but only when configs exist and
        // the device is online.
        val configs = AccountManager.getInstance().configs
        if (configs != null) {
            if (NetworkUtils.isNetworkConnected(context!!)) {
                val round = DateTimeUtils.currentTimeString
                // The request is signed with a hash of the device ID, the time string and the app
                // secret key.
                presenter.getListDefinePackage(
                    paramsIAP?.accessToken!!,
                    DeviceUtils.getDeviceID(AteGameSDK.applicationContext!!),
                    configs.getUrlIAPDefinePackage(), round,
                    HashUtils.getHashCodeGetListDefinePackage(
                        DeviceUtils.getDeviceID(AteGameSDK.applicationContext!!), round, AteGameSDK.appSecretKey
                    ),
                    { list: List<Package>?, e: Exception? ->
                        if (list != null) {
                            // The fresh list replaces both the stored cache and the in-memory
                            // packages, so the next init starts from it.
                            AccountManager.getInstance().saveListPackage(list)
                            packages = list
                            showListPackages()
                            if (AccountManager.getInstance().typePayment != 1) {
                                // When the cache found nothing, the fresh list is searched with
                                // the same ID and "android" rules. If it has no match, the payment
                                // fails with the not-found-product message.
                                if (!isStartBilling) {
                                    var isDefined = false
                                    for (aPackage in list) {
                                        if (aPackage.getPackageID() == paramsIAP?.packageId) {
                                            if (aPackage.clientOS == "android") {
                                                isDefined = true
                                                paramsIAP?.packageStoreID = aPackage.productIDStore
                                                paramsIAP?.valueVND = aPackage.valueVND
                                                getCreateTransStore()
                                                break
                                            }
                                        }
                                    }
                                    if (!isDefined) {
                                        if (paymentListener != null) {
                                            paymentListener!!.onPaymentFail(getString(R.string.pritelio_text_payment_error_not_found_product))
                                        }
                                    }
                                } else {
                                    showToast(e?.message)
                                    if (paymentListener != null) {
                                        paymentListener!!.onPaymentFail(e?.message)
                                    }
                                }
                            }
                        }
                    })
            } else {
                // Offline: marks the step complete so a later nextState call is accepted again,
                // and shows the no-network toast.
                currentState = STATE_COMPLETE
                showToast(getString(R.string.pritelio_text_no_network))
            }
        }
    }

    private fun getCreateTrans() {
        val configs = AccountManager.getInstance().configs
        if (configs != null) {
            val round = DateTimeUtils.currentTimeString
            val deviceId = DeviceUtils.getDeviceID(AteGameSDK.applicationContext!!)
            presenter.getCreateTrans(
                paramsIAP?.accessToken!!,
                paramsIAP!!.packageId,
                paramsIAP!!.serverId, deviceId,
                null,
                configs.getUrlIAPCreateTrans(),
                round,
                HashUtils.getHashCodeGetCreateTrans(
                    paramsIAP!!.accessToken,
                    paramsIAP!!.packageId,
                    deviceId,
                    round,
                    AteGameSDK.appSecretKey
                ),
                { result: Transaction?, e: Exception? ->
                    if (result != null) {
                        paramsIAP!!.transactionID = result.transactionID
                        //check package id
                        if (paramsIAP?.packageId != result.packageID) {
                            showToast(getString(R.string.pritelio_text_error_payment))
                            if (paymentListener != null) {
                                paymentListener!!.onPaymentFail(getString(R.string.pritelio_text_error_payment))
                            }
                        } else {
                            getBillingInAppStore()
                        }
                    } else {
                        showToast(e?.message)
                        if (paymentListener != null) {
                            paymentListener!!.onPaymentFail(e?.message)
                        }
                    }
                })
        }
    }

    /**
     * Creates the server transaction including the store product ID. The signature covers
     * accessToken + packageId + deviceId + "android" + round joined with no separator; for example
     * "tok", "p1", "d9" and time "R" give "tokp1d9androidR".
     */
    private fun getCreateTransStore() {
        val configs = AccountManager.getInstance().configs
        if (configs != null) {
            val round = DateTimeUtils.currentTimeString
            val deviceId = DeviceUtils.getDeviceID(AteGameSDK.applicationContext!!)
            val hashInput = paramsIAP!!.accessToken + paramsIAP!!.packageId + deviceId + "android" + round
            presenter.getCreateTrans(
                paramsIAP?.accessToken!!,
                paramsIAP!!.packageId,
                paramsIAP!!.serverId, deviceId,
                paramsIAP?.packageStoreID,
                configs.getUrlIAPCreateTrans(),
                round,
                HashUtils.getHashString(hashInput, AteGameSDK.appSecretKey),
                { result: Transaction?, e: Exception? ->
                    if (result != null) {
                        if(paramsIAP!=null) {
                            // The stored transactionID lets onBillingInitialized start the
                            // purchase and is later sent in the charge request.
                            paramsIAP!!.transactionID = result.transactionID
                        }
                        //check package id
                        if (paramsIAP?.packageId != result.packageID || (AccountManager.getInstance().typePayment != 3 && paramsIAP?.packageStoreID != result.storeProductID)) {
                            showToast(getString(R.string.pritelio_text_error_payment))
                            if (paymentListener != null) {
                                paymentListener!!.onPaymentFail(getString(R.string.pritelio_text_error_payment))
                            }
                        } else {
                            if(paramsIAP!=null){
                                // For type 3 this takes the store product to buy from the server
                                // response, because no package was picked locally.
                                paramsIAP!!.packageStoreID = result.storeProductID
                            }
                            // On the first call this only initializes billing; the purchase itself
                            // then starts from onBillingInitialized, since transactionID is now
                            // set.
                            getBillingInAppStore()
                        }
                    } else {
                        showToast(e?.message)
                        if (paymentListener != null) {
                            paymentListener!!.onPaymentFail(e?.message)
                        }
                    }
                })
        }
    }

    /**
     * Sends the store order ID, signature and receipt with the game parameters to the charge
     * endpoint. The paramsIAP parameter shadows the field, so a lastIAP recovered in
     * onProductPurchased is the one that gets charged.
     */
    private fun getChargeToGame(purchase: PurchaseInfo?, paramsIAP: ParamsIAP) {
        AteGameSDK.showLog("AteGameSDK Log:","getChargeToGame")
        // purchase must not be null; its orderId is the store's, while paramsIAP.orderId is the
        // game's, and the hash covers both.
        val orderId = purchase!!.purchaseData.orderId
        val signature = purchase.signature
        val receipt = purchase.responseData
        val configs = AccountManager.getInstance().configs
        if (configs != null) {
            val deviceId = DeviceUtils.getDeviceID(AteGameSDK.applicationContext!!)
            val round = DateTimeUtils.currentTimeString
            presenter.getChargeToGame(
                paramsIAP.accessToken!!,
                paramsIAP.transactionID,
                paramsIAP.packageId!!,
                orderId,
                paramsIAP.packageStoreID!!,
                signature,
                receipt,
                paramsIAP.orderId!!,
                paramsIAP.serverId!!,
                paramsIAP.roleID!!,
                paramsIAP.roleName!!,
                "android",
                deviceId,
                paramsIAP.otherData!!,
                configs.getUrlIAPChargeToGame(),
                round,
                HashUtils.getHashCodeGetChargeToGame(
                    paramsIAP.accessToken!!,
                    paramsIAP.transactionID,
                    paramsIAP.orderId!!,
                    orderId,
                    paramsIAP.packageStoreID,
                    round,
                    AteGameSDK.appSecretKey
                ),
                { result: IAPGameResult?, e: Exception? ->
                    if (result != null) {
                        // The saved receipt is dropped only after the server confirms. On failure
                        // it stays in infoIAP, because removeInfoIAP runs only on this path.
                        removeInfoIAP(paramsIAP.transactionID)
                        // The result combines the game orderId, this app's package name, the store
                        // product ID, the server amount (as a number and as text), this request's
                        // time string and the server's time.
                        onPaymentSuccess(
                            IAPGameResult(
                                paramsIAP.orderId,
                                getContext()?.packageName ?: "",
                                paramsIAP.packageStoreID,
                                result.amount,
                                result.amount.toString(),
                                round,
                                result.time,
                                "",
                                paramsIAP.roleID,
                                paramsIAP.roleName
                            )
                        )
                    } else {
                        onPaymentFail(e?.message)
                    }
                })
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
    }

    override fun onResume() {
        super.onResume()
        // readyPurchase is true here when the user returns from the store screen. The activity is
        // then closed 6000 ms later from the Timer's own thread, and each such resume schedules
        // another non-daemon Timer.
        if (readyPurchase) {
            val mTimer = Timer("SettingUp", false)
            mTimer.schedule(object : TimerTask() {
                override fun run() {
                    activity?.finish()
                }
            }, 6000)
        }
    }

    /**
     * Set only in onBillingInitialized; getBillingInAppStore uses it to choose between buying and
     * initializing billing.
     */
    var readyPurchase = false

    /**
     * Works in two phases. If billing is not ready, it only creates the BillingProcessor. Once
     * ready, it saves paramsIAP as lastIAP so that onProductPurchased can recover it, launches the
     * purchase, and asks for the same product to be consumed, logging only the result.
     */
    private fun getBillingInAppStore() {
        if (readyPurchase) {
            AccountManager.getInstance().saveLastIAP(paramsIAP)
            if (billingProcess != null) {
                billingProcess!!.purchase(activity, paramsIAP?.packageStoreID)
            }
            billingProcess?.consumePurchaseAsync(paramsIAP?.packageStoreID,object :BillingProcessor.IPurchasesResponseListener{
                override fun onPurchasesSuccess() {
                    AteGameSDK.showLog("AteGameSDK Log:","purchase success")
                }

                override fun onPurchasesError() {
                    AteGameSDK.showLog("AteGameSDK Log:","not success")
                }

            })
        } else {
            initBillingInApp()
        }
    }

    /**
     * The public key comes from configs.extraValue and is null when configs or extraValue are
     * missing. The new processor reports back through onBillingInitialized or onBillingError on
     * this fragment.
     */
    private fun initBillingInApp() {
        val ver = context
        val configs = AccountManager.getInstance().configs
        val versionExtra = if (configs == null) null else configs.extraValue
        val public_key = if (versionExtra == null) null else versionExtra.iaP_Android_PublicKey
        billingProcess = BillingProcessor(ver, public_key, this)
    }

    /**
     * Thành công hoàn tất
     * @param chargeToGameResult
     */
    override fun onPaymentSuccess(chargeToGameResult: IAPGameResult?) {
        val data: String = Gson().toJson(paramsIAP)
        val jsonData = JSONObject(data)
        // A null result makes value null, and value.toString() then records the text "null" as
        // revenue.
        val value = chargeToGameResult?.amount
        Utilities.trackEventRevenue(
            context, paramsIAP!!.roleID, getString(R.string.pritelio_event_payment_total_complete_success),
            value.toString(),jsonData
        )
        if (sdkListener != null) {
            sdkListener!!.onPaymentSuccess(chargeToGameResult)
        }
    }

    /**
     * Thất bại , hoàn tất
     * @param message
     */
    override fun onPaymentFail(message: String?) {
        val data: String = Gson().toJson(paramsIAP)
        val jsonData = JSONObject(data)
        jsonData.put("error",message)
        // For type 1 a failure is only shown as a toast and not forwarded to the SDK listener; the
        // other types forward it when sdkListener is set.
        if (AccountManager.getInstance().typePayment != 1) {
            if (sdkListener != null) {
                sdkListener!!.onPaymentFail(message)
            }
        } else {
            showToast(message.toString())
        }
    }


    /**
     * STATE_INIT is 0 and STATE_COMPLETE is -1, so both differ from the step values below.
     * currentState and nextState start at the literal 0, which equals STATE_INIT.
     */
    var STATE_INIT = 0
        private set
    val STATE_COMPLETE = -1
    val STATE_CONFIG = 1
    /**
     * Derived from STATE_CONFIG: STATE_PRODUCT is 2 and STATE_CREATE_TRANS is 3.
     */
    val STATE_PRODUCT = STATE_CONFIG + 1
    val STATE_CREATE_TRANS = STATE_PRODUCT + 1


    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Routing presenter callbacks through paymentListener lands them in this fragment's own
        // onPaymentFail.
        paymentListener = this
        if (context is AteGameActivity) {
            sdkListener = context
        }
    }

    override fun onDestroy() {
        AteGameSDK.showLog("AteGameSDK Log:", "purchase release")
        if (billingProcess != null) {
            // Releasing the processor before super.onDestroy ends the billing connection along
            // with the fragment.
            billingProcess!!.release()
        }
        super.onDestroy()
    }

    /**
     * The store calls this after a purchase. It asks for the product to be consumed, tracks the
     * purchase and revenue with the store order ID, signature and receipt, and then charges the
     * game when the purchase state is 0.
     */
    override fun onProductPurchased(productId: String, details: PurchaseInfo?) {
        if(billingProcess!=null) {
            billingProcess!!.consumePurchaseAsync(productId,object :BillingProcessor.IPurchasesResponseListener{
                override fun onPurchasesSuccess() {
                    AteGameSDK.showLog("AteGameSDK Log:","purchase success")
                }

                override fun onPurchasesError() {
                    AteGameSDK.showLog("AteGameSDK Log:","not success")
                }

            })
        }
        val purchaseState = details?.purchaseData?.purchaseState?.ordinal;
        AteGameSDK.showLog("AteGameSDK Log:","purchaseState = " + purchaseState)
        // purchaseState = 0 = PurchaseState.PurchaseState_PURCHASED
        val orderIDIAP = details?.purchaseData?.orderId;
        val signatureIAP = details?.signature;
        val dataReceipt = details?.responseData;
        val data: String = Gson().toJson(paramsIAP)
        val jsonData = JSONObject(data)
        jsonData.put("orderIDIAP", orderIDIAP)
        jsonData.put("signatureIAP", signatureIAP)
        jsonData.put("dataReceipt", dataReceipt)

        // Revenue here uses the package's valueVND, whereas onPaymentSuccess uses the amount
        // returned by the server.
        var value = paramsIAP?.valueVND

        Utilities.trackEventCount(
            context, getString(R.string.pritelio_event_payment_success),jsonData)
        Utilities.trackEventRevenue(
            context, paramsIAP!!.roleID, getString(R.string.pritelio_event_payment_total_success),
            value.toString(),jsonData)


        // Nhan duoc purchase neu thanh toan thanh cong
        var params: ParamsIAP? = paramsIAP
        val transactionID = paramsIAP?.transactionID
        // With no transactionID in the current parameters, for example after the fragment was
        // recreated, the lastIAP saved by getBillingInAppStore supplies the game details.
        if (transactionID.isNullOrEmpty()) {
            // Them thong tin de hoan thanh deposit cho nguoi dung
            params = AccountManager.getInstance().lastIAP
        }
        if (params != null) {
            if (purchaseState == 0) {//0 = PurchaseState.PurchaseState_PURCHASED
                // The receipt is saved only when the store supplied all three fields, but
                // getChargeToGame runs either way.
                if(orderIDIAP!=null && signatureIAP!=null && dataReceipt!=null) {
                    saveInfoIAP(
                        signature = signatureIAP,
                        transactionID = params.transactionID,
                        packageID = paramsIAP?.packageId!!,
                        orderIDIAP = orderIDIAP,
                        productID = params.packageStoreID!!,
                        dataReceipt = dataReceipt,
                        orderID = params.orderId,
                        serverID = params.serverId,
                        roleID = params.roleID,
                        roleName = params.roleName,
                        other = params.otherData
                    )
                }
                getChargeToGame(details, params)
            } else {
                //Thanh toán thất bại!
                if (paymentListener != null) {
                    // Any purchase state other than 0 ends in the payment-error message.
                    paymentListener!!.onPaymentFail(getString(R.string.pritelio_text_payment_error))
                }
            }
        }
    }

    override fun onPurchaseHistoryRestored() {
        AteGameSDK.showLog("AteGameSDK Log:", "onPurchaseHistoryRestored")
    }

    override fun onBillingError(errorCode: Int, error: Throwable?) {
        AteGameSDK.showLog("AteGameSDK Log:", error?.message + " - " + errorCode )
        // The activity is finished first. Every errorCode except 101 is then reported as a failure
        // through paymentListener, while 101 only closes the activity.
        activity?.finish()
        if (errorCode != 101) {
            if (paymentListener != null) {
                paymentListener!!.onPaymentFail("Thanh toán không thành công!")
            }
        }
    }

    override fun onBillingInitialized() {
        // calls when billing client process started complete
        // and ready to start-work
        readyPurchase = true
        // neu da co transaction thi bat dau thanh toan
        if (!Utilities.isStringNullOrEmpty(paramsIAP?.transactionID)) {
            // transactionID is set only by getCreateTransStore's callback. When billing becomes
            // ready before that callback, the purchase instead starts from the callback's own
            // getBillingInAppStore call.
            getBillingInAppStore()
        }
    }

    companion object {
        /**
         * Appends one JSON entry holding the store receipt and game details to
         * AccountManager.infoIAP, unless an entry with the same TransactionID is already there.
         * Example: with entries T1 and T2, saving T2 changes nothing, while saving T3 stores three
         * entries. Errors are only logged.
         */
        @JvmStatic
        fun saveInfoIAP(
            signature: String,
            transactionID: String,
            packageID: String,
            orderIDIAP: String,
            productID: String,
            dataReceipt: String,
            orderID: String,
            serverID: String,
            roleID: String,
            roleName: String,
            other: String
        ) {
            try {
                val iAP = AccountManager.getInstance().infoIAP
                val json = JSONObject()
                json.put("SignatureIAP", signature)
                json.put("TransactionID", transactionID)
                json.put("Package", packageID)
                json.put("OrderIDIAP", orderIDIAP)
                json.put("ProductID", productID)
                json.put("DataReceipt", dataReceipt)
                json.put("OrderID", orderID)
                json.put("ServerID", serverID)
                json.put("RoleID", roleID)
                json.put("RoleName", roleName)
                json.put("Other", other)
                val length = iAP.length()
                var alreadySaved = false
                if (length > 0) {
                    for (i in 0 until length) {
                        val entry = iAP.getJSONObject(i)
                        // getString throws if an entry has no TransactionID, which jumps to the
                        // catch, so nothing is saved.
                        val savedTransactionID = entry.getString("TransactionID")
                        if (savedTransactionID != null && savedTransactionID == transactionID) {
                            alreadySaved = true
                            break
                        }
                    }
                }
                if (!alreadySaved) {
                    iAP.put(json)
                    AccountManager.getInstance().saveInfoIAP(iAP)
                }
            } catch (e: Exception) {
                AteGameSDK.showLog("save iAP", e.toString())
            }
        }

        /**
         * Rebuilds infoIAP without every entry whose TransactionID matches and saves it only if
         * something was dropped. Example: [T1, T2, T1] with T1 becomes [T2], while removing T9
         * saves nothing.
         */
        @JvmStatic
        fun removeInfoIAP(transactionID: String) {
            try {
                val iAP = AccountManager.getInstance().infoIAP
                var removedAny = false
                val array = JSONArray()
                val length = iAP.length()
                if (length > 0) {
                    for (i in 0 until length) {
                        val entry = iAP.getJSONObject(i)
                        val savedTransactionID = entry.getString("TransactionID")
                        if (savedTransactionID == null || savedTransactionID == transactionID) {
                            removedAny = true
                        } else {
                            array.put(entry)
                        }
                    }
                }
                if (removedAny) {
                    AccountManager.getInstance().saveInfoIAP(array)
                }
            } catch (e: Exception) {
                AteGameSDK.showLog("save iAP", e.toString())
            }
        }

        /**
         * paramsData must be a ParamsIAP; the cast throws otherwise, including when it is null.
         * The access token passed in overwrites the one inside the request data.
         */
        fun newInstance(_request: Request, accessToken: String): PaymentFragment {
            val fragment = PaymentFragment()
            fragment.request = _request
            fragment.paramsIAP = fragment.request?.paramsData as ParamsIAP
            fragment.paramsIAP?.accessToken = accessToken
            return fragment
        }
    }
}
