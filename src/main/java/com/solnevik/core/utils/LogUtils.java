/*
 * Wraps android.util.Log at four levels. Each one-argument form uses the class's TAG, and each
 * two-argument form checks the static enable flag, so one call to setLogEnable switches all SDK
 * logging on or off.
 */
package com.solnevik.core.utils;

import android.util.Log;

/**
 * The SDK's log; silent until setLogEnable(true).
 */
public class LogUtils {
    private static final String TAG = "SolneVik";
    private static boolean enable = false;

    public static void setLogEnable(boolean logEnable) {
        enable = logEnable;
    }

    public static void d(String msg) {
        d(TAG, msg);
    }

    public static void d(String tag, String msg) {
        // String.valueOf turns a null message into the text "null" before it is logged.
        if (enable) Log.d(tag, String.valueOf(msg));
    }

    public static void e(String msg) {
        e(TAG, msg);
    }

    public static void e(String tag, String msg) {
        if (enable) Log.e(tag, String.valueOf(msg));
    }

    public static void i(String msg) {
        i(TAG, msg);
    }

    public static void i(String tag, String msg) {
        if (enable) Log.i(tag, String.valueOf(msg));
    }

    public static void w(String msg) {
        w(TAG, msg);
    }

    public static void w(String tag, String msg) {
        if (enable) Log.w(tag, String.valueOf(msg));
    }
}
