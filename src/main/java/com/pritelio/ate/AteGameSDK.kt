/*
 * Bootstraps a game SDK from an Activity. sdkInitialize builds an AteGameSDK whose init block
 * checks the host, reads keys from manifest meta-data, fills placeholders and starts AppsFlyer.
 * The secondary constructor then applies explicit keys, marks the SDK initialized, requests remote
 * config and tries pending purchase tracking. All settings live in companion fields shared
 * process-wide, most with synchronized getters and private setters. trackerIAP depends on
 * AccountManager's config and stored purchase list, and clears that list once the tracker returns
 * a result.
 */
package com.pritelio.ate

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.util.Base64
import android.util.Log

import com.appsflyer.AppsFlyerConversionListener
import com.appsflyer.AppsFlyerLib
import com.pritelio.ate.base.BasePresenter
import com.pritelio.ate.constants.Constants
import com.pritelio.ate.utilities.DateTimeUtils
import com.pritelio.ate.utilities.DeviceUtils
import com.pritelio.ate.utilities.HashUtils
import com.pritelio.ate.utils.NetworkUtils
import com.facebook.FacebookSdk
import com.facebook.internal.Validate
import com.google.android.gms.security.ProviderInstaller

import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.util.Locale

import javax.net.ssl.SSLContext

import org.json.JSONArray

/**
 * Only sdkInitialize constructs it, through the private secondary constructor. Kotlin runs the
 * init block before that constructor's body, which is why explicit keys can override values loaded
 * from meta-data.
 */
