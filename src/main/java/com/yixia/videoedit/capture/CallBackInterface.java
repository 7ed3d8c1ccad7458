/*
 * Declares a single no-argument callback that ScreenService runs on a background thread.
 */
package com.yixia.videoedit.capture;

public interface CallBackInterface {
	public abstract void run();
}
