// Stand-in for the outside web-game SDK (com.tianxi.txsdk), not the real one.
package com.tianxi.txsdk.controller;

import com.tianxi.txsdk.TianxiSDK;

public class PermissionController {

    // Passes the permission results on to the third-party proxy.
    public void onRequestPermissionsResult3(int requestCode, String[] permissions, int[] grantResults) {
        IThirdProxy proxy = TianxiSDK.ins().third.proxy;
        if (proxy != null) {
            proxy.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
}
