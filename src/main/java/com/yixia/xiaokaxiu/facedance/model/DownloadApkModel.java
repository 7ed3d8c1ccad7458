/*
 * Carries one APK download's name, icon, URL and notification options, with identity given by a
 * notification key. Setting the URL also derives that key from the hash of the converted URL
 * string. Because equals and hashCode use only that key, sets, maps and lookups treat two models
 * with the same key as the same download.
 */
package com.yixia.xiaokaxiu.facedance.model;

import com.yixia.model.BaseModel;
import com.yixia.util.ConvertUtil;

/**
 * 下载apk的bean实体
 */
public class DownloadApkModel extends BaseModel {

    private static final long serialVersionUID = -3859562752646903129L;

    // 下载的apk名字
    private String downloadApkName;
    // 下载apk的图标
    private String downloadApkIconUrl;
    // 下载apk的图标资源
    private int downloadApkIConRes;
    // 下载apk的地址
    private String downloadApkUrl;
    // 根据url的hash做的一个键值
    private int downloadnotificationkey;
    // 是否在下载时候不可以取消下载
    private int isCanNotCancelDownload;
    // 是否显示到通知栏
    private int isInvisibleNotification;

    @Override
    public boolean equals(Object o) {
        // Only the notification key is compared; name, URL and flags are ignored, so two different
        // URLs whose converted strings share a hash compare equal.
        return (o != null && o instanceof DownloadApkModel &&
                (this.getDownloadnotificationkey() == ((DownloadApkModel) o).getDownloadnotificationkey()));
    }

    /**
     * Agrees with equals: the notification key.
     */
    @Override
    public int hashCode() {
        return getDownloadnotificationkey();
    }

    public int getDownloadApkIConRes() {
        return downloadApkIConRes;
    }

    public String getDownloadApkIconUrl() {
        return downloadApkIconUrl;
    }

    public String getDownloadApkName() {
        return downloadApkName;
    }

    public String getDownloadApkUrl() {
        return downloadApkUrl;
    }

    public int getDownloadnotificationkey() {

        return downloadnotificationkey;
    }

    public int getIsCanNotCancelDownload() {
        return isCanNotCancelDownload;
    }

    public int getIsInvisibleNotification() {
        return isInvisibleNotification;
    }

    public void setDownloadApkIConRes(int downloadApkIConRes) {
        this.downloadApkIConRes = downloadApkIConRes;
    }

    public void setDownloadApkIconUrl(String downloadApkIconUrl) {
        this.downloadApkIconUrl = downloadApkIconUrl;
    }

    public void setDownloadApkName(String downloadApkName) {
        this.downloadApkName = downloadApkName;
    }

    public void setDownloadApkUrl(String downloadApkUrl) {
        this.downloadApkUrl = downloadApkUrl;

        // A later setDownloadnotificationkey call overrides this derived key, and a later
        // setDownloadApkUrl replaces a key that was set by hand, so the order of calls decides
        // which key holds.
        this.downloadnotificationkey = ConvertUtil.convert(downloadApkUrl).hashCode();
    }

    public void setDownloadnotificationkey(int downloadnotificationkey) {
        this.downloadnotificationkey = downloadnotificationkey;

    }

    public void setIsCanNotCancelDownload(int isCanNotCancelDownload) {
        this.isCanNotCancelDownload = isCanNotCancelDownload;
    }

    public void setIsInvisibleNotification(int isInvisibleNotification) {
        this.isInvisibleNotification = isInvisibleNotification;
    }

    public interface DownloadApkInterface {
        public static final String DOWNLOAD_APK_MODEL = "DOWNLOAD_APK_MODEL";
    }
}
