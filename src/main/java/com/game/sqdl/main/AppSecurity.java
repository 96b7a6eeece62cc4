/*
 * Supplies the signing and payment keys by calling into a native library that is loaded when the
 * class first initializes; when FlavorUtils.isGoogle() is false, both keys are empty strings.
 */
package com.game.sqdl.main;

public class AppSecurity {

    private static final String TAG = "AppSecurity";

    private static final String SIGN_KEY;

    static {
        // The library has to be loaded first, because the next line calls a native getter through
        // getSignKey().
        System.loadLibrary("public_keys");
        SIGN_KEY = getSignKey();
    }
    public static native String getGoogleSignKey();
    public static native String getGooglePayKey();
    public static String getSignKey(){
        if(FlavorUtils.isGoogle())
            return getGoogleSignKey();
        else
            return "";
    }

    public static String getPayKey(){
        if(FlavorUtils.isGoogle())
            return getGooglePayKey();
        else
            return "";
    }
}
