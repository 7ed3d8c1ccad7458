package com.yixia.upload.client;

/**
 * The upload server; the system property facedance.upload points it elsewhere.
 */
public class ClientConfig {

	public static String baseUrl = System.getProperty("facedance.upload", "http://127.0.0.1:8090/open");
}
