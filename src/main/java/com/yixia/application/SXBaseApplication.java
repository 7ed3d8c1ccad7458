/*
 * Stores the running Application statically in onCreate; getSharedInstance returns null until
 * then, and the cache checks for that.
 */
package com.yixia.application;

import android.app.Application;
import android.support.multidex.MultiDexApplication;

public class SXBaseApplication extends MultiDexApplication {

	private static Application sharedInstance = null;

	public static Application getSharedInstance() {
		return sharedInstance;
	}

    @Override
    public void onCreate() {
    	super.onCreate();
		sharedInstance = this;
    }

}
