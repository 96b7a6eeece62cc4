// Stand-in for the outside web-game SDK (com.tianxi.txsdk), not the real one: keeps the
// third-party proxy and its state (0: not initialised, 1: initialised).
package com.tianxi.txsdk.controller;

import android.os.Bundle;

import com.tianxi.txsdk.TianxiSDK;
import com.tianxi.txsdk.utils.MyLogger;
import com.tianxi.txsdk.utils.TianXiCallBackListener;

public class ThirdSDKController {

    public IThirdProxy proxy;
    private int state = 0;

    public void setProxy(IThirdProxy proxy) {
        this.proxy = proxy;
        this.state = 0;
    }

    public int getState() {
        return state;
    }

    // Initialises the proxy the first time it is asked to.
    void initProxy() {
        if (proxy == null || state != 0) return;
        proxy.initSDK(new TianXiCallBackListener<Void>() {
            @Override
            public void onCallback(Void result) {
                MyLogger.i("third sdk initialised");
                state = 1;
            }
        });
    }

    // A user (token, source, platUserId, platUserName) opens the game page; null shows the login button again.
    public void thirdSDKLoginResult(Bundle user) {
        TianxiSDK sdk = TianxiSDK.ins();
        if (user == null) {
            sdk.showLoginButton(true);
            return;
        }
        String url = proxy.getEnterLink();
        MyLogger.i("enter game: " + url);
        sdk.showLoginButton(false);
        sdk.gameController.openPage(url);
    }
}
