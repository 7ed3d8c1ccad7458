/*
 * Captures the outcome of one upload HTTP call. The main constructor reads body, length and status
 * code from an HttpRequest, resolves the server address, flattens the parameters and parses a 200
 * JSON body. Subclasses read more fields from json, and buildLogEntry turns the result into a
 * LogEntry with tokens masked. Read or resolve failures gather in errorInfo and are appended to
 * the logged params.
 */
package com.yixia.upload.model;

import java.net.InetAddress;
import java.net.URL;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

import com.yixia.upload.UploadConfig;
import com.yixia.upload.UploadLogger.LogEntry;
import com.yixia.upload.util.HttpRequest;
import com.yixia.upload.util.Logger;
import com.yixia.upload.util.StringUtils;

public class BaseUploadResult {
	public String ip;
	public String params;
	public String message;
	public String httpBody;
	public String errorMessage;
	public int contentLength;
	public String url;
	public String method;
	public long startTime;
	public int httpCode;
	/**
	 * Stays null unless a 200 reply with a non-empty body parsed as a JSON object.
	 */
	protected JSONObject json;

	public int errorCode = 0;
	public int status;

	/**
	 * Holds "&httpError=..." and/or "&requestIP=..." fragments, which are appended after params in
	 * the log entry.
	 */
	private String errorInfo;

	public BaseUploadResult() {
	}

	public boolean isSuccess() {
		return this.httpCode == 200 && errorCode == 0;
	}

	public boolean isRetryable() {
		return this.errorCode == 26910;
	}

	public BaseUploadResult(HttpRequest request, String url, String method, long startTime, HashMap<String, Object> params) {
		errorInfo = "";
		try {
			httpBody = request.getBody();
			contentLength = request.getConnection().getContentLength();
			httpCode = request.getCode();
			Logger.log("UploadResult", "&&:httpBody = " + hideTokens(httpBody) + " httpCode =" + httpCode);
		} catch (Exception e) {
			e.printStackTrace();
			Logger.error("UploadResult", "UploadResult", e);
			if (e != null) {
				errorInfo = "&httpError=" + e.getMessage();
			}
		}

		this.startTime = startTime;
		this.url = url;
		this.method = method;

		try {
			// Uses the media key from UploadConfig when it is set; otherwise it resolves the URL's
			// host with a DNS lookup on the calling thread.
			ip = UploadConfig.getMediaKey() != null ? UploadConfig.getMediaKey() : InetAddress.getByName(new URL(url).getHost()).getHostAddress();
		} catch (Exception e) {
			e.printStackTrace();
			Logger.error("UploadResult", "UploadResult", e);
			if (e != null) {
				errorInfo += "&requestIP=" + e.getMessage();
			}
		}

		appendParams(params);
		if (httpCode == 200 && StringUtils.isNotEmpty(httpBody)) {
			try {
				json = new JSONObject(httpBody);

				// A body with error_code fills errorCode and errorMessage and leaves status and
				// message unset; otherwise status and msg are read.
				if (json.has("error_code")) {
					errorCode = json.optInt("error_code");
					errorMessage = json.optString("error");
				} else {
					status = json.optInt("status");
					message = json.optString("msg");
				}
			} catch (JSONException e) {
				e.printStackTrace();
				Logger.error("UploadResult", "UploadResult", e);
				// A body that is not JSON is no success.
				errorCode = -1;
			}
		}
	}

	/**
	 * Sets only the request data and ip. The body and json stay empty until a subclass fills them,
	 * as EtagUploadResult does in parseBody.
	 */
	public BaseUploadResult(String url, String method, long startTime) {
		errorInfo = "";
		this.url = url;
		this.startTime = startTime;
		this.method = method;

		try {
			ip = UploadConfig.getMediaKey() != null ? UploadConfig.getMediaKey() : InetAddress.getByName(new URL(url).getHost()).getHostAddress();
		} catch (Exception e) {
			Logger.error("UploadResult", "UploadResult", e);
			if (e != null) {
				errorInfo = "&requestIP=" + e.getMessage();
			}
		}
	}

	public <T> void appendParams(HashMap<String, T> params) {
		if (params != null && params.size() > 0) {
			StringBuffer buffer = new StringBuffer();
			for (String key : params.keySet()) {
				buffer.append("&");
				buffer.append(key);
				buffer.append("=");
				buffer.append(params.get(key));
			}
			// Each pair is prefixed by "&" and the first one is dropped, so {a=1, b=2} gives
			// "a=1&b=2" in HashMap iteration order.
			this.params = buffer.substring(1);
		} else {
			this.params = "";
		}
	}

	/**
	 * The body for the logs: the value of every field whose name ends in "token" reads "***".
	 */
	protected static String hideTokens(String body) {
		// For example, {"media_token":"abc"} becomes {"media_token":"***"}. The group keeps the
		// key and the opening quote, and only the value up to the next quote is replaced.
		return body == null ? null : body.replaceAll("(\"\\w*token\"\\s*:\\s*\")[^\"]*", "$1***");
	}

	public LogEntry buildLogEntry() {
		LogEntry logEntry = new LogEntry();

		logEntry.ip = ip;
		logEntry.api = method + " " + url;
		logEntry.httpCode = httpCode;
		logEntry.body = hideTokens(httpBody);
		logEntry.startTime = startTime;
		logEntry.endTime = System.currentTimeMillis();
		logEntry.costTime = logEntry.endTime - logEntry.startTime;
		if (StringUtils.isNotEmpty(errorInfo)) {
			logEntry.params = params + errorInfo;
		} else {
			logEntry.params = params;
		}
		logEntry.responseSize = contentLength;
		return logEntry;
	}
}
