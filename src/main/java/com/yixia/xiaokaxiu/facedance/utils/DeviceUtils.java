/*
 * Static helpers that read the device id and manifest meta-data, and that time taps. allowClick
 * and isMultiClick keep their timestamps and counter in public static fields, so every caller in
 * the process shares one throttle and one tap counter.
 */
package com.yixia.xiaokaxiu.facedance.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.telephony.TelephonyManager;

public class DeviceUtils {
	public static String getDeviceId(Context context) {
		TelephonyManager tm = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		return tm.getDeviceId();
	}

	/**
	 * Returns "" when the application info, the meta-data bundle or the key is absent, or when the
	 * lookup throws.
	 */
	public static String getMetaData(Context context, String key) {
		String value = "";
		try {
			ApplicationInfo appInfo = context.getApplicationContext()
					.getPackageManager().getApplicationInfo(
							context.getApplicationContext().getPackageName(),
							PackageManager.GET_META_DATA);
			if (appInfo != null && appInfo.metaData != null
					&& appInfo.metaData.get(key) != null) {
				// A value that is not a String is read with getInt, so an integer 3 comes back as
				// "3".
				if (appInfo.metaData.get(key) instanceof String) {
					value = appInfo.metaData.getString(key);
				} else {
					value = "" + appInfo.metaData.getInt(key);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return value;
	}

    public static long lastClickTime;
    /**
     * A tap is accepted only if more than 500 ms have passed since the last accepted tap, and only
     * accepted taps move the timestamp.
     */
    public static boolean allowClick() {
        if (System.currentTimeMillis() - lastClickTime > 500) {
            lastClickTime = System.currentTimeMillis();
            return true;
        }
        return false;
    }


	public static String getAppFrom(Context context) {
        return getMetaData(context, "app_from");
    }

    public static int clickCount;
    public static long lastMultiClickTime;
    /**
     * Each tap within 800 ms of the previous one adds to clickCount, and a slower tap resets it to
     * 0. The first tap of a run sets the count to 0 and five quick taps follow it, so true comes
     * on the sixth tap, when the count reaches 5. The count then restarts at 0.
     */
    public static boolean isMultiClick() {
        boolean reached = false;

        if(System.currentTimeMillis() - lastMultiClickTime < 800){
            lastMultiClickTime = System.currentTimeMillis();
            clickCount ++;
            if(clickCount > 4){
                reached = true;
                clickCount = 0;
            }
        }else {
            clickCount = 0;
            lastMultiClickTime = System.currentTimeMillis();
        }

        return reached;
    }
}
