/*
 * Static factories fix the URL and method, and chained setters collect headers and timeouts. The
 * request is sent once: the code and body are cached, so a second getCode or getBody returns them
 * without another request, and settings changed after that have no effect.
 */
package com.yixia.upload.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One HTTP request of the upload client, built step by step: form fields collected with form()
 * are sent url-encoded as the body; the request goes out when its code or body is first read.
 */
public class HttpRequest {

	private final String url;
	private final String method;
	private final Map<String, String> headers = new LinkedHashMap<String, String>();
	private StringBuilder form;
	private int connectTimeout = 15 * 1000;
	private int readTimeout = 15 * 1000;
	private HttpURLConnection connection;
	/**
	 * -1 marks a request not yet sent; send replaces it with the response code.
	 */
	private int code = -1;
	private String body;

	private HttpRequest(String url, String method) {
		this.url = url;
		this.method = method;
	}

	public static HttpRequest get(String url) {
		return new HttpRequest(url, "GET");
	}

	public static HttpRequest post(String url) {
		return new HttpRequest(url, "POST");
	}

	/**
	 * Asks for UTF-8 answers that no cache may serve.
	 */
	public HttpRequest configure() {
		headers.put("Accept-Charset", "UTF-8");
		headers.put("Cache-Control", "no-cache");
		return this;
	}

	/**
	 * Opens the connection now, before the request is sent.
	 */
	public HttpRequest prepare() {
		try {
			getConnection();
		} catch (IOException e) {
			Logger.error("HttpRequest", "prepare", e);
		}
		return this;
	}

	public HttpRequest connectTimeout(int millis) {
		connectTimeout = millis;
		return this;
	}

	public HttpRequest readTimeout(int millis) {
		readTimeout = millis;
		return this;
	}

	public HttpRequest accessToken(String token) {
		if (token != null) {
			headers.put("Access-Token", token);
		}
		return this;
	}

	/**
	 * Each call appends one name=value pair, with & before every pair but the first; form("a",
	 * null) then form("b c", 1) gives "a=&b+c=1".
	 */
	public HttpRequest form(String name, Object value) {
		if (form == null) {
			form = new StringBuilder();
		} else {
			form.append('&');
		}
		try {
			form.append(URLEncoder.encode(name, "UTF-8")).append('=')
					.append(URLEncoder.encode(value == null ? "" : String.valueOf(value), "UTF-8"));
		} catch (IOException e) {
			// Java guarantees UTF-8, so this encoding failure is not expected.
			throw new IllegalStateException(e);
		}
		return this;
	}

	public HttpURLConnection getConnection() throws IOException {
		if (connection == null) {
			// Opening a URLConnection does not connect yet, so prepare can create it early and
			// send still configures it later.
			connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setRequestMethod(method);
		}
		return connection;
	}

	public int getCode() throws IOException {
		send();
		return code;
	}

	public String getBody() throws IOException {
		send();
		return body;
	}

	private void send() throws IOException {
		if (code != -1) {
			return;
		}
		HttpURLConnection conn = getConnection();
		// Timeouts and headers are applied only here, so values set after prepare still take
		// effect.
		conn.setConnectTimeout(connectTimeout);
		conn.setReadTimeout(readTimeout);
		for (Map.Entry<String, String> header : headers.entrySet()) {
			conn.setRequestProperty(header.getKey(), header.getValue());
		}
		if (form != null) {
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			OutputStream out = conn.getOutputStream();
			out.write(form.toString().getBytes("UTF-8"));
			out.close();
		}
		code = conn.getResponseCode();
		// Codes of 400 and above carry their text on the error stream, where getInputStream would
		// throw; if that stream is null, the body is empty.
		InputStream in = code >= 400 ? conn.getErrorStream() : conn.getInputStream();
		ByteArrayOutputStream content = new ByteArrayOutputStream();
		if (in != null) {
			byte[] buffer = new byte[8192];
			int len;
			while ((len = in.read(buffer)) != -1) {
				content.write(buffer, 0, len);
			}
			in.close();
		}
		body = content.toString("UTF-8");
	}
}
