/*
 * Keeps a single account manager for the SDK: it stores the signed-in user, server configs,
 * product packages and purchase data as JSON in one private SharedPreferences file, and starts
 * AteGameActivity with a Request for login, logout and payment flows. Token checks go from
 * verifyAccessToken through getConfig, when no configs are held in memory, to checkToken and the
 * presenter's user lookup, which reports back through VerifyAccessTokenCallback. Login results
 * come back through registerCallback and onActivityResult. The singleton holds the listener
 * fields, configs and typePayment, so the last setter call and the last payment entry point decide
 * what later readers see.
 */
package com.pritelio.ate

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Color
import android.view.Gravity
import android.view.WindowManager
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import com.pritelio.ate.function.authen.AuthenPresenter
import com.pritelio.ate.function.authen.login.LoginPresenter
import com.pritelio.ate.internal.AteGameCallbackManagerImpl
import com.pritelio.ate.internal.AteGameSdkFragmentWrapper
import com.pritelio.ate.models.Configs
import com.pritelio.ate.models.IAPChecksResult
import com.pritelio.ate.models.IAPGameResult
import com.pritelio.ate.models.LoginResult
import com.pritelio.ate.models.Package
import com.pritelio.ate.models.PaymentATEGameResult
import com.pritelio.ate.models.User
import com.pritelio.ate.utilities.DateTimeUtils
import com.pritelio.ate.utilities.DeviceUtils
import com.pritelio.ate.utilities.HashUtils
import com.pritelio.ate.utils.NetworkUtils
import com.pritelio.ate.utils.Utilities
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.lang.reflect.Type

class AccountManager private constructor() {

    /**
     * Name of the preferences file; every key below is this name plus a suffix, so all values
     * share one file.
     */
    private val PREFERENCE_ACCOUNT_MANAGER = "com.pritelio.loginManager"

    private val KEY_SHARED_PREFERENCES_USER = PREFERENCE_ACCOUNT_MANAGER + ".user"
    private val KEY_SHARED_PREFERENCES_LAST_USER = PREFERENCE_ACCOUNT_MANAGER + ".lastuser"
    private val KEY_SHARED_PREFERENCES_CONFIGS = PREFERENCE_ACCOUNT_MANAGER + ".configs"

    private val KEY_SHARED_PREFERENCES_INFO_IAP = PREFERENCE_ACCOUNT_MANAGER + ".infoIAP"
    private val KEY_SHARED_PREFERENCES_QUICK_PLAY = PREFERENCE_ACCOUNT_MANAGER + ".quickplay"
    private val KEY_SHARED_PREFERENCES_FACEBOOK = PREFERENCE_ACCOUNT_MANAGER + ".facebook"
    private val KEY_SHARED_PREFERENCES_GOOGLE = PREFERENCE_ACCOUNT_MANAGER + ".google"
    private val KEY_SHARED_PREFERENCES_USERNAME = PREFERENCE_ACCOUNT_MANAGER + ".username"
    private val KEY_SHARED_PREFERENCES_PACKAGES = PREFERENCE_ACCOUNT_MANAGER + ".packages"

    private val KEY_SHARED_PREFERENCES_LAST_IAP = PREFERENCE_ACCOUNT_MANAGER + ".lastIAP"

    private val gson = Gson()

    /**
     * Only this class assigns it: the payment entry points set 3, and showListIAPAte sets 1 after
     * delegating.
     */
    var typePayment = 3
        private set

    /**
     * Stays null when AteGameSDK.applicationContext was null at construction; then saves are
     * skipped and reads return null or an empty value.
     */
    private val sharedPreferences: SharedPreferences?

    @get:JvmName("configs") @set:JvmName("configs")
    var configs: Configs? = null
    /**
     * The property accessors are renamed with JvmName so they do not clash with these explicit
     * getConfigs/setConfigs methods on the JVM.
     */
    fun getConfigs() = configs
    fun setConfigs(configs: Configs?) { this.configs = configs }

    private var authCallback: AuthCallback? = null
    private var paymentCallback: PaymentCallback? = null
    private var paymentATECallback: PaymentATECallback? = null
    private var iapCheckCallback: IAPCheckCallback? = null
    private var createOrderIDCallback: CreateOrderIDCallback? = null

    /**
     * Runs on the first getInstance call; it calls the SDK validation first and then opens the
     * preferences file with the application context.
     */
    init {
        AtegameSDKValidate.sdkInitialized()
        sharedPreferences =
            AteGameSDK.applicationContext?.getSharedPreferences(PREFERENCE_ACCOUNT_MANAGER, Context.MODE_PRIVATE)
    }

