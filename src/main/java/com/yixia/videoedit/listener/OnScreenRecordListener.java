/*
 * Callback that receives a file path when a screen recording finishes.
 */
package com.yixia.videoedit.listener;

public interface OnScreenRecordListener {
    void onRecordFinish(String path);
}
