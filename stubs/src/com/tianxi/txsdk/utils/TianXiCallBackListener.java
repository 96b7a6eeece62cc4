// Stand-in for the outside web-game SDK (com.tianxi.txsdk), not the real one.
package com.tianxi.txsdk.utils;

public interface TianXiCallBackListener<T> {

    void onCallback(T result);
}
