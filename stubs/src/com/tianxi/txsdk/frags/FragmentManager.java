// Stand-in for the outside web-game SDK (com.tianxi.txsdk), not the real one.
package com.tianxi.txsdk.frags;

import android.view.View;
import android.widget.FrameLayout;

import com.tianxi.txsdk.TianxiSDK;

public class FragmentManager {

    private static FragmentManager ins;

    public static synchronized FragmentManager getIns() {
        if (ins == null) {
            ins = new FragmentManager();
        }
        return ins;
    }

    // Removes every view in the fragment container except the game page.
    public void clearFragment() {
        FrameLayout container = TianxiSDK.ins().getContainer();
        if (container == null) return;
        View page = TianxiSDK.ins().gameController.getWebView();
        for (int i = container.getChildCount() - 1; i >= 0; i--) {
            if (container.getChildAt(i) != page) {
                container.removeViewAt(i);
            }
        }
    }
}
