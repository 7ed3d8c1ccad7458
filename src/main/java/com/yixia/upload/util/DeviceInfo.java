package com.yixia.upload.util;

import android.os.Build;

/**
 * The device's names as the upload server and log record them.
 */
public class DeviceInfo {

	public static String getBrand() {
		return Build.BRAND;
	}

	public static String getModel() {
		return Build.MODEL;
	}

	public static String getOsName() {
		return "Android";
	}

	public static String getOsVersion() {
		return Build.VERSION.RELEASE;
	}
}
