/*
 * Holds upload settings as process-wide static state. init stores the context and reads the
 * package name, version name and version code from the package manager. The setters fill
 * directories, keys, tokens and flags that other classes read through the getters. Nothing here is
 * synchronized, and each field stays null or at its initial value until init or the matching
 * setter runs.
 */
package com.yixia.upload;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;

import com.yixia.upload.util.Logger;
import com.yixia.upload.util.StringUtils;

import java.io.File;

/**
 * 上传配置类
 * 
 * 
 */
public class UploadConfig {
	private static Context context;
	public static String appKey;
	private static String packageName;
	private static String channel;
	private static String cacheDir;
	private static String fileDir;
	private static String accessToken;
	private static String backupAccessToken;
	private static String suid;
	private static String mediaKey;
	private static int versionCode;
	private static String versionName;
	private static int debugMode = 0;
	private static String sdkSource = "miaopai";

	/**
	 * Returns -1 when the package manager does not know this package name.
	 */
	public static int getVersionCode(Context context) {
		PackageManager pm = context.getPackageManager();
		PackageInfo info;
		try {
			info = pm.getPackageInfo(context.getPackageName(), 0);
			return info.versionCode;
		} catch (NameNotFoundException e) {
		}
		return -1;
	}

	public static String getMediaKey() {
		return mediaKey;
	}

	public static void setDebugMode(int debugMode) {
		// Any value other than 0 or 1 is ignored, and the previous mode stays.
		switch (debugMode) {
		case 0:
			UploadConfig.debugMode = 0;
			break;
		case 1:
			UploadConfig.debugMode = 1;
			break;
		}
	}

	/**
	 * This must run before code that reads the context, package name or version. The version name
	 * and code are read once here and cached.
	 */
	public static void init(Context context, String channel) {
		UploadConfig.context = context;
		UploadConfig.packageName = context.getPackageName();
		UploadConfig.channel = channel;
		versionName = readVersionName(context);
		versionCode = getVersionCode(context);
	}

	public static void setCacheDir(String dir) {
		// Missing directories, including parents, are created before the path is stored.
		File file = new File(dir);
		if (!file.exists()) {
			file.mkdirs();
		}

		cacheDir = dir;
	}

	public static void setLogEnabled(boolean logEnabled) {
		Logger.setEnabled(logEnabled);
	}

	public static String getCacheDir() {
		return cacheDir;
	}

	/**
	 * Returns the package's version name, or "" when the package manager does not know the
	 * package.
	 */
	public static String readVersionName(Context context) {
		PackageManager pm = context.getPackageManager();
		PackageInfo info;
		String versionName = "";
		try {
			info = pm.getPackageInfo(context.getPackageName(), 0);
			versionName = info.versionName;
		} catch (NameNotFoundException e) {
		}
		return versionName;
	}

	public static void setFileDir(String dir) {
		File file = new File(dir);
		if (!file.exists()) {
			file.mkdirs();
		}

		fileDir = dir;
	}

	public static String getFileDir() {
		return fileDir;
	}

	public static void setSdkSource(String sdkSource) {
		UploadConfig.sdkSource = sdkSource;
	}

	public static String getCachedVersionName() {
		return versionName;
	}

	public static void setBackupAccessToken(String token) {
		UploadConfig.backupAccessToken = token;
	}

	/**
	 * Converts the cached code, so 42 becomes "42", or "0" if init never ran.
	 */
	public static String getVersionCodeString() {
		return versionCode + "";
	}

	/**
	 * 设置appKey
	 * 
	 * @param appKey
	 */
	public static void setAppKey(String appKey) {
		UploadConfig.appKey = appKey;
	}

	public static String getSdkSource() {
		return sdkSource;
	}

	public static boolean isLogEnabled() {
		return Logger.isEnabled();
	}

	public static String getAccessToken() {
		return accessToken;
	}

	public static String getValidAccessToken() {
		// Falls back to the backup token when StringUtils.isEmpty reports the main one empty; for
		// example, accessToken "" with backup "b1" gives "b1".
		return StringUtils.isEmpty(accessToken) ? backupAccessToken : accessToken;
	}

	public static String getSuid() {
		return suid;
	}

	public static String getBackupAccessToken() {
		return backupAccessToken;
	}

	public static String getChannel() {
		return channel;
	}

	public static Context getContext() {
		return context;
	}

	public static String getPackageName() {
		return packageName;
	}

	public static int getDebugMode() {
		return debugMode;
	}

	public static String getAppKey() {
		return appKey;
	}

}
