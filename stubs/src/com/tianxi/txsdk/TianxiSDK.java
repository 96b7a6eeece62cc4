// Stand-in for the outside web-game SDK (com.tianxi.txsdk), not the real one: only the members
// that MainActivity and VietnamProxy call, with the plain behaviour of a host program.
package com.tianxi.txsdk;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.tianxi.txsdk.controller.BaseController;
import com.tianxi.txsdk.controller.PermissionController;
import com.tianxi.txsdk.controller.StepController;
import com.tianxi.txsdk.controller.ThirdSDKController;
import com.tianxi.txsdk.controller.WebGameController;
import com.tianxi.txsdk.utils.TianXiCallBackListener;

public class TianxiSDK {

    // Position of the login button in the view list given to initActivity.
    private static final int LOGIN_BTN = 3;

    private static TianxiSDK ins;

    public final ThirdSDKController third = new ThirdSDKController();
    public final StepController step = new StepController();
    public final PermissionController permission = new PermissionController();
    public final WebGameController gameController = new WebGameController();
    public final BaseController base = new BaseController();

    private Activity activity;
    private View[] views = new View[0];
    private FrameLayout container;

    public static synchronized TianxiSDK ins() {
        if (ins == null) {
            ins = new TianxiSDK();
        }
        return ins;
    }

    public void preInitActivity(Activity activity) {
        this.activity = activity;
    }

    public void initActivity(Activity activity, View[] list, FrameLayout container) {
        this.activity = activity;
        this.views = list;
        this.container = container;
    }

    public Activity getActivity() {
        return activity;
    }

    public FrameLayout getContainer() {
        return container;
    }

    public void showLoginButton(boolean show) {
        if (views.length > LOGIN_BTN && views[LOGIN_BTN] != null) {
            views[LOGIN_BTN].setVisibility(show ? View.VISIBLE : View.INVISIBLE);
        }
    }

    public String getPackageName() {
        return activity.getPackageName();
    }

    public void showTipsLong(String tips) {
        Toast.makeText(activity, tips, Toast.LENGTH_LONG).show();
    }

    public void delayCall(final TianXiCallBackListener<?> listener, long delayMillis) {
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                listener.onCallback(null);
            }
        }, delayMillis);
    }

    public void reqExit() {
        activity.finish();
    }
}
