package com.yixia.http;

import android.content.Context;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

/**
 * The app's shared okhttp client; init must run once before requests are made.
 */
public class HttpClient {

    private static final HttpClient instance = new HttpClient();

    private Context context;
    private OkHttpClient client;
    private int retryCount;
    private boolean debug;

    public static HttpClient getInstance() {
        return instance;
    }

    public HttpClient init(Context context) {
        this.context = context.getApplicationContext();
        client = new OkHttpClient.Builder()
                .connectTimeout(15, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .build();
        return this;
    }

    public HttpClient setRetryCount(int retryCount) {
        this.retryCount = retryCount;
        return this;
    }

    public HttpClient setDebug(boolean debug) {
        this.debug = debug;
        return this;
    }
}