    /**
     * Fetches configs and ignores the outcome; the result still lands in configs and in
     * preferences through the listener-based overload.
     */
    fun getConfig() {
        this.getConfig { _, _ ->

        }
    }

    /**
     * Returns at once without calling the listener when configs is already set, and does nothing
     * when there is no application context. Otherwise it signs the request with a hash of device
     * ID, current time string and app secret key. On success it caches the configs in memory and
     * in preferences before calling the listener; on failure it passes only the error message.
     */
    fun getConfig(listener: (configs: Configs?, error: String?) -> Unit) {
        if (configs != null) {
            return
        }

        AteGameSDK.applicationContext?.let {
            val timeStampString = DateTimeUtils.getCurrentTimeString()

            val imei = DeviceUtils.getDeviceID(it)

            val hash = HashUtils.getHashCodeConfig(
                imei,
                timeStampString,
                AteGameSDK.appSecretKey
            )

            val loginPresenter = LoginPresenter()
            loginPresenter.getConfig(imei, timeStampString, hash) { conf, error ->
                if (conf != null) {
                    // Writes through getInstance rather than this; both refer to the same object
                    // once the singleton exists.
                    AccountManager.getInstance().configs = conf
                    AccountManager.getInstance().savePreviousConfig(conf)
                    listener(conf, null)
                } else {
                    listener(null, error?.message)
                }
            }
        }

    }

    /**
     * Gson returns null for an empty stored string, so a missing or cleared user gives false; a
     * parse exception also gives false.
     */
    fun isLogged(): Boolean {
        var user: User? = null

        try {
            val userJson = sharedPreferences?.getString(
                KEY_SHARED_PREFERENCES_USER,
                ""
            )
            user = gson.fromJson(
                userJson,
                User::class.java
            )
            return user != null
        } catch (e: Exception) {
        }
        return false
    }

    /**
     * Replaces the whole stored list with its JSON form; nothing is done when preferences are
     * unavailable.
     */
    fun saveListPackage(packages: List<Package>) {
        if (sharedPreferences != null) {
            val json = gson.toJson(packages)
            sharedPreferences.edit().putString(KEY_SHARED_PREFERENCES_PACKAGES, json).apply()
        }
    }

    fun getListPackage(): List<Package>? {
        if (sharedPreferences != null) {
            val packs = sharedPreferences.getString(KEY_SHARED_PREFERENCES_PACKAGES, "")
            // A TypeToken keeps the element type Package, which a plain Class argument would lose
            // to erasure.
            val type: Type = object : TypeToken<ArrayList<Package>>() {}.type
            // An empty stored value parses to null, so callers get null rather than an empty list
            // when nothing was saved.
            return gson.fromJson(packs, type)
        }
        return null
    }

    fun clearUser() {
        // Putting null for a key removes it, so later getUser returns null and isLogged returns
        // false.
        sharedPreferences?.edit()?.putString(KEY_SHARED_PREFERENCES_USER, null)?.apply()
    }

    /**
     * A null argument leaves the previously stored value untouched.
     */
    fun saveLastIAP(paramsIAP: ParamsIAP?) {
        if (paramsIAP != null && sharedPreferences != null) {
            val json = gson.toJson(paramsIAP)
            sharedPreferences.edit().putString(KEY_SHARED_PREFERENCES_LAST_IAP, json).apply()
        }
    }

    fun getLastIAP(): ParamsIAP? {
        if (sharedPreferences != null) {
            val paramJson = sharedPreferences.getString(KEY_SHARED_PREFERENCES_LAST_IAP, "")
            return gson.fromJson(paramJson, ParamsIAP::class.java)
        }
        return null
    }

    fun getUser(): User? {
        if (sharedPreferences != null) {
            val userJson = sharedPreferences.getString(KEY_SHARED_PREFERENCES_USER, "")
            return gson.fromJson(userJson, User::class.java)
        }
        return null
    }

    /**
     * Users with a null or empty access token are not stored, so a stored user always has a token.
     * The username is remembered separately only when isSave is true and the name is non-null and
     * non-empty.
     */
    fun saveUser(user: User?) {
        if (user != null && sharedPreferences != null) {
            if (user.accessToken.isNullOrEmpty()) {
                return
            }
            val json = gson.toJson(user)
            sharedPreferences.edit().putString(KEY_SHARED_PREFERENCES_USER, json).apply()
            if (user.isSave) {
                user.userName?.let { saveLastUserName(it) }
            }
        }
    }

