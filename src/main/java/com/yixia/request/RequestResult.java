package com.yixia.request;

/**
 * The outcome of one data request: the HTTP code, whether the request produced a usable answer
 * (requestStatus 1) and the server's own result field (responseStatus 1 is success), with the
 * parsed data.
 */
public class RequestResult {

    public int resultCode;

    public int requestStatus;

    public String requestMessage;

    public int responseStatus;

    public String responseMessage;

    public Object data;

    public boolean isResponseSuccess() {
        return requestStatus == 1 && responseStatus == 1;
    }

    public boolean isSuccess() {
        return isResponseSuccess();
    }
}
