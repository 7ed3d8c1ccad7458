/*
 * Fetches the system ActivityManager through the application context, so any Context, such as an
 * Activity, may be passed in.
 */
package com.yixia.xiaokaxiu.facedance.utils;

import android.app.ActivityManager;
import android.content.Context;

public class ActivityManagerUtil {
	public static ActivityManager getActivityManager(Context context) {
		Context ctx = context.getApplicationContext();
		return (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
	}
}
