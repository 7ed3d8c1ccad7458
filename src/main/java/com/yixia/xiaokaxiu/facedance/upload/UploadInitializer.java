/*
 * Configures the upload SDK: it sets debug mode, points file and cache storage at the "upload" and
 * "temp_upload" cache paths, turns logging off, initialises with the app id, then sets the OS,
 * access token, app key and the package name as SDK source.
 */
package com.yixia.xiaokaxiu.facedance.upload;

import android.content.Context;

import com.yixia.upload.UploadConfig;
import com.yixia.upload.client.YixiaS3Client;
import com.yixia.xiaokaxiu.facedance.utils.FileUtils;

public class UploadInitializer {

    public static void configure(Context context) {
        UploadConfig.setDebugMode(1);
        UploadConfig.setFileDir(FileUtils.getCachePath(context, "upload"));
        UploadConfig.setCacheDir(FileUtils.getCachePath(context, "temp_upload"));
        UploadConfig.setLogEnabled(false);
        UploadConfig.init(context, "YOUR_APP_ID");
        YixiaS3Client.setOs("android");
        UploadConfig.setBackupAccessToken("YOUR_ACCESS_TOKEN");
        UploadConfig.setAppKey("guanfang");
        UploadConfig.setSdkSource(context.getPackageName());
    }
}
