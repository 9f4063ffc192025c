package com.apkfuns.logutils;

import android.util.Log;

/**
 * Stand-in for the outside logging library com.apkfuns.logutils, which no registry serves with
 * this API. a, b and c log a message at debug, info and warn level through android.util.Log.
 */
public class LogUtils {
    private static final String TAG = "LogUtils";

    public static void a(String msg) {
        Log.d(TAG, msg);
    }

    public static void b(String msg) {
        Log.i(TAG, msg);
    }

    public static void c(String msg) {
        Log.w(TAG, msg);
    }
}
