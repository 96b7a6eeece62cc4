// Stand-in for the outside web-game SDK (com.tianxi.txsdk), not the real one.
package com.tianxi.txsdk.utils;

import android.util.Log;

public class MyLogger {

    private static final String TAG = "TianxiSDK";

    public static void i(String msg) {
        Log.i(TAG, msg);
    }

    public static void d(String msg) {
        Log.d(TAG, msg);
    }

    public static void e(String msg) {
        Log.e(TAG, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }
}
