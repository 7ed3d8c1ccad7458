package com.yixia.core.parser;

import java.io.IOException;

import okhttp3.Response;

/**
 * Reads an HTTP response's body into a result object.
 */
public interface ResponseParser {

    Object parse(Response response) throws IOException;
}
