/*
 * Stand-in for the Crashlytics crash-reporting SDK (a crash and analytics service that is not
 * rebuilt here): every call is written to android.util.Log instead of being reported.
 */
package com.crashlytics.android;

import android.util.Log;

public class Crashlytics {
    private static final String TAG = "Crashlytics";

    public static void log(int priority, String tag, String msg) {
        Log.println(Math.max(Log.VERBOSE, Math.min(priority, Log.ASSERT)), tag, msg);
    }

    public static void log(String msg) {
        Log.i(TAG, msg);
    }

    public static void logException(Throwable throwable) {
        Log.e(TAG, "logException", throwable);
    }

    public static void setString(String key, String value) {
        Log.i(TAG, key + "=" + value);
    }

    public static void setBool(String key, boolean value) {
        Log.i(TAG, key + "=" + value);
    }
}
