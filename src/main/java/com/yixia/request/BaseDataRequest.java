package com.yixia.request;

import android.app.Application;

import com.google.gson.JsonElement;

/**
 * Base of the app's data requests; init hands them the application. The app's server answers
 * {"result":1,"msg":"...","data":{...}}: a successful result's data becomes the "data" member.
 */
public abstract class BaseDataRequest extends SXBaseDataRequest {

    protected static Application application;

    public static void init(Application app) {
        application = app;
    }

    @Override
    public void processRequestResult() {
        if (requestResult.isSuccess()) {
            requestResult.data = ((JsonElement) requestResult.data).getAsJsonObject().get("data");
        }
    }
}
