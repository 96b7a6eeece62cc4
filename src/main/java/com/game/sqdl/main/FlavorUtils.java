/*
 * Fixed flavor switches: isGoogle returns true and the other three return false, so callers always
 * take the Google branch.
 */
package com.game.sqdl.main;

public class FlavorUtils {
    public static boolean isDebug(){
        return false;
    }

    public static boolean isGoogle(){
        return true;
    }

    public static boolean isGalaxy(){
        return false;
    }
    public static boolean isOnestore(){
        return false;
    }
}
