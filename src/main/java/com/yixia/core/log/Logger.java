package com.yixia.core.log;

import android.util.Log;

/**
 * Log output of the request layer, written to the Android log.
 */
public class Logger {

    private static final String TAG = "yixia-core";

    public static void debug(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void error(String msg) {
        Log.e(TAG, msg);
    }
}
