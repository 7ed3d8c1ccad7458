/*
 * Logs to android.util.Log when enabled is true and level is at or below the message's threshold:
 * 0 for error, 2 for debug and 3 for info. At level 2, debug and info messages are written but
 * errors are not.
 */
package com.yixia.xiaokaxiu.facedance.utils;

import android.util.Log;

public class FaceLog {
    private static final int DEBUG = 2;
    private static final int ERROR = 0;
    private static final int INFO = 3;
    private static final String tag = "faceDance";
    public static boolean enabled = false;
    public static int level = 0;

    public static void info(String s) {
        if (enabled && level <= INFO) {
            Log.i(tag, s);
        }
    }

    public static void errorWithTag(String tag, String s) {
        if (enabled && level <= ERROR) {
            Log.e(tag, s);
        }
    }

    public static void error(String s) {
        if (enabled && level <= ERROR) {
            Log.e(tag, s);
        }
    }

    public static void debugWithTag(String tag, String s) {
        if (enabled && level <= DEBUG) {
            Log.d(tag, s);
        }
    }

    public static void debug(String s) {
        if (enabled && level <= DEBUG) {
            Log.d(tag, s);
        }
    }
}
