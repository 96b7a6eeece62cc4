// Stand-in for the outside web-game SDK (com.tianxi.txsdk), not the real one.
package com.tianxi.txsdk;

public class TianxiConfig {

    // true: enter the test server (GAME_DOOR_URL_TEST) instead of the live one (GAME_DOOR_URL).
    public static boolean isDebugSvrLink = false;
}
