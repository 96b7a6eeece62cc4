package com.miui.referrer.api;

/**
 * Stand-in for the one type of Xiaomi's GetApps install-referrer library (not served) that AppsFlyer
 * links against. Android links AppsFlyer's listener lazily and the JVM does not, so the interface must
 * exist; the library's client stays absent, and AppsFlyer, which looks it up by name, skips it as on a
 * device without the library.
 */
public interface GetAppsReferrerStateListener {
    void onGetAppsReferrerSetupFinished(int responseCode);

    void onGetAppsServiceDisconnected();
}
