package com.yixia.upload.client;

import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;

/**
 * Headers put on the client's connections: those staged for the next request, and extra ones
 * kept for every request.
 */
public class RequestHeaders {

	private final Map<String, String> headers = new HashMap<String, String>();
	private final Map<String, String> extraHeaders = new HashMap<String, String>();

	public void addHeader(String name, String value) {
		headers.put(name, value);
	}

	public void applyHeaders(HttpURLConnection conn) {
		for (Map.Entry<String, String> header : extraHeaders.entrySet()) {
			conn.setRequestProperty(header.getKey(), header.getValue());
		}
		for (Map.Entry<String, String> header : headers.entrySet()) {
			conn.setRequestProperty(header.getKey(), header.getValue());
		}
	}

	public void clearHeaders() {
		headers.clear();
	}

	public void clearExtraHeaders() {
		extraHeaders.clear();
	}
}
