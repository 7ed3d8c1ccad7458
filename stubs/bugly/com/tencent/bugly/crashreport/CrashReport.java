package com.tencent.bugly.crashreport;

import android.content.Context;

/**
 * Stand-in for Tencent Bugly's crash reporter (com.tencent.bugly.crashreport.CrashReport), which
 * can't be had here: it reports nothing remote, every call just returns.
 */
public class CrashReport {

    public static void initCrashReport(Context context, String appId, boolean isDebug, UserStrategy strategy) {
    }

    public static class UserStrategy {

        public UserStrategy(Context context) {
        }

        public UserStrategy setAppChannel(String channel) {
            return this;
        }

        public UserStrategy setAppVersion(String version) {
            return this;
        }

        public UserStrategy setDeviceID(String deviceId) {
            return this;
        }

        public UserStrategy setAppPackageName(String packageName) {
            return this;
        }
    }
}
