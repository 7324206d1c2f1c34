/*
 * Sends the library's log messages to Android's Log at levels from verbose to wtf, all under one
 * tag so they can be filtered together.
 */
package com.evrovel.beacon.sdk.utils;

import android.util.Log;

/**
 * The library's log, under one tag.
 */
public final class L {

    /**
     * Filtering logcat by this tag shows every message logged through L.
     */
    private static final String TAG = "BRTBeacon";

    private L() {
    }

    public static void v(String msg) {
        Log.v(TAG, msg);
    }

    public static void d(String msg) {
        Log.d(TAG, msg);
    }

    public static void i(String msg) {
        Log.i(TAG, msg);
    }

    public static void w(String msg) {
        Log.w(TAG, msg);
    }

    public static void e(String msg, Throwable e) {
        Log.e(TAG, msg, e);
    }

    public static void wtf(String msg) {
        Log.wtf(TAG, msg);
    }

    public static void wtf(String msg, Throwable e) {
        Log.wtf(TAG, msg, e);
    }
}
