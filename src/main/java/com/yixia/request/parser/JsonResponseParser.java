/*
 * Turns an HTTP response into a RequestResult. A 200 reply's body is read as bytes, run through
 * Decompressor when the mode is 0, parsed with Gson and checked to be a JSON object. The object's
 * "result" and "msg" fields then fill the response status and message. Any other HTTP code, or a
 * missing body, gives null instead of a result.
 */
package com.yixia.request.parser;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.yixia.codec.Decompressor;
import com.yixia.core.log.Logger;
import com.yixia.core.parser.ResponseParser;
import com.yixia.request.RequestResult;

import java.io.IOException;

import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * 说明：返回的数据是json格式的解析器
 */
public class JsonResponseParser implements ResponseParser {
	/**
	 * Only 0 changes behaviour; any other value leaves the body as received.
	 */
	private int encodingMode;

	public JsonResponseParser(byte encodingMode) {
		this.encodingMode = encodingMode;
	}

	@Override
	public Object parse(Response response) throws IOException {
		return parseResponse(response);
	}

	/**
	 * 说明：解析HTTP的返回结果
	 * 
	 * @param response
	 * @throws IOException
	 */
	public RequestResult parseResponse(Response response) throws IOException {
		RequestResult result = new RequestResult();
		// This is set before the 200 check, but it is discarded whenever null is returned below.
		result.resultCode = response.code();
		if (response.code() == 200) {
			ResponseBody responseBody = response.body();
			if (responseBody == null) {
				result = null;
			} else {

				byte[] contentRaw = responseBody.bytes();
				if (contentRaw == null) {
					Logger.error(String.format("!empty response error with Request:%s", getClass().getName()));
					contentRaw = new byte[0];
				}
				// 模式0的数据需先解码
				if (encodingMode == 0) {
					try {
						contentRaw = Decompressor.decompress(contentRaw);
					} catch (Exception e) {
						// A failed decode empties the body, so parsing then fails the object check
						// below and ends as status 105.
						contentRaw = new byte[0];
					}
				}

				JsonParser jp = new JsonParser();

				JsonElement jelement = null;
				try {
					jelement = jp.parse(new String(contentRaw));//可能有解析错误，如处理流失败
					Logger.debug("Original  Data","\nmethod:"+response.request().method()+"\nurl:"+response.request().url()+"\n"+ jelement.toString());
				} catch (Exception e) {
					Logger.error(String.format("parser json data error:%s", getClass().getName(), e.getMessage(), e));
				}

				// Anything but a JSON object, such as an array, a bare value or unparseable text,
				// gives 105. The fallback message is used only when parsing yielded nothing at
				// all.
				if (jelement == null || jelement.isJsonNull() || !jelement.isJsonObject()) {
					result.requestStatus = 105;
					if (jelement != null) {
						result.requestMessage = "";
					} else {
						result.requestMessage = "哎呦,网络飞外太空去啦!";
					}
					result.responseStatus = result.requestStatus;
					result.responseMessage = result.requestMessage;
				} else {
					result.requestStatus = 1;
					result.requestMessage = "";

					JsonElement resultField = jelement.getAsJsonObject().get("result");
					// 106 marks a missing result field. When result is an array, responseStatus keeps
					// its default.
					if (resultField == null || resultField.isJsonNull()) {
						result.responseStatus = 106;
					} else {
						try {
							if(!resultField.isJsonArray()) {
								// A non-numeric "result" such as "ok" makes getAsInt throw; the
								// trace is printed and responseStatus keeps its default.
								result.responseStatus = resultField.getAsInt();
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}

					// 处理返回结果，返回msg
					JsonElement msgField = jelement.getAsJsonObject().get("msg");
					if (msgField == null || msgField.isJsonNull()) {
						
					} else {
						result.responseMessage = msgField.getAsString();
					}

					// The whole parsed object is kept, so callers read their payload from data.
					result.data = jelement;
				}
			}
		} else {
			result = null;
		}

		return result;
	}
}
