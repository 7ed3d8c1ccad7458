/*
 * Receives upload progress as a total and the amount done so far.
 */
package com.yixia.upload.client;

/**
 * 进度回调
 */
public interface ProgressListener {
	public boolean onProgress(int total, long progress);
}
