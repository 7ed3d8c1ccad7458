package com.yixia.request;

import android.os.Handler;
import android.os.Looper;

import com.yixia.http.HttpClient;
import com.yixia.request.handler.JsonResponseHandler;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * A data request posted to getRequestUrl() with the parameters given to setupWithListener, and
 * the files named in requestPostFile (form field -> local path) as a multipart body. execute sends
 * it off the caller's thread; the listener hears requestDidStarted at once and requestDidFinished
 * on the main thread with a result that is never null (a failed one for a missing file, an HTTP
 * error or no connection), unless the request was cancelled. Answers are read as plain JSON.
 */
public abstract class SXBaseDataRequest {

    public interface RequestListener {
        void requestDidStarted(SXBaseDataRequest request);

        void requestDidFinished(SXBaseDataRequest request, RequestResult result);
    }

    public Map<String, String> requestPostFile = new HashMap<>();

    public RequestResult requestResult;

    private RequestListener listener;
    private Map<String, String> requestParams = new HashMap<>();
    private Call call;
    private volatile boolean cancelled;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public abstract String getRequestUrl();

    /**
     * Runs on the network thread once requestResult holds the answer, failed or not; subclasses
     * turn a successful result's data into their model.
     */
    public void processRequestResult() {
    }

    public SXBaseDataRequest setupWithListener(RequestListener listener, Map<String, String> params) {
        this.listener = listener;
        if (params != null) {
            this.requestParams = new HashMap<>(params);
        }
        return this;
    }

    public void execute() {
        cancelled = false;
        if (listener != null) {
            listener.requestDidStarted(this);
        }
        Request request;
        try {
            request = new Request.Builder().url(getRequestUrl()).post(buildBody()).build();
        } catch (IOException | IllegalArgumentException e) {
            finish(failure(0, e.getMessage()));
            return;
        }
        call = HttpClient.getInstance().newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                finish(failure(0, e.getMessage()));
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                int code = response.code();
                RequestResult result = new JsonResponseHandler((byte) 1) {
                }.handleResponse(response);
                finish(result != null ? result : failure(code, "HTTP " + code));
            }
        });
    }

    public void cancelRequest() {
        cancelled = true;
        if (call != null) {
            call.cancel();
        }
    }

    private RequestBody buildBody() throws IOException {
        if (requestPostFile.isEmpty()) {
            FormBody.Builder form = new FormBody.Builder();
            for (Map.Entry<String, String> param : requestParams.entrySet()) {
                form.add(param.getKey(), param.getValue() == null ? "" : param.getValue());
            }
            return form.build();
        }
        MultipartBody.Builder multipart = new MultipartBody.Builder().setType(MultipartBody.FORM);
        for (Map.Entry<String, String> param : requestParams.entrySet()) {
            multipart.addFormDataPart(param.getKey(), param.getValue() == null ? "" : param.getValue());
        }
        for (Map.Entry<String, String> file : requestPostFile.entrySet()) {
            File f = new File(String.valueOf(file.getValue()));
            if (!f.isFile()) {
                throw new IOException("missing file " + f);
            }
            multipart.addFormDataPart(file.getKey(), f.getName(), RequestBody.create(MediaType.get("application/octet-stream"), f));
        }
        return multipart.build();
    }

    private static RequestResult failure(int code, String message) {
        RequestResult result = new RequestResult();
        result.resultCode = code;
        result.requestMessage = message;
        result.responseMessage = message;
        return result;
    }

    private void finish(RequestResult result) {
        requestResult = result;
        processRequestResult();
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!cancelled && listener != null) {
                    listener.requestDidFinished(SXBaseDataRequest.this, requestResult);
                }
            }
        });
    }
}
