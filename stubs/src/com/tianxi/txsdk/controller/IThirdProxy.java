// Stand-in for the outside web-game SDK (com.tianxi.txsdk), not the real one: the third-party
// proxy as VietnamProxy implements it.
package com.tianxi.txsdk.controller;

import android.content.Intent;
import android.os.Bundle;

import com.tianxi.txsdk.utils.TianXiCallBackListener;

public interface IThirdProxy {

    void initSDK(TianXiCallBackListener<Void> action);

    void onMainActivityCreate(Bundle savedInstanceState);

    void preSDKLogin();

    void onActivityResult(int requestCode, int resultCode, Intent data);

    String getEnterLink();

    String getPayFlag();

    void startPay(String payInfo);

    void methodInvoke(String actionName, String extra);

    void loginOut(String params);

    void clearLoginState();

    void onActivityNewIntent(Intent intent);

    void onActivityBackPress();

    void onActivityRestart();

    void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);
}
