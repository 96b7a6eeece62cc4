package testsupport

import android.Manifest
import android.content.ContentProvider
import android.content.pm.PackageManager
import android.os.Looper
import org.robolectric.RuntimeEnvironment
import com.pritelio.ate.AccountManager
import com.pritelio.ate.AteGameSDK
import com.pritelio.ate.constants.Constants
import com.tianxi.txsdk.InitConfig
import com.tianxi.txsdk.TianxiSDK
import com.tianxi.txsdk.frags.FragmentManager
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.server.PublisherServer

/**
 * Every test runs as a new start of the app against the publisher's server stand-in: the singletons
 * that a real process would not keep are reset, and the manifest's content providers (Facebook's
 * init provider) are created as Android creates them at start.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {

    companion object {
        const val SIGN_KEY = "test-sign-key"
        val server: PublisherServer by lazy { PublisherServer().also { it.start() } }
        private var names = 0
        fun newName() = "player${System.nanoTime() % 100000}${names++}"
    }

    @Before
    fun startProcess() {
        System.setProperty("public_keys.sign_key", SIGN_KEY)
        Constants.BASE_URL = server.url()
        reset(AteGameSDK::class.java, "sdkInitialized", false)
        reset(AteGameSDK::class.java, "instance", null)
        reset(AteGameSDK::class.java, "isTracking", false)
        AteGameSDK.isShowPopup = false
        reset(AccountManager::class.java, "sInstance", null)
        reset(TianxiSDK::class.java, "ins", null)
        reset(FragmentManager::class.java, "ins", null)
        reset(InitConfig::class.java, "settings", null)
        // Android grants these normal permissions at install.
        shadowOf(RuntimeEnvironment.getApplication())
            .grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE)
        val app = RuntimeEnvironment.getApplication()
        app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_PROVIDERS).providers.forEach {
            @Suppress("UNCHECKED_CAST")
            Robolectric.setupContentProvider(Class.forName(it.name) as Class<ContentProvider>, it.authority)
        }
    }

    private fun reset(c: Class<*>, field: String, value: Any?) {
        c.getDeclaredField(field).apply { isAccessible = true }.set(null, value)
    }

    /** Runs the main looper (and waits for the SDK's background requests) until [done] holds. */
    fun waitFor(seconds: Int = 10, done: () -> Boolean) {
        val end = System.currentTimeMillis() + seconds * 1000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }
}
