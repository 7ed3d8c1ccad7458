/*
 * Holds one process-wide okhttp client that init builds with 15 s connect and 30 s read timeouts
 * and a retrying interceptor. setRetryCount and setDebug only change fields that the interceptor
 * reads on each attempt, so they take effect whether they are called before or after init.
 */
package com.yixia.http;

import android.content.Context;
import android.util.Log;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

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
        // The application context is kept so that the singleton holds no Activity.
        this.context = context.getApplicationContext();
        client = new OkHttpClient.Builder()
                .connectTimeout(15, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .addInterceptor(new Interceptor() {
                    @Override
                    public Response intercept(Chain chain) throws IOException {
                        // A request that fails to connect or read is sent again, up to retryCount times.
                        IOException failure = new IOException("Canceled");
                        // With retryCount 2, i takes the values 0, 1 and 2, so at most three
                        // attempts are made; a cancelled call stops before the next attempt.
                        for (int i = 0; i <= retryCount && !chain.call().isCanceled(); i++) {
                            try {
                                Response response = chain.proceed(chain.request());
                                if (debug) {
                                    Log.d("HttpClient", chain.request().url() + " -> " + response.code());
                                }
                                return response;
                            } catch (IOException e) {
                                failure = e;
                            }
                        }
                        // Reached only when every attempt failed or the call was cancelled; it
                        // rethrows the last failure, or the "Canceled" exception if no attempt
                        // ran.
                        throw failure;
                    }
                })
                .build();
        return this;
    }

    public Call newCall(Request request) {
        return client.newCall(request);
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
