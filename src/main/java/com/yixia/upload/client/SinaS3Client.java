package com.yixia.upload.client;

/**
 * The client for uploads the server sends to weibo storage, which speaks the same part protocol.
 */
public class SinaS3Client extends YixiaS3Client {
}
