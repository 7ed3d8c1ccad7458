package com.yixia.upload.model;

import java.io.File;

import com.yixia.upload.client.ProgressListener;
import com.yixia.upload.client.StatusCallback;

/**
 * 上传参数类，保存上传的参数和上传回调等结果
 * 
 * 
 */
public class UploadTask {

	// 上传数据id
	private String fileId;
	// 文件路径
	private String filePath;
	// 上传任务的创建时间（毫秒）
	private long createdTime;
	// 封面图片路径
	private String coverPath;
	// 上传token
	private String uploadToken;
	// 上传服务器的存储key
	private String remoteKey;
	// 上传服务器的上传区域
	private String region;
	/**
	 * Stored as given. getChunkSize substitutes a default for small or unset values.
	 */
	private int chunkSize;
	// 视频宽度
	private int width;
	// 视频高度
	private int height;
	// 视频旋转
	private int rotation;
	// 已上传的分片号
	private int partNumber = -1;
	// 上传类型
	private int type;
	// 上传平台名称
	private String platform;
	// 上传进度回调
	private ProgressListener progressListener;
	// 上传完成回调
	private StatusCallback uploadListener;
	// 视频时长
	private int duration;
	// 首次上传标记，0 表示第一次上传
	private int firstUpload;
	// 存储空间
	private String bucket;

	/**
	 * 构造函数
	 * 
	 * @param fileId
	 * @param filePath
	 * @param createdTime
	 * @param type
	 */
	public UploadTask(String fileId, String filePath, long createdTime, int type) {
		// Defaults: 480x480, rotation 0, region "", partNumber -1 (not yet set), and chunkSize 0 until
		// setChunkSize.
		this.fileId = fileId;
		this.filePath = filePath;
		region = "";
		this.width = 480;
		this.height = 480;
		this.rotation = 0;
		this.type = type;
		this.createdTime = createdTime;
	}

	/**
	 * 获取首次上传标记
	 * 
	 * @return
	 */
	public int getFirstUpload() {
		return firstUpload;
	}

	/**
	 * 设置首次上传标记
	 * 
	 * @param firstUpload
	 */
	public void setFirstUpload(int firstUpload) {
		// Stored as read from the upload_first column, without a check.
		this.firstUpload = firstUpload;
	}

	/**
	 * 设置进度回调
	 * 
	 * @param listener
	 */
	public void setProgressListener(ProgressListener listener) {
		this.progressListener = listener;
	}

	/**
	 * 设置状态回调
	 * 
	 * @param listener
	 */
	public void setUploadListener(StatusCallback listener) {
		this.uploadListener = listener;
	}

	/**
	 * 设置封面图片路径
	 * 
	 * @param coverPath
	 */
	public void setCoverPath(String coverPath) {
		this.coverPath = coverPath;
	}

	/**
	 * 获取创建时间
	 * 
	 * @return
	 */
	public long getCreatedTime() {
		return createdTime;
	}

	/**
	 * 设置视频时长
	 * 
	 * @param duration
	 */
	public void setDuration(int duration) {
		// No range is enforced on duration.
		this.duration = duration;
	}

	/**
	 * 设置上传token
	 * 
	 * @param uploadToken
	 */
	public void setUploadToken(String uploadToken) {
		this.uploadToken = uploadToken;
	}

	/**
	 * 获取视频时长
	 * 
	 * @return
	 */
	public int getDuration() {
		return duration;
	}

	/**
	 * 设置已上传的分片号
	 * 
	 * @param partNumber
	 */
	public void setPartNumber(int partNumber) {
		this.partNumber = partNumber;
	}

	/**
	 * 设置空间
	 * 
	 * @param bucket
	 */
	public void setBucket(String bucket) {
		this.bucket = bucket;
	}

	/**
	 * 获取封面图片路径
	 * 
	 * @return
	 */
	public String getCoverPath() {
		return coverPath;
	}

	/**
	 * 设置分块大小
	 * 
	 * @param chunkSize
	 */
	public void setChunkSize(int chunkSize) {
		this.chunkSize = chunkSize;
	}

	/**
	 * 设置资源在存储空间的key
	 * 
	 * @param remoteKey
	 */
	public void setRemoteKey(String remoteKey) {
		this.remoteKey = remoteKey;
	}

	/**
	 * 获取上传token
	 * 
	 * @return
	 */
	public String getUploadToken() {
		return uploadToken;
	}

	/**
	 * 设置上传平台
	 * 
	 * @param platform
	 */
	public void setPlatform(String platform) {
		this.platform = platform;
	}

	/**
	 * 获取资源在存储空间的key
	 * 
	 * @return
	 */
	public String getRemoteKey() {
		return remoteKey;
	}

	/**
	 * 设置区域
	 * 
	 * @param region
	 */
	public void setRegion(String region) {
		this.region = region;
	}

	/**
	 * 获取已上传的分片号
	 * 
	 * @return
	 */
	public int getPartNumber() {
		return partNumber;
	}

	/**
	 * 获取文件路径
	 * 
	 * @return
	 */
	public String getFilePath() {
		return filePath;
	}

	/**
	 * 获取文件名字
	 * 
	 * @return
	 */
	public String getFileName() {
		// Only the last path segment is returned. The file need not exist.
		File file = new File(filePath);
		return file.getName();
	}

	/**
	 * 获取上传任务标识
	 * 
	 * @return
	 */
	public String getFileId() {
		return fileId;
	}

	/**
	 * 获取上传区域
	 * 
	 * @return
	 */
	public String getRegion() {
		return region;
	}

	/**
	 * 获取视频宽度
	 * 
	 * @return
	 */
	public int getWidth() {
		return width;
	}

	/**
	 * 获取视频高度
	 * 
	 * @return
	 */
	public int getHeight() {
		return height;
	}

	/**
	 * 获取上传类型
	 * 
	 * @return
	 */
	public int getType() {
		return type;
	}

	/**
	 * 获取上传旋转角度
	 * 
	 * @return
	 */
	public int getRotation() {
		return rotation;
	}

	/**
	 * 获取分块大小
	 * 
	 * @return
	 */
	public int getChunkSize() {
		// Any value of 1024 or less, including the unset 0, gives 131072 bytes (128 KiB). For
		// example 1024 gives 131072 and 1025 stays 1025.
		return chunkSize > 1024 ? chunkSize : 131072;
	}

	/**
	 * 是否微博上传
	 * 
	 * @return
	 */
	public boolean isWeibo() {
		// Compares against the enum name without regard to case. A null platform gives false.
		return UploadPlatform.weibo.toString().equalsIgnoreCase(platform);
	}

	/**
	 * 是否七牛上传
	 * 
	 * @return
	 */
	public boolean isQiniu() {
		return UploadPlatform.qiniu.toString().equalsIgnoreCase(platform);
	}

	/**
	 * 获取上传完成回调
	 * 
	 * @return
	 */
	public StatusCallback getUploadListener() {
		return uploadListener;
	}

	/**
	 * 获取上传进度回调
	 * 
	 * @return
	 */
	public ProgressListener getProgressListener() {
		return progressListener;
	}

	/**
	 * 上传目标平台
	 * 
	 * 
	 */
	public static enum UploadPlatform {
		/**
		 * Amazon S3
		 */
		s3,
		/**
		 * 新浪微博
		 */
		weibo,
		/**
		 * 七牛
		 */
		qiniu;
	}
}
