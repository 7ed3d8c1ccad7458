/*
 * An upload result whose success is judged from an etag or a server "ret" flag, not from the error
 * code. The body arrives later through parseBody. When the body has a "ret" field, that field
 * alone decides isSuccess, isRetryable and checkEtag.
 */
package com.yixia.upload.model;

import org.json.JSONException;
import org.json.JSONObject;

import com.yixia.upload.UploadLogger.LogEntry;
import com.yixia.upload.util.Logger;
import com.yixia.upload.util.StringUtils;

public class EtagUploadResult extends BaseUploadResult {
	public String etag;

	/**
	 * hasRet records that the body had a "ret" field, so the false default of ret is not taken as
	 * a server answer.
	 */
	private boolean hasRet;
	private boolean ret;

	public EtagUploadResult(String url, String method, long startTime) {
		super(url, method, startTime);
	}

	public void parseBody(String body) {
		httpBody = body;
		try {
			if (StringUtils.isNotEmpty(httpBody)) {
				json = new JSONObject(httpBody);

				if (json != null) {
					if (json.has("error_code")) {
						errorCode = json.optInt("error_code");
						errorMessage = json.optString("error");
					} else {
						status = json.optInt("status");
						message = json.optString("msg");
					}

					if (json.has("ret")) {
						hasRet = true;
						ret = json.optBoolean("ret");
						// A nested error object's message replaces the top-level error text read
						// above.
						if (json.has("error")) {
							JSONObject error = json.optJSONObject("error");
							if (error != null) {
								errorMessage = error.optString("message");
							}
						}
					}
				}
			}
		} catch (JSONException e) {
			Logger.error("UploadResult", "UploadResult", e);
		}
	}

	@Override
	public boolean isSuccess() {
		if (httpCode == 200) {
			if (hasRet) {
				return ret;
			} else {
				return !StringUtils.isEmpty(etag);
			}
		} else {
			return false;
		}
	}

	@Override
	public boolean isRetryable() {
		if (hasRet) {
			return ret;
		} else {
			// Without ret, code 408, anything below 400 and anything from 500 up counts as
			// retryable; for example, 404 gives false and 503 gives true.
			if (httpCode == 408 || httpCode < 400 || httpCode >= 500) {
				return true;
			} else {
				return false;
			}
		}
	}

	public boolean checkEtag(String localEtag) {
		if (httpCode == 200) {
			if (hasRet) {
				return ret;
			} else {
				// Both etags must be non-empty to compare; a null on either side gives false.
				if (StringUtils.isNotEmpty(localEtag) && StringUtils.isNotEmpty(etag)) {
					return localEtag.equals(etag);
				}
			}
		}

		return false;
	}

	@Override
	public LogEntry buildLogEntry() {
		LogEntry logEntry = super.buildLogEntry();
		if (logEntry != null && logEntry.params != null) {
			logEntry.params += "&etag=" + etag;
		}
		return logEntry;
	}
}