    fun getLastUser(): User? {
        if (sharedPreferences != null) {
            val userJson = sharedPreferences.getString(KEY_SHARED_PREFERENCES_LAST_USER, "")
            return gson.fromJson(userJson, User::class.java)
        }
        return null
    }

    /**
     * Same token rule as saveUser, but under the last-user key and without touching the saved
     * username.
     */
    fun saveLastUser(user: User?) {
        if (user != null && sharedPreferences != null) {
            if (user.accessToken.isNullOrEmpty()) {
                return
            }
            val json = gson.toJson(user)
            sharedPreferences.edit().putString(KEY_SHARED_PREFERENCES_LAST_USER, json).apply()
        }
    }

    /**
     * The IAP tracker runs first whenever a context exists, even for a null config. A null config
     * stores an empty string, which getPreviousConfigs then reads back as null.
     */
    fun savePreviousConfig(config: Configs?) {
        AteGameSDK.applicationContext?.let { context ->
            AteGameSDK.trackerIAP(context)
        }

        if (config != null && sharedPreferences != null) {
            val json = gson.toJson(config)
            sharedPreferences.edit().putString(KEY_SHARED_PREFERENCES_CONFIGS, json).apply()
        } else {
            sharedPreferences!!.edit().putString(KEY_SHARED_PREFERENCES_CONFIGS, "").apply()
        }


    }

    fun getPreviousConfigs(): Configs? {
        if (sharedPreferences != null) {
            val confJson = sharedPreferences.getString(KEY_SHARED_PREFERENCES_CONFIGS, "")
            return gson.fromJson(confJson, Configs::class.java)
        }
        return null
    }

    /**
     * A null array stores "[]", so getInfoIAP returns an empty array instead of failing to parse.
     */
    fun saveInfoIAP(data: JSONArray?) {
        if (data != null && sharedPreferences != null) {
            val json = data.toString()
            sharedPreferences.edit().putString(KEY_SHARED_PREFERENCES_INFO_IAP, json).apply()
        } else {
            sharedPreferences!!.edit().putString(KEY_SHARED_PREFERENCES_INFO_IAP, JSONArray().toString()).apply()

        }
    }

    fun getInfoIAP(): JSONArray {
        if (sharedPreferences != null) {
            val data = sharedPreferences.getString(KEY_SHARED_PREFERENCES_INFO_IAP, "")

            // An empty or malformed stored string throws JSONException, which is turned into an
            // empty array.
            return try {
                JSONArray(data)
            } catch (e: JSONException) {
                JSONArray()
            }
        }
        return JSONArray()
    }

    /**
     * Empty names are ignored, so an earlier saved name survives a later empty one.
     */
    fun saveLastUserName(userName: String) {
        if (sharedPreferences != null) {
            if (userName.isNotEmpty()) {
                sharedPreferences.edit().putString(KEY_SHARED_PREFERENCES_USERNAME, userName)
                    .apply()
            }
        }
    }

    fun getLastUserName(): String? {
        // Returns an empty string, not null, when preferences are unavailable or nothing was
        // saved.
        var lastUsername: String? = ""
        if (sharedPreferences != null) {
            lastUsername = sharedPreferences.getString(KEY_SHARED_PREFERENCES_USERNAME, "")
        }
        return lastUsername
    }

    fun getPassword(userName: String): String? {
        var password: String? = ""
        if (sharedPreferences != null) {
            password = sharedPreferences.getString(userName, "")
        }
        return password
    }

    fun savePassword(userName: String, password: String?) {
        if (sharedPreferences != null) {
            sharedPreferences.edit().putString(userName, password ?: "").apply()
        }
    }

    /**
     * Only the callback manager type from the SDK's own factory is accepted; any other
     * implementation throws. The wrapper is registered under the Login request code, the same code
     * startLogin uses, so every AteGameActivity result is routed to onActivityResult with the
     * caller's callback.
     */
    fun registerCallback(
        ateCallbackManager: AteGameCallbackManager,
        callback: AteGameCallback<LoginResult>
    ) {
        if (ateCallbackManager !is AteGameCallbackManagerImpl) {
            throw AteGameException("Unexpected CallbackManager, please use the provided Factory.")
        }

        val callbackWrapper = object : AteGameCallbackManagerImpl.GGameCallback {
            override fun onActivityResult(resultCode: Int, data: Intent): Boolean {
                return this@AccountManager.onActivityResult(resultCode, data, callback)
            }
        }
        ateCallbackManager.registerCallback(
            AteGameCallbackManagerImpl.RequestCodeOffset.Login.toRequestCode(),
            callbackWrapper
        )
    }

