package com.game.sqdl.main

import android.view.View
import android.widget.Button
import com.pritelio.ate.AccountManager
import com.pritelio.ate.AteGameSDK
import com.tianxi.txsdk.TianxiSDK
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import testsupport.AppTest
import vn.aet.chienbinh.thanvuc.mu.R

class GameAppTest : AppTest() {

    @Test
    fun startShowsTheScreenInitialisesTheSdksAndFetchesTheConfig() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

        assertEquals(View.VISIBLE, activity.findViewById<Button>(R.id.loginBtn).visibility)
        assertEquals(View.INVISIBLE, activity.findViewById<View>(R.id.updateProgress).visibility)
        assertEquals(View.INVISIBLE, activity.findViewById<View>(R.id.img_main_age).visibility)
        val proxy = TianxiSDK.ins().third.proxy as VietnamProxy
        assertTrue(AteGameSDK.isInitialized)
        assertEquals(activity.getString(R.string.app_key), AteGameSDK.appKey)
        assertEquals(2, AteGameSDK.orientationSDK)
        assertTrue(proxy.isInit)
        assertNotNull(AccountManager.getInstance().getIAPCheckCallback())
        assertNotNull(AccountManager.getInstance().getPaymentATECallback())
        assertNotNull(AccountManager.getInstance().getPaymentCallback())
        waitFor { AccountManager.getInstance().configs != null }
        assertEquals(server.url().trimEnd('/'), AccountManager.getInstance().configs!!.domainApi)
    }
}
