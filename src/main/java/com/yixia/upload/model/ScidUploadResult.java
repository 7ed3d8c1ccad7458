/*
 * A result carrying the scid of a successful reply.
 */
package com.yixia.upload.model;

import java.util.HashMap;

import com.yixia.upload.util.HttpRequest;

public class ScidUploadResult extends BaseUploadResult {
	public String scid;

	public ScidUploadResult(HttpRequest request, String url, String method, long startTime, HashMap<String, Object> params) {
		super(request, url, method, startTime, params);

		if (json != null && this.httpCode == 200 && this.errorCode == 0) {
			scid = json.optString("scid");
		}
	}

	@Override
	public boolean isSuccess() {
		// Error code 26904 also counts as success, but scid is read only when the code is 0.
		return this.httpCode == 200 && (errorCode == 0 || errorCode == 26904);
	}
}
