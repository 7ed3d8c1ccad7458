package com.yixia.core.handler;

import java.io.IOException;

import okhttp3.Response;

/**
 * Turns an HTTP response into the request's result object.
 */
public abstract class BaseResponseHandler {

    public abstract Object handle(Response response) throws IOException;
}
