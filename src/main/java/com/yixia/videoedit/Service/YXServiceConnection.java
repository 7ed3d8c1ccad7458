/*
 * Binds YXAutoService once per initService call and keeps the interface it hands back. Callers
 * read it through getService, which holds a value only between a connect and a disconnect.
 */
package com.yixia.videoedit.Service;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Binds YXAutoService and keeps its interface while the service is connected.
 */
public class YXServiceConnection implements ServiceConnection {
    /**
     * Static, so every connection object writes the same field, and the latest connect or
     * disconnect decides its value.
     */
    private static IYXAutoServiceInterface mService;

    public static void initService(Context context) {
        context.bindService(new Intent(context, YXAutoService.class), new YXServiceConnection(), Context.BIND_AUTO_CREATE);
    }

    /**
     * Null until the service has connected.
     */
    public static IYXAutoServiceInterface getService() {
        return mService;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        // asInterface wraps the binder in a proxy, or returns the local object when the service
        // runs in-process.
        mService = IYXAutoServiceInterface.Stub.asInterface(service);
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        mService = null;
    }
}
