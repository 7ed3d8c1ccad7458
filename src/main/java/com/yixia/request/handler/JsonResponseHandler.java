/*
 * Adapts the base response handler to JSON replies: handle delegates to handleResponse, which has
 * a JsonResponseParser built from the given encoding mode turn the response into a RequestResult
 * and then closes the response.
 */
package com.yixia.request.handler;

import java.io.IOException;

import com.yixia.core.handler.BaseResponseHandler;
import com.yixia.request.RequestResult;
import com.yixia.request.parser.JsonResponseParser;

import okhttp3.Response;

/**
 * 说明：返回的数据是json格式的处理器
 */
public abstract class JsonResponseHandler extends BaseResponseHandler {

	private JsonResponseParser parser;

	public JsonResponseHandler(byte encodingMode) {
		parser = new JsonResponseParser(encodingMode);
	}

	/**
	 * 说明：处理HTTP的返回
	 * 
	 * @throws IOException
	 */
	@Override
	public Object handle(Response response) throws IOException {
		return handleResponse(response);
	}

	/**
	 * 说明：处理请求结果
	 * 
	 * @param response
	 * @throws IOException
	 */
	public RequestResult handleResponse(Response response) throws IOException {
		RequestResult result = parser.parseResponse(response);
		// The response is closed only after parsing, because the parser reads the body bytes.
		response.close();
		return result;
	}

}
