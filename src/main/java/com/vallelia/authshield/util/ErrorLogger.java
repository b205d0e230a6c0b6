package com.vallelia.authshield.util;

import android.util.Log;

/**
 * Writes the app's info and error messages to android.util.Log, prefixed with the method name.
 */
public class ErrorLogger {

    public static void logInfo(String tag, String method, String msg) {
        Log.i(tag, method + " : " + msg);
    }

    public static void logError(String cls, String method, String msg) {
        Log.e(cls, method + " : " + msg);
    }
}
