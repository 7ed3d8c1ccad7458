/*
 * Adds the image URL ("img") and scid from the reply. They are read only when the base class
 * parsed a 200 JSON body with error code 0; otherwise both stay null.
 */
package com.yixia.upload.model;

import java.util.HashMap;

import com.yixia.upload.util.HttpRequest;

public class ImageUploadResult extends BaseUploadResult {
	public String imageUrl;
	public String scid;

	public ImageUploadResult(HttpRequest request, String url, String method, long startTime, HashMap<String, Object> params) {
		super(request, url, method, startTime, params);

		if (json != null && this.httpCode == 200 && this.errorCode == 0) {
			imageUrl = json.optString("img");
			scid = json.optString("scid");
		}
	}
}
