package com.yixia.upload.client;

/**
 * The client for uploads the server sends to qiniu: the transfer itself goes through the qiniu
 * SDK in UploadRunnable, this client carries the status listener.
 */
public class QiniuUploadClient extends YixiaS3Client {
}
