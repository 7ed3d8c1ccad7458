package com.yixia.upload.client;

/**
 * The upload client the uploader runs: S3UploadClient under the name its callers use.
 */
public class YixiaS3Client extends S3UploadClient {
}
