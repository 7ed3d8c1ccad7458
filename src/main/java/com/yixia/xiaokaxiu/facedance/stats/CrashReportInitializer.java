/*
 * Sets up Bugly crash reporting: a user strategy gets the channel and device id from DeviceUtils,
 * an app version and the package name, then goes to initCrashReport along with the caller's debug
 * flag.
 */
package com.yixia.xiaokaxiu.facedance.stats;

import android.content.Context;

import com.tencent.bugly.crashreport.CrashReport;
import com.yixia.xiaokaxiu.facedance.utils.DeviceUtils;

public class CrashReportInitializer {

    public static void init(Context context , boolean isDebug) {
        CrashReport.UserStrategy strategy = new CrashReport.UserStrategy(context);
        strategy.setAppChannel(DeviceUtils.getAppFrom(context));
        strategy.setAppVersion("1.0");
        strategy.setDeviceID(DeviceUtils.getDeviceId(context));
        strategy.setAppPackageName(context.getPackageName());
        CrashReport.initCrashReport(context, "YOUR_BUGLY_APP_ID", isDebug, strategy);
    }
}
