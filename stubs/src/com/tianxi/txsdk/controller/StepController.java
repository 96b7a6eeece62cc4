// Stand-in for the outside web-game SDK (com.tianxi.txsdk), not the real one: the start-up
// step is initialising the third-party proxy.
package com.tianxi.txsdk.controller;

import com.tianxi.txsdk.TianxiSDK;

public class StepController {

    public void doStep() {
        TianxiSDK.ins().third.initProxy();
    }
}
