/*
 * Adds resume data from a successful 200 JSON reply: restart, uploadId, host and the reply's
 * "url". That URL is stored as url2, so the request url is kept. tag is stored in every case.
 */
package com.yixia.upload.model;

import java.util.HashMap;

import com.yixia.upload.util.HttpRequest;

public class ResumeUploadResult extends BaseUploadResult {
	public String uploadId;
	public String host;
	public int restart;
	public String url2;
	public String tag;

	public ResumeUploadResult(HttpRequest request, String url, String method, long startTime, HashMap<String, Object> params, String tag) {
		super(request, url, method, startTime, params);

		if (json != null && this.httpCode == 200 && this.errorCode == 0) {
			restart = json.optInt("restart");
			uploadId = json.optString("uploadId");
			url2 = json.optString("url");
			host = json.optString("host");
		}

		this.tag = tag;
	}
}
