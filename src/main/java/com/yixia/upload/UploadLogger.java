/*
 * Writes upload log lines to a file in the configured file directory. open appends to the file
 * named at construction, and each logMessage call writes one pipe-separated line that prefixes the
 * message with time, app and SDK version, package, OS, network type, local IP and user fields.
 * close releases the writers and moves the file to the cache directory once it passes 512 KiB. All
 * of these draw on values held in UploadConfig.
 */
package com.yixia.upload;

import android.content.ContentResolver;
import android.database.Cursor;

import com.yixia.upload.provider.UploaderProvider;
import com.yixia.upload.util.DeviceInfo;
import com.yixia.upload.util.FileUtil;
import com.yixia.upload.util.Logger;
import com.yixia.upload.util.NetworkUtils;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Date;

/**
 * 上传日志工具类
 * 
 * 
 */
public class UploadLogger {

	/**
	 * The writers exist only between a successful open and close. printWriter wraps writer, so
	 * closing it also closes writer.
	 */
	private FileWriter writer;
	private PrintWriter printWriter;
	private File logFile;
	private String fileName;

	/**
	 * 构造函数
	 * 
	 * @param fileName
	 *            日志文件名称
	 */
	public UploadLogger(String fileName) {
		this.fileName = fileName;
	}

	/**
	 * Looks up the scid stored for a file path through the uploader content provider, matching the
	 * _data column. It returns "" when there is no context, no matching row, or any error during
	 * the query.
	 */
	public static String getScidByPath(String path) {
		if (UploadConfig.getContext() != null) {
			String scid = "";
			try {
				ContentResolver resolver = UploadConfig.getContext().getContentResolver();
				if (resolver != null) {
					Cursor c = resolver.query(UploaderProvider.CONTENT_URI, new String[] { "upload_scid" }, "_data=?", new String[] { path }, null);
					if (c.moveToFirst()) {
						scid = c.getString(c.getColumnIndex("upload_scid"));
					}
					c.close();
				}
			} catch (Exception e) {

			}
			return scid;
		}
		return "";
	}

	/**
	 * 开始日志，主要初始化FileWriter和PrintWriter
	 */
	public void open() {
		// This must run before logMessage. Until it succeeds printWriter is null,
		// and each write throws and is only logged.
		try {
			logFile = new File(UploadConfig.getFileDir(), fileName);
			// true opens the file in append mode, so lines from earlier sessions stay until close
			// moves the file.
			writer = new FileWriter(logFile, true);
			printWriter = new PrintWriter(writer);
		} catch (IOException e) {
			Logger.error("LogHelper", "start", e);
		} catch (Exception e) {
			Logger.error("LogHelper", "start", e);
		}
	}

	/**
	 * 记录日志条目
	 * 
	 * @param logEntry
	 *            日志条目
	 */
	public void logMessage(LogEntry logEntry) {
		try {

			String suid = UploadConfig.getSuid();
			String accessToken = UploadConfig.getValidAccessToken();
			String user = String.format("suid=%s&accessToken=%s", suid, accessToken);

			String entry = logEntry.toLogString();

			/**
			 * UNIX时间戳|App VersionName(sdk 版本;包名)|系统信息|网络状况|本地IP|upload|suid=&accessToken=|日志条目
			 */
			String time = "" + System.currentTimeMillis() / 1000;
			String versionName = UploadConfig.getCachedVersionName();
			String sdkVersion = "1.1.0";
			String packageName = UploadConfig.getPackageName();

			String osName = DeviceInfo.getOsName();
			String osVersion = DeviceInfo.getOsVersion();
			String network = NetworkUtils.getNetworkTypeName(UploadConfig.getContext());
			String ip = NetworkUtils.getIpAddress(true);

			// Fields are joined by "|", with OS name and version sharing one field separated by a
			// space. The entry adds its own pipe-separated fields at the end.
			printWriter.println(String.format("%s|%s(sdk %s;%s)|%s %s|%s|%s|upload|%s|%s", time, versionName, sdkVersion, packageName, osName, osVersion, network, ip, user, entry));
			// Each line is flushed at once, so it reaches the file even if close is never called.
			printWriter.flush();

			if (UploadConfig.isLogEnabled()) {
				Logger.info("LogHelper", entry);
			}
		} catch (Exception e) {
			Logger.error("LogHelper", "log", e);
		}
	}

