// Stand-in for the outside web-game SDK (com.tianxi.txsdk), not the real one.
package com.tianxi.txsdk.controller;

public class BaseController {

    // The stand-in never shows a server wait dialog, so there is nothing to hide.
    public void hideWaitDialog() {
    }
}
