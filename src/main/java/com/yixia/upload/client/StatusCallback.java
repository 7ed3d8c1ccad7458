/*
 * Reports status changes as a code, a status value and data.
 */
package com.yixia.upload.client;

/**
 * 状态回调
 */
public interface StatusCallback {
	public boolean onStatus(int code, long status, Object data);

}
