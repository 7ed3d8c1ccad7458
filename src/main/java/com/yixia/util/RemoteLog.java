package com.yixia.util;

import android.util.Log;

/**
 * Diagnostic log lines, written to the Android log under a tag.
 */
public class RemoteLog {

    private static final String TAG = "RemoteLog";

    public static void log(String msg) {
        log(TAG, msg);
    }

    public static void log(String tag, String msg) {
        Log.i(tag, msg);
    }
}