class AteGameSDK private constructor(
    context: Activity
){

    /**
     * Names of application meta-data entries read by loadDefaultsFromMetadata; each key is read
     * only while its field is still empty.
     */
    private val APPLICATION_KEY_APPSFLYER = "com.ate.sdk.KeyAppsflyer"
    private val APPLICATION_APP_KEY = "com.ate.sdk.AppKey"
    private val APPLICATION_APP_SECRECT_KEY = "com.ate.sdk.AppSecretKey"
    private val APPLICATION_APP_GOOGLE_KEY = "com.ate.sdk.AppGoogleKey"
    private val APPLICATION_APP_SHOW_CLOSE = "com.ate.sdk.AppShowClose"
    /**
     * Meta-data name for the callback request code offset; an integer entry under it replaces the
     * default below.
     */
    val CALLBACK_OFFSET_PROPERTY = "com.ate.sdk.CallbackOffset"
    /**
     * Default request code offset, also the fallback when the manifest has no offset entry.
     */
    private val DEFAULT_CALLBACK_REQUEST_CODE_OFFSET = 64250

    /**
     * Notified once setup has finished, or straight away when the SDK was already initialized.
     */
    interface InitializeCallback {
        fun onInitialized()
    }

    /**
     * Runs after the init block. On the first call sdkInitialized is still false here, because
     * init does not set it, so this branch finishes setup; on a repeat call only the supplied
     * callback is invoked.
     */
    private constructor(
        context: Activity,
        _appKey :String,
        _appSecretKey: String,
        _google_key :String,
        _appsflyerKey :String,
        _callBack :InitializeCallback?
    ): this(context) {

        if(sdkInitialized){
            _callBack?.onInitialized()
        }else{
            instance = this

            // Only non-empty arguments replace what init loaded. For example, a manifest app key
            // "K" with an empty _appKey stays "K", while _appKey "X" replaces it, placeholder or
            // not.
            if (_appKey.isNotEmpty()) {
                appKey = _appKey
            }
            if (_appSecretKey.isNotEmpty()) {
                appSecretKey = _appSecretKey
            }
            if (_google_key.isNotEmpty()) {
                google_key = _google_key
            }
            if (_appsflyerKey.isNotEmpty()) {
                appsflyerKey = _appsflyerKey
            }

            callback = _callBack
            // Set only after the keys are applied, so any later sdkInitialize call skips this
            // whole branch.
            sdkInitialized = true

            AccountManager.getInstance().getConfig()


            // If AccountManager has no config with a tracking URL at this point, trackerIAP tries
            // previousConfigs and otherwise returns.
            trackerIAP(context)

            callback?.onInitialized()
        }
    }


    /**
     * On a repeat call this fires the callback stored by the first call, and the secondary
     * constructor then fires the newly passed one.
     */
    init {
        // Runs before the initialized check, so every construction calls it; any exception inside
        // is swallowed and setup continues.
        trustSSL(context)
        if (sdkInitialized){
            callback?.onInitialized()
        }else{
            instance = this

            // The validators receive isDebugEnabled, which defaults to true, so setIsDebugEnabled
            // must be called before sdkInitialize to affect them.
            AtegameSDKValidate.notNull(context, "applicationContext")
            AtegameSDKValidate.hasAteGameActivity(context, isDebugEnabled)
            AtegameSDKValidate.hasInternetPermissions(context, isDebugEnabled)

            // Only the application context is stored, so the companion field does not reference
            // the Activity.
            applicationContext = context.applicationContext
            // Reset to the default right before loading meta-data, so the offset check there
            // always passes and reads the manifest value.
            callbackRequestCodeOffset = DEFAULT_CALLBACK_REQUEST_CODE_OFFSET
            loadDefaultsFromMetadata(context)

            // Placeholders apply only when the manifest gave nothing; the secondary constructor
            // still replaces them with any non-empty argument.
            if (appKey.isEmpty()) {
                appKey = "YOUR_APP_KEY"
            }
            if (appSecretKey.isEmpty()) {
                appSecretKey = "YOUR_APP_SECRET_KEY"
            }
            if (google_key.isEmpty()) {
                google_key = "YOUR_GOOGLE_CLIENT_ID"
            }
            if (appsflyerKey.isEmpty()) {
                appsflyerKey = "YOUR_APPSFLYER_DEV_KEY"
            }

            // Turns on the Facebook SDK's automatic app-event logging and advertiser ID
            // collection.
            FacebookSdk.setAutoLogAppEventsEnabled(true)
            FacebookSdk.setAdvertiserIDCollectionEnabled(true)


            object: AppsFlyerConversionListener{
                override fun onConversionDataSuccess(data: MutableMap<String, Any>?) {
                    data?.let {
                        for (attrName in data.entries) {
                            showLog("AteGameSDK Log:", "conversion_attribute:  ${attrName.key} = ${attrName.value}")
                        }
                    }
                }

                override fun onConversionDataFail(error: String?) {
                    showLog("AteGameSDK Log:", "error onAttributionFailure :  $error")
                }

                override fun onAppOpenAttribution(data: MutableMap<String, String>?) {
                    data?.let {
                        for (attrName in data.entries) {
                            showLog("AteGameSDK Log:", "onAppOpen_attribute: ${attrName.key} = ${attrName.value}")
                        }
                    }
                }

                override fun onAttributionFailure(error: String?) {
                    showLog("AteGameSDK Log:", "error onAttributionFailure :  $error")
                }
            }

            // Device IP and MAC address are cached once, at initialization, in shared Constants
            // fields.
            Constants.CLIENT_IP = DeviceUtils.getIPAddress(true)
            Constants.MAC_ADDRESS = DeviceUtils.getMacAddr()

            // AppsFlyer receives appsflyerKey as it is now, a manifest value or the placeholder,
            // because keys passed to sdkInitialize are applied later in the secondary constructor.
            initAppsflyer(context.application)

        }
    }

    /**
     * Registers a conversion listener that only logs attribution data and errors under a fixed
     * tag, then starts AppsFlyer for the application.
     */
    fun initAppsflyer(application: Application){
        AppsFlyerLib.getInstance()
            .init(appsflyerKey, object : AppsFlyerConversionListener {
                override fun onConversionDataSuccess(conversionData: MutableMap<String, Any>) {
                    for (attr: String in conversionData.keys) {
                        Log.d("LOG_TAG", "attribute: $attr = ${conversionData[attr]}")
                    }
                }

               override fun onConversionDataFail(errorMessage: String) {
                    Log.d("LOG_TAG", "error getting conversion data: $errorMessage")
                }

                override fun onAppOpenAttribution(conversionData: MutableMap<String, String>) {
                    for (attr: String in conversionData.keys) {
                        Log.d("LOG_TAG", "attribute: $attr = ${conversionData[attr]}")
                    }
                }

                override fun onAttributionFailure(errorMessage: String) {
                    Log.d("LOG_TAG", "error onAttributionFailure : $errorMessage")
                }
            }, application)
        AppsFlyerLib.getInstance().start(application)

    }

    fun initAppsflyer(activity: Activity) {
    }

    /**
     * Updates the security provider through Google Play services ProviderInstaller and builds a
     * TLSv1.2 context with default managers. Failures, including missing Play services, are caught
     * and dropped.
     */
    fun trustSSL(context: Context) {
        try {
            ProviderInstaller.installIfNeeded(context)
            val sslContext: SSLContext
            sslContext = SSLContext.getInstance("TLSv1.2")
            sslContext.init(null, null, null)
            sslContext.createSSLEngine()
        } catch (ignored: Exception) {
        }
    }


    /**
     * Fills empty fields from manifest meta-data; returns quietly on a null context, unknown
     * package or absent meta-data.
     */
    private fun loadDefaultsFromMetadata(context: Context?) {
        if (context == null) {
            return
        }

        val ai: ApplicationInfo
        try{
            ai = context.packageManager
                .getApplicationInfo(context.packageName, PackageManager.GET_META_DATA)

        }catch (e:PackageManager.NameNotFoundException){
            return
        }

        // Without a meta-data bundle nothing is read and showClose keeps its current value.
        if (ai == null || ai.metaData == null) {
            return
        }
        if (appKey.isEmpty()) {
            val appKeyValue = ai.metaData[APPLICATION_APP_KEY]
            if (appKeyValue is String) {
                // a leading "ar" prefix is stripped from the manifest value
                if (appKeyValue.lowercase(Locale.ROOT).startsWith("ar"))
                    appKey = appKeyValue.substring(2)
                else appKey = appKeyValue
            } else if (appKeyValue is Int) {
                // A purely numeric manifest value arrives in the bundle as an Int; the exception
                // propagates out of the constructor and stops initialization.
                throw AteGameException(
                    "App Key cannot be directly placed in the manifest." +
                            "They must be prefixed by 'ar' or be placed in the string resource file."
                )
            }

        }
        // getString yields null when the entry is absent or not a String, so such entries leave
        // the field empty for the placeholder step.
        if (appSecretKey.isEmpty()) {
            val appSecretKeyString = ai.metaData.getString(APPLICATION_APP_SECRECT_KEY)
            if (!appSecretKeyString.isNullOrEmpty()) {
                appSecretKey = appSecretKeyString
            }
        }
        // Example: meta-data offset 70000 sets the field to 70000; without the entry getInt
        // returns 64250.
        if (callbackRequestCodeOffset == DEFAULT_CALLBACK_REQUEST_CODE_OFFSET) {
            callbackRequestCodeOffset =
                ai.metaData.getInt(CALLBACK_OFFSET_PROPERTY, DEFAULT_CALLBACK_REQUEST_CODE_OFFSET)
        }
        if (google_key.isEmpty()) {
            val google_key_value = ai.metaData.getString(APPLICATION_APP_GOOGLE_KEY)
            if (!google_key_value.isNullOrEmpty()) {
                google_key = google_key_value
            }
        }

        // Unlike the keys, showClose is overwritten on every load, becoming false when the entry
        // is absent.
        showClose = ai.metaData.getBoolean(APPLICATION_APP_SHOW_CLOSE,false)

        if (appsflyerKey.isEmpty()) {
            val appsflyerKeyValue = ai.metaData.getString(APPLICATION_KEY_APPSFLYER)
            if (!appsflyerKeyValue.isNullOrEmpty()) {
                appsflyerKey = appsflyerKeyValue
            }
        }
    }

    companion object  {

        /**
         * Most recently constructed SDK object; assigned only by the constructors.
         */
        private var instance:AteGameSDK? = null

        private var callback :InitializeCallback? = null

        /**
         * Public flags; isTracking also serves as the guard that stops trackerIAP from sending
         * again.
         */
        @JvmStatic
        var isShowPopup = false
        @JvmStatic
        var isTracking = false

        /**
         * 0 until init sets it.
         */
        private var callbackRequestCodeOffset = 0

        /**
         * The getter is renamed on the JVM so the explicit getAppKey() below can exist beside it.
         */
        @JvmStatic
        @get:Synchronized @get:JvmName("appKey")
        var appKey: String = ""
            private set

        @JvmStatic
        fun getAppKey() = appKey

        @JvmStatic
        @get:Synchronized
        var appsflyerKey: String = ""
            private set

        @JvmStatic
        @get:Synchronized @get:JvmName("appSecretKey")
        var appSecretKey = ""
            private set

        @JvmStatic
        fun getAppSecretKey() = appSecretKey

        /**
         * Readable only through getAppGoogleKey or appGoogleKey.
         */
        @get:Synchronized
        private var google_key = ""

        @get:Synchronized
        private var sdkInitialized = false

        /**
         * Defaults to true, so showLog prints until setIsDebugEnabled(false) is called.
         */
        @JvmStatic
        @get:Synchronized
        @set:Synchronized
        var isDebugEnabled = true
            private set

        @JvmStatic
        @get:Synchronized
        var showClose: Boolean = false
            private set

        /**
         * 0 means auto, 1 landscape and 2 portrait, matching the three setters below.
         */
        @JvmStatic
        @get:Synchronized
        var orientationSDK: Int  = 0
            private set

        @JvmStatic
        @get:Synchronized @get:JvmName("applicationContext")
        var applicationContext: Context? = null
            private set

        @JvmStatic
        fun getApplicationContext() = applicationContext

        /**
         * Becomes true in the secondary constructor and is never reset here.
         */
        @JvmStatic
        @get:Synchronized
        val isInitialized: Boolean
            get() = sdkInitialized

        @JvmStatic
        @Synchronized
        fun getAppGoogleKey(): String {
            return google_key
        }

        /**
         * Kotlin property view of the same key, given an explicit JVM name for Java callers.
         */
        val appGoogleKey @JvmName("appGoogleKey") get() = getAppGoogleKey()

        @JvmStatic
        @Synchronized
        fun setIsDebugEnabled(enable: Boolean) {
            isDebugEnabled = enable
        }

        /**
         * Empty defaults mean manifest values or placeholders are used. Each call builds a new
         * object, but only the first performs setup.
         */
        @JvmStatic
        fun sdkInitialize(
            context: Activity,
            appKey: String = "",
            appSecretKey: String = "",
            google_key :String = "",
            appsflyerKey :String = "",
            callBack: InitializeCallback? = null
        ):AteGameSDK {
             return AteGameSDK(context,appKey,appSecretKey,google_key,appsflyerKey,callBack)
        }

        @JvmStatic
        @Synchronized
        fun setOrientationSDKLanscape( ) {
            orientationSDK  = 1
        }

        @JvmStatic
        @Synchronized
        fun setOrientationSDKPortrait( ) {
            orientationSDK  = 2
        }

        @JvmStatic
        @Synchronized
        fun setOrientationSDKAuto( ) {
            orientationSDK  = 0
        }

        /**
         * Tag and message are joined with no separator and printed to standard output; a null
         * message prints as "null".
         */
        @JvmStatic
        @Synchronized
        fun showLog(tag: String, message: String?) {
            if (isDebugEnabled) {
                println("$tag$message")
            }
        }


        /**
         * Returns the SHA-1 of the first signing certificate, Base64 URL-safe without padding, so
         * the 20-byte digest becomes 27 characters. Null without a context, package info or
         * signature, or when SHA-1 is unavailable. The Facebook SDK initialization check runs
         * first.
         */
        @JvmStatic
        @Synchronized
        fun getApplicationSignature(context: Context?): String? {
            Validate.sdkInitialized()
            if (context == null) {
                return null
            }
            val packageManager =
                context.packageManager ?: return null
            val packageName = context.packageName
            var packageInfo: PackageInfo?
            try {
                packageInfo = packageManager.getPackageInfo(packageName, PackageManager.GET_SIGNATURES)
            } catch (e: PackageManager.NameNotFoundException) {
                return null
            }
            packageInfo!!
            if (packageInfo.signatures == null || packageInfo.signatures.isEmpty()) {
                return null
            }
            var messageDigest: MessageDigest?
            try {
                messageDigest = MessageDigest.getInstance("SHA-1")
            } catch (e: NoSuchAlgorithmException) {
                return null
            }
            messageDigest!!.update(packageInfo.signatures[0].toByteArray())
            return Base64.encodeToString(messageDigest.digest(), Base64.URL_SAFE or Base64.NO_PADDING)
        }

        /**
         * Falls back to "unknown" until initialization sets applicationContext.
         */
        @JvmStatic
        val packageName: String
            get() = if (applicationContext == null) "unknown" else applicationContext!!.packageName


        /**
         * Guarded by the Facebook SDK initialization check, not by this SDK's own flag.
         */
        @JvmStatic
        @Synchronized
        fun getCallbackRequestCodeOffset(): Int {
            Validate.sdkInitialized()
            return callbackRequestCodeOffset
        }

        /**
         * Sends stored in-app purchase records to the tracking URL from remote config; returns
         * early once isTracking is set, or when there is no URL, no records or no network.
         */
        @JvmStatic
        @Synchronized
        fun trackerIAP(context: Context) {
            if (isTracking) return
            var urlIAP = ""
            // The current config is preferred; previousConfigs is used only if that gives an empty
            // URL, including when there is no current config.
            val config = AccountManager.getInstance().configs
            config?.let {
                urlIAP = it.URL_IAP_Track
                // A relative path is joined to domainApi with a slash. For example, domainApi "D"
                // with path "p" gives "D/p". An empty path stays empty.
                if(urlIAP.isNotEmpty() && !urlIAP.startsWith("http")) urlIAP = "${it.domainApi}/$urlIAP"
            }
            if (urlIAP.isEmpty()) {
                AccountManager.getInstance().previousConfigs?.let {
                    urlIAP = it.URL_IAP_Track
                    if(urlIAP.isNotEmpty() && !urlIAP.startsWith("http")) urlIAP = "${it.domainApi}/$urlIAP"
                }
            }
            if (urlIAP.isEmpty()) return
            val list : JSONArray ? = AccountManager.getInstance().infoIAP
            if (list == null || list.length() == 0) return
            val presenter = BasePresenter()
            // Offline calls return without setting isTracking, so a later call can still send.
            if (NetworkUtils.isNetworkConnected(context)) {

                val timeNow: String = DateTimeUtils.currentTimeString
                val deviceID: String =  DeviceUtils.getDeviceID(context)
                val ipAddress: String = DeviceUtils.getIPAddress(true)
                // Set before the request and not cleared in this method, so later calls stop at
                // the guard even after the request ends.
                isTracking = true
                val hash_key: String =
                    HashUtils.getHashString(
                        (deviceID + "android" + ipAddress + timeNow),
                        appSecretKey
                    )
                // A non-null result clears the stored purchase list; a null result, with or
                // without an exception, leaves it for another attempt.
                presenter.trackerIAP(list.toString(),deviceID,"android",ipAddress,urlIAP,timeNow,hash_key) { trackerResult, exception ->
                    trackerResult?.let {
                        AccountManager.getInstance().saveInfoIAP(null)
                    }
                }
            }
        }



    }
}
