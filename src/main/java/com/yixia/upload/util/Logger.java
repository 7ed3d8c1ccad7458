/*
 * Wraps android.util.Log at verbose, debug, info and error levels behind one process-wide switch
 * that starts on; while the switch is off, every call is dropped.
 */
package com.yixia.upload.util;

import android.util.Log;

/**
 * Log output of the upload and file helpers, written to the Android log while enabled.
 */
public class Logger {

    private static boolean enabled = true;

    public static boolean isEnabled() {
        return enabled;
    }

    public static void setEnabled(boolean enable) {
        enabled = enable;
    }

    public static void log(String tag, String msg) {
        if (enabled) {
            Log.v(tag, msg);
        }
    }

    public static void debug(String tag, String msg) {
        if (enabled) {
            Log.d(tag, msg);
        }
    }

    public static void info(String tag, String msg) {
        if (enabled) {
            Log.i(tag, msg);
        }
    }

    /**
     * The throwable's stack trace is logged along with the message.
     */
    public static void error(String tag, String msg, Throwable e) {
        if (enabled) {
            Log.e(tag, msg, e);
        }
    }
}
