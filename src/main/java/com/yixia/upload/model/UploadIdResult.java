/*
 * Parses the reply that creates an upload. On a 200 JSON reply with error code 0 it reads the
 * scid, server, times, tokens and keys. The constructor taking params also reads uploadId,
 * base_storage and chunkSize. Token values reach the logs only through hideTokens or as "***".
 */
package com.yixia.upload.model;

import java.util.HashMap;

import com.yixia.upload.util.HttpRequest;
import com.yixia.upload.util.Logger;

public class UploadIdResult extends BaseUploadResult {
	public String scid;
	public String uploadId;
	public long createTime;
	public long expireTime;
	public String server;
	public int chunkSize;
	public String baseStorage;
	public String mediaToken;
	public String imageToken;
	public String imageKey;
	public String mediaKey;

	public int getChunkSize() {
		// Sizes of 1024 or less, including a missing chunkSize read as 0, fall back to 131072
		// bytes; a value of 524288 is kept.
		return chunkSize > 1024 ? chunkSize : 131072;
	}

	/**
	 * This constructor leaves uploadId, baseStorage and chunkSize unset, so getChunkSize returns
	 * 131072 for these results.
	 */
	public UploadIdResult(HttpRequest request, String url, String method, long startTime) {
		super(request, url, method, startTime, null);
		Logger.info("UploadIdResult",
				"oken401\u8fc7\u671f\u66f4\u65b0\u4e03\u725b\u4e0a\u4f20token<\u56fe\u7247\u548c\u89c6\u9891>");

		if (json != null && this.httpCode == 200 && this.errorCode == 0) {
			Logger.info("[miaopai]UploadIdResult", "create:" + hideTokens(json.toString()));
			scid = json.optString("scid");
			server = json.optString("server");
			createTime = json.optLong("createTime");
			expireTime = json.optLong("expireTime");
			mediaToken = json.optString("media_token");
			imageToken = json.optString("image_token");
			imageKey = json.optString("image_key");
			mediaKey = json.optString("media_key");
		}
	}

	public UploadIdResult(HttpRequest request, String url, String method, long startTime, HashMap<String, Object> params) {
		super(request, url, method, startTime, params);

		if (json != null && this.httpCode == 200 && this.errorCode == 0) {
			Logger.info("[miaopai]UploadIdResult", "create:" + hideTokens(json.toString()));
			scid = json.optString("scid");
			server = json.optString("server");
			createTime = json.optLong("createTime");
			expireTime = json.optLong("expireTime");
			uploadId = json.optString("uploadId");
			baseStorage = json.optString("base_storage");
			chunkSize = json.optInt("chunkSize");
			mediaToken = json.optString("media_token");
			imageToken = json.optString("image_token");
			imageKey = json.optString("image_key");
			mediaKey = json.optString("media_key");
		}

		Logger.info("[miaopai]UploadIdResult", "base_storage = " + baseStorage);
		// Tokens are logged only as "***" or null, never by value, here and in the logged reply.
		Logger.info("[miaopai]UploadIdResult", "mediaToken = " + (mediaToken != null ? "***" : null));
		Logger.info("[miaopai]UploadIdResult", "imageToken = " + (imageToken != null ? "***" : null));
	}

	/**
	 * Creates an empty result with every field at its default; isSuccess is false because httpCode
	 * is 0.
	 */
	public UploadIdResult() {
	}
}