    /**
     * Handles a result with no callback; the parsing still runs but nothing is reported.
     */
    internal fun onActivityResult(resultCode: Int, data: Intent): Boolean {
        return onActivityResult(resultCode, data, null)
    }

    /**
     * Only OK and CANCELED result codes are handled. A LoginResult whose typeLogin equals
     * "failed", compared case-sensitively, becomes onError; any other LoginResult is a success. A
     * missing extra becomes onCancel, and a non-LoginResult extra reports nothing. It always
     * returns true, marking the result as consumed.
     */
    internal fun onActivityResult(
        resultCode: Int,
        data: Intent?,
        callback: AteGameCallback<LoginResult>?
    ): Boolean {
        if (resultCode == Activity.RESULT_OK || resultCode == Activity.RESULT_CANCELED) {
            val serializable = data?.getSerializableExtra("login_result")
            if (serializable is LoginResult) {
                if (serializable.typeLogin.equals("failed", false)) {
                    callback?.onError(AteGameException(serializable.error))
                } else {
                    callback?.onSuccess(serializable)
                }
            }
            if (serializable == null) {
                callback?.onCancel()
            }
        }
        return true
    }

    /**
     * The listener fields keep only the most recent registration; setting one replaces the
     * previous one.
     */
    fun setAuthenListener(authCallback: AuthCallback) {
        this.authCallback = authCallback
    }

    fun setPaymentCallback(paymentCallback: PaymentCallback) {
        this.paymentCallback = paymentCallback
    }

    fun setPaymentATECallback(paymentATECallback: PaymentATECallback) {
        this.paymentATECallback = paymentATECallback
    }

    fun setIAPCheckCallback(iapCheckCallback: IAPCheckCallback) {
        this.iapCheckCallback = iapCheckCallback
    }

    /**
     * Java-facing read-only views that delegate to the matching getters, so each read hits
     * preferences again.
     */
    val authenListener @JvmName("authenListener") get() = getAuthenListener()
    val lastIAP @JvmName("lastIAP") get() = getLastIAP()
    val previousConfigs @JvmName("previousConfigs") get() = getPreviousConfigs()
    val infoIAP @JvmName("infoIAP") get() = getInfoIAP()
    val lastUserName @JvmName("lastUserName") get() = getLastUserName()

    fun getAuthenListener(): AuthCallback? {
        return authCallback
    }

    fun getPaymentCallback(): PaymentCallback? {
        return paymentCallback
    }

    fun getPaymentATECallback(): PaymentATECallback? {
        return paymentATECallback
    }

    fun getIAPCheckCallback(): IAPCheckCallback? {
        return iapCheckCallback
    }

    fun getCreateOrderIDCallback(): CreateOrderIDCallback? {
        return createOrderIDCallback
    }

    /**
     * Logged in here means a stored user with a non-empty access token; the optional StatusLogin
     * receives the same answer and the user, or null on false.
     */
    fun isLogin(statusLogin: StatusLogin?): Boolean {
        val user = getInstance().getUser()
        return if (user != null && !Utilities.isStringNullOrEmpty(user.accessToken)) {
            statusLogin?.onResult(true, user)
            true
        } else {
            statusLogin?.onResult(false, null)
            false
        }
    }

    /**
     * Builds an indeterminate spinner and a black 20sp message in a horizontal row with 30-pixel
     * padding and a 30-pixel gap after the spinner. The dialog window is set to wrap content on
     * both axes, and the dialog is returned unshown.
     */
    fun setProgressDialog(context: Context, message: String): AlertDialog {
        val llPadding = 30
        val ll = LinearLayout(context)
        ll.orientation = LinearLayout.HORIZONTAL
        ll.setPadding(llPadding, llPadding, llPadding, llPadding)
        ll.gravity = Gravity.CENTER
        var llParam =  LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            )
        llParam.gravity = Gravity.CENTER
        ll.layoutParams = llParam