	/**
	 * Same line layout as the LogEntry variant, but with millisecond time and a free-text message
	 * in the last field.
	 */
	public void logMessage(String msg) {
		try {

			String suid = UploadConfig.getSuid();
			String accessToken = UploadConfig.getValidAccessToken();
			String user = String.format("suid=%s&accessToken=%s", suid, accessToken);

			/**
			 * 毫秒时间戳|App VersionName(sdk 版本;包名)|系统信息|网络状况|本地IP|upload|suid=&accessToken=|消息
			 */
			String time = "" + System.currentTimeMillis();
			String versionName = UploadConfig.getCachedVersionName();
			String sdkVersion = "1.1.0";
			String packageName = UploadConfig.getPackageName();

			String osName = DeviceInfo.getOsName();
			String osVersion = DeviceInfo.getOsVersion();
			String network = NetworkUtils.getNetworkTypeName(UploadConfig.getContext());
			String ip = NetworkUtils.getIpAddress(true);

			printWriter.println(String.format("%s|%s(sdk %s;%s)|%s %s|%s|%s|upload|%s|%s", time, versionName, sdkVersion, packageName, osName, osVersion, network, ip, user, msg));
			printWriter.flush();

			if (UploadConfig.isLogEnabled()) {
				Logger.info("LogHelper", msg);
			}
		} catch (Exception e) {
			Logger.error("LogHelper", "log", e);
		}
	}

	/**
	 * 结束日志
	 */
	public void close() {
		if (printWriter != null) {
			try {
				printWriter.flush();
				printWriter.close();
				printWriter = null;
			} catch (Exception e) {
				Logger.error("LogHelper", "stop", e);
			}
		}
		if (writer != null) {
			try {
				writer.close();
				writer = null;
			} catch (IOException e) {
				Logger.error("LogHelper", "stop", e);
			} catch (Exception e) {
				Logger.error("LogHelper", "stop", e);
			}
		}
		// Rotation: once the file exceeds 524288 bytes (512 * 1024), for example at 600000 bytes,
		// it is copied into the cache directory under the current time in milliseconds. The
		// original is deleted only if the copy succeeded, so after a failed copy logging keeps
		// appending to the same file.
		if (logFile.exists() && logFile.length() > (512 * 1024)) {
			String dest = String.valueOf(new Date().getTime());
			File destFile = new File(UploadConfig.getCacheDir(), dest);
			if (FileUtil.copyFile(logFile, destFile)) {
				logFile.delete();
			}
		}
	}

	/**
	 * 日志条目
	 * 
	 * 
	 */
	public static class LogEntry {
		/**
		 * 请求的ip地址
		 */
		public String ip = "";
		/**
		 * 请求的api
		 */
		public String api = "";
		/**
		 * 请求开始时间 ms
		 */
		public long startTime;
		/**
		 * 请求结束时间
		 */
		public long endTime;
		/**
		 * 特殊参数字符串，主要用于分析问题和统计
		 */
		public String params = "";
		/**
		 * 耗时 ms
		 */
		public long costTime;
		/**
		 * 发送数据的长度 byte
		 */
		public long requestSize = 0;
		/**
		 * 接收数据的长度 byte
		 */
		public long responseSize = 0;
		/**
		 * 响应数据主体
		 */
		public String body = "";
		/**
		 * http状态码
		 */
		public int httpCode;

		/**
		 * 格式化成日志中需要的字符串
		 * 
		 * @return
		 */
		public String toLogString() {
			// A null params is replaced in the entry itself, so the field prints as empty instead
			// of "null".
			if (params == null) {
				params = "";
			}

			// The third and fourth fields are written as 0, followed in order by costTime, the two
			// sizes, httpCode, body and params.
			return String.format("%s|%s|%s|%s|%s|%s|%s|%s|%s|%s", ip, api, String.valueOf(0), String.valueOf(0), String.valueOf(costTime), String.valueOf(requestSize),
					String.valueOf(responseSize), String.valueOf(httpCode), body, params);
		}
	}
}
