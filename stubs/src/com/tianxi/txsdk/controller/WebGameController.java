// Stand-in for the outside web-game SDK (com.tianxi.txsdk), not the real one: the game page is a
// WebView in the activity's fragment container.
package com.tianxi.txsdk.controller;

import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.tianxi.txsdk.TianxiSDK;

public class WebGameController {

    private WebView webView;
    private String webUrl = "";

    // The URL of the open game page, "" when none is open.
    public String getWebUrl() {
        return webUrl;
    }

    public WebView getWebView() {
        return webView;
    }

    void openPage(String url) {
        if (webView == null) {
            FrameLayout container = TianxiSDK.ins().getContainer();
            webView = new WebView(container.getContext());
            webView.getSettings().setJavaScriptEnabled(true);
            webView.setWebViewClient(new WebViewClient());
            container.addView(webView, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        webUrl = url;
        webView.loadUrl(url);
    }

    public void onBackPressed() {
        if (webView == null) return;
        if (webView.canGoBack()) {
            webView.goBack();
            return;
        }
        TianxiSDK.ins().getContainer().removeView(webView);
        webView.destroy();
        webView = null;
        webUrl = "";
        TianxiSDK.ins().showLoginButton(true);
    }
}
