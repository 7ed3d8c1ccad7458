package com.yixia.upload.model;

/**
 * 上传可选参数
 * 
 * 
 */
public class UploadOptions {

	/**
	 * Plain holder. The with* setters return this for chaining, and the set* setters return
	 * nothing.
	 */
	private String fileName;
	/**
	 * No unit or range is enforced. It is 0 until set.
	 */
	private int timeout;
	private long timestamp;
	private String domain;
	private boolean secure;
	private String token;
	private long fileSize;
	private String uploadUrl;

	/**
	 * 设置超时时间
	 * @param timeout
	 * @return
	 */
	public UploadOptions withTimeout(int timeout) {
		this.timeout = timeout;
		return this;
	}

	/**
	 * 设置时间戳
	 * @param timestamp
	 * @return
	 */
	public UploadOptions withTimestamp(long timestamp) {
		this.timestamp = timestamp;
		return this;
	}

	/**
	 * 获取上传地址
	 * @return
	 */
	public String getUploadUrl() {
		return uploadUrl;
	}

	/**
	 * 设置上传地址
	 * @param url
	 */
	public void setUploadUrl(String url) {
		this.uploadUrl = url;
	}

	/**
	 * 设置secure标志
	 * @param secure
	 */
	public void setSecure(boolean secure) {
		this.secure = secure;
	}

	/**
	 * 获取时间戳
	 * @return
	 */
	public long getTimestamp() {
		return timestamp;
	}

	/**
	 * 设置文件大小
	 * @param fileSize
	 * @return
	 */
	public UploadOptions withFileSize(long fileSize) {
		// withFileSize and withToken go through the plain setters, so both paths store into the
		// same field.
		this.setFileSize(fileSize);
		return this;
	}

	/**
	 * 设置文件名字
	 * @param fileName
	 * @return
	 */
	public UploadOptions withFileName(String fileName) {
		this.fileName = fileName;
		return this;
	}

	/**
	 * 获取超时时间
	 * @return
	 */
	public int getTimeout() {
		return timeout;
	}

	/**
	 * 设置域名
	 * @param domain
	 * @return
	 */
	public UploadOptions withDomain(String domain) {
		this.domain = domain;
		return this;
	}

	/**
	 * 设置文件大小
	 * @param fileSize
	 */
	public void setFileSize(long fileSize) {
		this.fileSize = fileSize;
	}

	/**
	 * 获取文件大小
	 * @return
	 */
	public long getFileSize() {
		return fileSize;
	}

	/**
	 * 设置上传token
	 * @param token
	 * @return
	 */
	public UploadOptions withToken(String token) {
		this.setToken(token);
		return this;
	}

	/**
	 * 获取上传token
	 * @return
	 */
	public String getToken() {
		return token;
	}

	/**
	 * 设置上传token
	 * @param token
	 */
	public void setToken(String token) {
		this.token = token;
	}
}
