package com.yixia.request;

import android.app.Application;

/**
 * Base of the app's data requests; init hands them the application.
 */
public abstract class BaseDataRequest {

    protected static Application application;

    public static void init(Application app) {
        application = app;
    }
}
