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
	private int partNumber;
	private long partSize;
	private String domain;
	private boolean secure;
	private String filePath;
	private long offset;
	private String digest;

	/**
	 * 设置分片号
	 * @param partNumber
	 * @return
	 */
	public UploadOptions withPartNumber(int partNumber) {
		this.partNumber = partNumber;
		return this;
	}

	/**
	 * 设置分片大小
	 * @param partSize
	 * @return
	 */
	public UploadOptions withPartSize(long partSize) {
		this.partSize = partSize;
		return this;
	}

	/**
	 * 获取分片的MD5
	 * @return
	 */
	public String getDigest() {
		return digest;
	}

	/**
	 * 设置分片的MD5
	 * @param digest
	 */
	public void setDigest(String digest) {
		this.digest = digest;
	}

	/**
	 * 设置secure标志
	 * @param secure
	 */
	public void setSecure(boolean secure) {
		this.secure = secure;
	}

	/**
	 * 获取分片大小
	 * @return
	 */
	public long getPartSize() {
		return partSize;
	}

	/**
	 * 设置分片在文件中的偏移量
	 * @param offset
	 * @return
	 */
	public UploadOptions withOffset(long offset) {
		// withOffset and withFilePath go through the plain setters, so both paths store into the
		// same field.
		this.setOffset(offset);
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
	 * 获取分片号
	 * @return
	 */
	public int getPartNumber() {
		return partNumber;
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
	 * 设置分片在文件中的偏移量
	 * @param offset
	 */
	public void setOffset(long offset) {
		this.offset = offset;
	}

	/**
	 * 获取分片在文件中的偏移量
	 * @return
	 */
	public long getOffset() {
		return offset;
	}

	/**
	 * 设置文件路径
	 * @param filePath
	 * @return
	 */
	public UploadOptions withFilePath(String filePath) {
		this.setFilePath(filePath);
		return this;
	}

	/**
	 * 获取文件路径
	 * @return
	 */
	public String getFilePath() {
		return filePath;
	}

	/**
	 * 设置文件路径
	 * @param filePath
	 */
	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}
}