        val progressBar = ProgressBar(context)
        progressBar.isIndeterminate = true
        progressBar.setPadding(0, 0, llPadding, 0)
        progressBar.layoutParams = llParam
        // A fresh LayoutParams is made for the text view, so the spinner and the text do not share
        // one params object.
        llParam =  LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            )
        llParam.gravity = Gravity.CENTER
        val tvText = TextView(context)
        tvText.text = message
        tvText.setTextColor(Color.parseColor("#000000"))
        tvText.textSize = 20f
        tvText.layoutParams = llParam
        ll.addView(progressBar)
        ll.addView(tvText)
        val builder = AlertDialog.Builder(context)
        builder.setCancelable(true)
        builder.setView(ll)
        val dialog = builder.create()
        val dlgWindow = dialog.window
        if (dlgWindow != null) {
            val layoutParams = WindowManager.LayoutParams()
            layoutParams.copyFrom(dlgWindow.attributes)
            layoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT
            layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT
            dialog.window?.attributes = layoutParams
        }
        return dialog
    }

    /**
     * Fires a verify-token tracking event, then asks AuthenPresenter for the user behind the token
     * and this device ID when the network is up. Without a network it reports false with the
     * localized no-network text. Success and failure each fire their own tracking event.
     */
    private fun checkToken(
        context: Context,
        accessToken: String,
        callback: VerifyAccessTokenCallback?
    ) {
        Utilities.trackEventCount(
            context,
            context.getString(R.string.pritelio_event_verify_token),
            null
        )
        if (getInstance().configs == null) {
            getInstance().getConfig { conf, _ ->
                getInstance().configs = conf
                checkToken(context, accessToken, callback)
            }
        }
        // Check kết nối mạng
        if (NetworkUtils.isNetworkConnected(context)) {
            val deviceID = DeviceUtils.getDeviceID(context)
            val presenter = AuthenPresenter()
            presenter.getUser(accessToken, deviceID) { user, error ->
                user?.let {
                    // The returned user gets the verified token copied onto it, so callers can
                    // read user.accessToken afterwards, as forcePaymentIAPAte and getIAPCheck do.
                    it.accessToken = accessToken
                    callback?.onResult(true, it, null)
                    Utilities.trackEventCount(
                        context,
                        context.getString(R.string.pritelio_event_verify_token_success),
                        null
                    )
                } ?: run {
                    // The failure event carries the error message under the "error" key; the
                    // message can be null.
                    val errorObject = JSONObject()
                    errorObject.put("error", error?.message)
                    Utilities.trackEventCount(
                        context,
                        context.getString(R.string.pritelio_event_verify_token_failed),
                        errorObject
                    )
                    callback?.onResult(false, null, error?.message)
                }
            }
        } else {
            callback?.onResult(
                false,
                null,
                context.getString(R.string.pritelio_text_no_network)
            )
        }
    }

    /**
     * With no token argument it falls back to the stored user's token, and with neither it reports
     * false with a fixed message. Configs are loaded before checkToken runs; a config failure is
     * reported with the config error instead.
     */
    fun verifyAccessToken(
        context: Context,
        accessTokenVerify: String?,
        callback: VerifyAccessTokenCallback?
    ) {
        var acessToken = accessTokenVerify
        if (Utilities.isStringNullOrEmpty(acessToken)) {
            if (getInstance().getUser() != null) {
                if (getInstance().getUser()!!.accessToken != null) {
                    acessToken = getInstance().getUser()?.accessToken!!
                }
            }
        }

        if (Utilities.isStringNullOrEmpty(acessToken)) {
            callback?.onResult(false, null, "Chưa đăng nhập")
            return
        }
        if (configs == null) {
            getConfig { conf, error ->
                if (conf != null) {
                    checkToken(
                        context,
                        acessToken!!,
                        callback
                    )
                } else {
                    callback?.onResult(false, null, error)
                }
            }
        } else {
            checkToken(
                context,
                acessToken!!,
                callback
            )
        }
    }

    /**
     * Launches AteGameActivity with an "sdk-logout" request. By default isForceShow is true, so
     * the login screen is requested after logout.
     */
    fun logoutAte(activity: Activity, isForceShow: Boolean = true) {
        val ggameSdkActivityStartActivityDelegate =
            AteGameSdkActivityStartActivityDelegate(activity)
        val request = Request("sdk-logout")
        request.isForceShowLogin = isForceShow
        startLogin(ggameSdkActivityStartActivityDelegate, request)
    }

    /**
     * Fragment variants go through the private logInAte so the fragment wrapper becomes the start
     * delegate; the result returns to the fragment.
     */
    fun logoutAte(fragment: Fragment, isForceShow: Boolean = true) {
        val request = Request("sdk-logout")
        request.isForceShowLogin = isForceShow
        val ggameSdkStartActivityDelegate = AteGameSdkFragmentWrapper(fragment)
        logInAte(ggameSdkStartActivityDelegate, request)
    }

    fun logoutAte(fragment: android.app.Fragment, isForceShow: Boolean = true) {
        val request = Request("sdk-logout")
        request.isForceShowLogin = isForceShow
        val ggameSdkStartActivityDelegate = AteGameSdkFragmentWrapper(fragment)
        logInAte(ggameSdkStartActivityDelegate, request)
    }

    /**
     * A null action falls back to "sdk-login"; passing another action sends that string as the
     * request name.
     */
    fun logInAte(
        activity: Activity,
        action: String? = null,
        isForceShow: Boolean = false
    ) {
        val ggameSdkActivityStartActivityDelegate =
            AteGameSdkActivityStartActivityDelegate(activity)
        val request = Request(action?:"sdk-login")
        request.isForceShowLogin = isForceShow
        startLogin(ggameSdkActivityStartActivityDelegate, request)
    }

    /**
     * logInATE with fragment object
     */
    fun logInAte(fragment: Fragment, action: String? = null, isForceShow: Boolean = false) {
        val request = Request(action?:"sdk-login")
        request.isForceShowLogin = isForceShow
        val ggameSdkStartActivityDelegate = AteGameSdkFragmentWrapper(fragment)
        logInAte(ggameSdkStartActivityDelegate, request)
    }

    /**
     * logInATE with fragment object
     */
    fun logInAte(fragment: android.app.Fragment, action: String? = null, isForceShow: Boolean = false) {
        val request = Request(action?:"sdk-login")
        request.isForceShowLogin = isForceShow
        val ggameSdkStartActivityDelegate = AteGameSdkFragmentWrapper(fragment)
        logInAte(ggameSdkStartActivityDelegate, request)
    }

    //payment IAP Ate
    fun showListIAPAte(activity: Activity, productId: String, createOrderIDCallback: CreateOrderIDCallback,
                       serverId: String, roleID: String = "", roleName: String = "",
                       otherData: String = "", continuePayment : Boolean = true){
        this.createOrderIDCallback = createOrderIDCallback
        this.paymentIAPAte(activity, productId, "", serverId, roleID, roleName, otherData, continuePayment)
        typePayment = 1
    }

    /**
     * Same flow as the Activity variant, routed through the AndroidX fragment overload of
     * paymentIAPAte.
     */
    fun showListIAPAte(activity: Fragment, productId: String, createOrderIDCallback: CreateOrderIDCallback,
                       serverId: String, roleID: String = "", roleName: String = "",
                       otherData: String = "", continuePayment : Boolean = true){
        this.createOrderIDCallback = createOrderIDCallback
        this.paymentIAPAte(activity, productId, "", serverId, roleID, roleName, otherData, continuePayment)
        typePayment = 1
    }

    /**
     * Same flow as the Activity variant, routed through the framework fragment overload of
     * paymentIAPAte.
     */
    fun showListIAPAte(activity: android.app.Fragment, productId: String, createOrderIDCallback: CreateOrderIDCallback,
                       serverId: String, roleID: String = "", roleName: String = "",
                       otherData: String = "", continuePayment : Boolean = true){
        this.createOrderIDCallback = createOrderIDCallback
        this.paymentIAPAte(activity, productId, "", serverId, roleID, roleName, otherData, continuePayment)
        typePayment = 1
    }

    /**
     * Mở màn mua IAP có ATE có sẵn tài khoản log in
     */
    fun forcePaymentIAPAte(activity: Activity, productId: String, orderId: String, serverId: String,
                           roleID: String = "", roleName: String = "",
                           otherData: String = "" ){
        // Uses the stored user's token. A verified user starts an "sdk-force-payment" request
        // carrying that token and continuePayment false; any failure opens the login screen with
        // isForceShow true instead.
        AccountManager.getInstance().verifyAccessToken(activity, null, object : VerifyAccessTokenCallback{
            override fun onResult(result: Boolean, user: User?, error: String?) {
                if (result && user != null){
                    typePayment = 3
                    val paramsIAP = ParamsIAP(
                        productId,
                        orderId,
                        serverId,
                        user.accessToken,
                        roleID, roleName, otherData, false
                    )
                    val request = Request("sdk-force-payment", false, paramsIAP)
                    startLogin(AteGameSdkActivityStartActivityDelegate(activity), request)
                }else{
                    logInAte(
                        activity,
                        null,
                        true
                    )
                }
            }
        })

    }

    /**
     * Sends an "sdk-payment" request whose ParamsIAP has an empty access token, unlike
     * forcePaymentIAPAte, which fills in the verified token.
     */
    fun paymentIAPAte(activity: Activity, productId: String, orderId: String, serverId: String,
                      roleID: String = "", roleName: String = "",
                      otherData: String = "", continuePayment : Boolean = true ){
        typePayment = 3
        val paramsIAP = ParamsIAP(
            productId,
            orderId,
            serverId,
            "",
            roleID, roleName, otherData, continuePayment
        )
        val request = Request("sdk-payment", false, paramsIAP)
        startLogin(AteGameSdkActivityStartActivityDelegate(activity), request)
    }

    fun paymentIAPAte(fragment: Fragment, productId: String, orderId: String, serverId: String,
                      roleID: String = "", roleName: String = "",
                      otherData: String = "", continuePayment : Boolean = true){
        typePayment = 3
        val paramsIAP = ParamsIAP(
            productId,
            orderId,
            serverId,
            "",
            roleID, roleName, otherData, continuePayment
        )
        val request = Request("sdk-payment", false, paramsIAP)
        logInAte(AteGameSdkFragmentWrapper(fragment), request)
    }

    fun paymentIAPAte(fragment: android.app.Fragment, productId: String, orderId: String, serverId: String,
                      roleID: String = "", roleName: String = "",
                      otherData: String = "", continuePayment : Boolean = true){
        typePayment = 3
        val paramsIAP = ParamsIAP(
            productId,
            orderId,
            serverId,
            "",
            roleID, roleName, otherData, continuePayment
        )
        val request = Request("sdk-payment", false, paramsIAP)
        logInAte(AteGameSdkFragmentWrapper(fragment), request)
    }

    /**
     * Verifies the stored token first. On success it builds ParamsPaymentATE with the verified
     * token and passes it to AteGameActivity's getIAPCheck. On failure it reports the verify error
     * through the registered IAPCheckCallback, which may be null.
     */
    fun getIAPCheck(activity: Activity, packageName: String, orderId: String, serverId: String,
                    serverName : String, packageStoreID: String, productId: String, amount: String,
                    roleID: String, roleName: String) {

        AccountManager.getInstance().verifyAccessToken(activity, null, object : VerifyAccessTokenCallback{
            override fun onResult(result: Boolean, user: User?, error: String?) {
                if (result && user != null){
                    typePayment = 3
                    val paramsIAPCheck = ParamsPaymentATE(
                        packageName, orderId, serverId, user.accessToken, false, packageStoreID, amount, productId , roleID, roleName
                    )
                    AteGameActivity().getIAPCheck(paramsIAPCheck)
                } else {
                    iapCheckCallback?.onIAPCheckFail(error)
                }
            }
        })
    }

    fun paymentAte(activity: Activity, packageName: String, orderId: String, serverId: String, packageStoreID : String, price: String,productId: String, roleID: String, roleName: String) {
        // The price must be a base-10 integer string: "0150" becomes 150 and is sent as "150",
        // while "1.5" throws NumberFormatException before any verification starts.
        val coin = price.toInt()
        AccountManager.getInstance().verifyAccessToken(activity, null, object : VerifyAccessTokenCallback {
            override fun onResult(result: Boolean, user: User?, error: String?) {
                if (result&&user!=null){
                    typePayment = 3
                    val paramsIAPCheck = ParamsPaymentATE(
                        packageName, orderId, serverId, user.accessToken, false, packageStoreID, coin.toString(), productId , roleID, roleName,
                    )
                    // On an unverified token this flow opens forced login rather than calling the
                    // payment callback.
                    AteGameActivity().getChargeATEToGame(paramsIAPCheck)

                }else{
                    logInAte(
                        activity,
                        null,
                        true
                    )
                }
            }
        })
    }

    /**
     * Wraps the fragment wrapper in a start delegate so every fragment-based entry point reaches
     * the same startLogin path as activities.
     */
    private fun logInAte(
        ggameSdkStartActivityDelegate: AteGameSdkFragmentWrapper,
        request: Request
    ) {

        startLogin(AteGameSdkFragmentStartActivityDelegate(ggameSdkStartActivityDelegate), request)
    }

    /**
     * Throws AteGameException when AteGameActivity cannot be resolved or started, so callers of
     * login, logout and payment entry points must expect that exception.
     */
    @Throws(AteGameException::class)
    private fun startLogin(
        startActivityDelegate: AteGameSdkStartActivityDelegate,
        request: Request
    ) {
        if (!tryGGameActivity(startActivityDelegate, request)) {
            throw AteGameException("Log in attempt failed: AteGameActivity could not be started." + " Please make sure you added AteGameActivity to the AndroidManifest.")
        }
    }

    /**
     * Builds an explicit intent for AteGameActivity carrying the Request under the "request"
     * extra; it requires a non-null application context.
     */
    protected fun getGGameActivityIntent(request: Request): Intent {
        val intent = Intent()
        val context = AteGameSDK.applicationContext
        intent.setClass(context!!, AteGameActivity::class.java)
        intent.putExtra("request", request)
        return intent
    }

    /**
     * Checks through the package manager that the explicit intent resolves, so AteGameActivity
     * must be declared for this to return true.
     */
    private fun resolveIntent(intent: Intent): Boolean {
        val context = AteGameSDK.applicationContext
        val resolveInfo = context!!.packageManager.resolveActivity(intent, 0)
        return resolveInfo != null
    }

    /**
     * Returns true only when the intent resolves and startActivityForResult does not throw
     * ActivityNotFoundException. The request code is the Login one that registerCallback listens
     * on.
     */
    private fun tryGGameActivity(
        startActivityDelegate: AteGameSdkStartActivityDelegate,
        request: Request
    ): Boolean {
        val intent = getGGameActivityIntent(request)
        var success = false
        if (resolveIntent(intent)) {
            try {
                startActivityDelegate.startActivityForResult(
                    intent,
                    AteGameCallbackManagerImpl.RequestCodeOffset.Login.toRequestCode()
                )
                success = true
            } catch (ignored: ActivityNotFoundException) {
            }
        }
        return success
    }

    /**
     * Starts AteGameActivity from an activity, so the result arrives in that activity's
     * onActivityResult; the init block validates that the activity is not null.
     */
    private class AteGameSdkActivityStartActivityDelegate(private val activity: Activity) :
        AteGameSdkStartActivityDelegate {
        override fun startActivityForResult(intent: Intent, requestCode: Int) {
            activity.startActivityForResult(intent, requestCode)
        }

        override val activityContext: Activity
            get() = activity

        init {
            AtegameSDKValidate.notNull(activity, "activity")
        }
    }

    /**
     * Forwards to the fragment wrapper, so the result arrives at the fragment; activityContext is
     * the fragment's host activity.
     */
    private class AteGameSdkFragmentStartActivityDelegate(private val fragment: AteGameSdkFragmentWrapper) :
        AteGameSdkStartActivityDelegate {
        override fun startActivityForResult(intent: Intent, requestCode: Int) {
            fragment.startActivityForResult(intent, requestCode)
        }

        override val activityContext: Activity
            get() = fragment.activity

        init {
            AtegameSDKValidate.notNull(fragment, "fragment")
        }
    }

    fun getStatusQuickPlay(): Boolean {
        return true
    }

    fun getStatusFacebook(): Boolean {
        return true
    }

    fun getStatusGoogle(): Boolean {
        return true
    }

    fun saveStatusQuickPlay(status: Boolean) {
    }

    fun saveStatusFacebook(status: Boolean) {
    }

    fun saveStatusGoogle(status: Boolean) {
    }

    /**
     * result is true only with a non-null user; error carries a message on failure, including the
     * no-network and not-logged-in cases.
     */
    interface VerifyAccessTokenCallback {
        fun onResult(result: Boolean, user: User?, error: String?)
    }

    interface AuthCallback {
        fun onLoginFail(e: String?)
        fun onLoginSuccess(loginResult: LoginResult?)
        fun onLogoutSuccess()
        fun onLogoutFail(e: String?)
        fun onSyncSuccess(loginResult: LoginResult)
        fun onSyncCancel(loginResult: LoginResult?)
        fun onCancel()
    }

    interface PaymentCallback {
        fun onPaymentSuccess(chargeToGameResult: IAPGameResult?)
        fun onPaymentFail(e: String?)
        fun onCancel()
    }

    interface PaymentATECallback {
        //payment qua tien ATE
        fun onPaymentATESuccess(result: PaymentATEGameResult?, params: ParamsPaymentATE?)
        fun onPaymentATEFail(e: String?)
    }

    interface IAPCheckCallback {
        fun onIAPCheckSuccess(iAPChecksResult: IAPChecksResult?, params: ParamsPaymentATE?)
        fun onIAPCheckFail(e: String?)
    }

    /**
     * Stored by showListIAPAte and exposed through getCreateOrderIDCallback; its return value is
     * the order ID string.
     */
    interface CreateOrderIDCallback{
        fun onCreateOrderID(): String
    }

    interface StatusLogin {
        fun onResult(isLogin: Boolean, user: User?)
    }

    /**
     * Lazy singleton using double-checked locking: the volatile field makes a published instance
     * visible to other threads, and the synchronized block ensures that only one instance is
     * constructed.
     */
    companion object {
        @Volatile
        private var sInstance: AccountManager? = null

        /**
         * Java-facing static-style accessor that delegates to getInstance.
         */
        val instance: AccountManager
            @JvmName("instance") get() = getInstance()

        @JvmStatic
        fun getInstance(): AccountManager {
            return sInstance ?: synchronized(AccountManager::class.java) {
                sInstance ?: AccountManager().also { sInstance = it }
            }
        }
    }
}
