/*
 * Downloads an apk over HTTP in a background Runnable, resumes from a partial file, then launches
 * the system installer. run() reports to a Handler with status codes: -3 opens the notification, 0
 * to 100 report progress, -2 means success and -1 means failure. The Handler drives a
 * DownloadNotification from those codes. When the work ends in install or failure, the model is
 * posted on the EventBus so DownloadServices can drop it from its queue. interrupt() is called
 * from the main thread to stop the read loop, unless the model forbids cancelling.
 */
package com.yixia.xiaokaxiu.facedance.services;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;

import com.yixia.util.ConvertUtil;
import com.yixia.util.CryptoUtil;
import com.yixia.upload.util.Logger;
import com.yixia.xiaokaxiu.facedance.R;
import com.yixia.xiaokaxiu.facedance.model.DownloadApkModel;
import com.yixia.xiaokaxiu.facedance.utils.ExternalFileUtils;
import com.yixia.xiaokaxiu.facedance.utils.ToastUtils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.commons.lang3.StringUtils;
import org.greenrobot.eventbus.EventBus;

public class DownloadFileThread implements Runnable {
    private String downloadUrl;
    
    private String apkPath;
    
    private String baseName;
    
    private String apkName;
    
    private boolean finished;
    
    private Context context;
    
    DownloadNotification notification;
    
    private Intent notifyIntent = null;
    
    private PendingIntent pendingIntent = null;
    
    private int notificationKey;
    
    private DownloadApkModel downloadModel;
    
    private boolean cannotCancel;
    
    public DownloadFileThread(DownloadApkModel downloadModel, Context c) {
        this.downloadModel = downloadModel;
        if ( this.downloadModel == null ) {
            this.downloadModel = new DownloadApkModel();
        }
        this.downloadUrl = ConvertUtil.toStr(this.downloadModel.getDownloadApkUrl());
        Logger.debug("DownFileThread", downloadUrl);
        finished = false;
        this.context = c;
        // The file name is the first 10 characters of a keyed digest of the URL, so a given URL
        // always maps to the same file. That lets run() reuse an earlier download and lets
        // downloadFile resume its partial copy.
        baseName = CryptoUtil.digest(downloadUrl, "%2#&(0EoF&O^D").subSequence(0, 10).toString();
        apkName = baseName + ".apk";
        apkPath = ExternalFileUtils.getFullPath("xiaokaxiu/" + apkName);
        // Any nonzero flag makes the read loop ignore interrupt().
        cannotCancel = this.downloadModel.getIsCanNotCancelDownload() != 0;
    }
    
    /**
     * Returns the finished apk only when it exists on disk, else null. The partial download is
     * stored under the name plus "copy", so it never counts as finished.
     */
    public File getApkFile() {
        File apkFile = null;
        if ( apkPath != null ) {
            File file = new File(apkPath);
            if ( file.exists() ) {
                apkFile = file;
            }
        }
        return apkFile;
    }
    
    protected void installApk(File apkFile, Context c) {
        Intent installIntent = new Intent();
        // The flag is needed because the context passed in is the service, not an activity.
        installIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        installIntent.setAction(Intent.ACTION_VIEW);
        installIntent.setDataAndType(Uri.fromFile(apkFile), "application/vnd.android.package-archive");
        c.startActivity(installIntent);
        Logger.info("DownFileThread", "install apk" + getApkFile().getAbsolutePath());
    }
    
    @Override
    public void run() {
        // An apk already on disk from an earlier run is installed without downloading. Posting the
        // model lets the service remove this thread from its lists.
        if ( getApkFile() != null ) {
            installApk(getApkFile(), context);
            EventBus.getDefault().post(downloadModel);
            return;
        }
        
        // -3: download started
        handler.sendEmptyMessage(-3);
        // downloadFile returns "1" only when the full length was read and the apk file then
        // exists. Every other outcome, including an interrupt, yields null.
        String result = downloadFile(downloadUrl, apkName, 0);
        if ( result != null && result.equals("1") ) {
            finished = true;
            // -2: download succeeded
            handler.sendEmptyMessage(-2);
        }
        else {
            // -1: download failed
            handler.sendEmptyMessage(-1);
            // On success the model is posted by the -2 branch of the handler instead, after
            // installation is launched.
            EventBus.getDefault().post(downloadModel);
        }
    }
    
    /**
     * The Handler is created without a Looper argument, so it binds to the thread that constructs
     * this object. DownloadServices builds it in onStartCommand, so these branches run on the main
     * thread, where notifications and toasts can be shown.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch ( msg.what ) {
                case -3:
                    // Builds and shows the notification. The icon comes from a URL when one is
                    // set, otherwise from a resource id, and an empty display name falls back to
                    // the apk file name.
                    if ( downloadModel != null ) {
                        notifyIntent = new Intent();
                        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notifyIntent, 0);
                        notifyIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        notificationKey = downloadModel.getDownloadnotificationkey();
                        notification = new DownloadNotification(context, contentIntent, notificationKey);
                        String title = "";
                        if ( !StringUtils.isEmpty(downloadModel.getDownloadApkName()) ) {
                            title = downloadModel.getDownloadApkName();
                        }
                        else {
                            title = apkName;
                        }
                        if ( !StringUtils.isEmpty(downloadModel.getDownloadApkIconUrl()) ) {
                            notification.showWithUrl(downloadModel.getDownloadApkIconUrl(), title, R.layout.notification);
                        }
                        else {
                            notification.showWithRes(downloadModel.getDownloadApkIConRes(), title, R.layout.notification);
                        }
                        ToastUtils.showToast(context, "正在下载" + downloadModel.getDownloadApkName()
                                + ",下载完成会提示您安装");
                    }
                    break;
                case -2:
                    // The notification first switches to a completion message and is then
                    // cancelled right after the installer is launched.
                    Uri packageURI = Uri.fromFile(getApkFile());
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setDataAndType(packageURI, "application/vnd.android.package-archive");
                    PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, 0);
                    if ( notification != null ) {
                        notification.showInfo("下载完成！");
                    }
                    installApk(getApkFile(), context);
                    EventBus.getDefault().post(downloadModel);
                    if ( notification != null ) {
                        notification.cancel();
                    }
                    break;
                case -1:
                    // Failure text is skipped after interrupt() or when the model asks for an
                    // invisible notification.
                    if ( !interrupted ) {
                        if ( downloadModel == null || downloadModel.getIsInvisibleNotification() == 0 ) {
                            if ( notification != null ) {
                                notification.showInfo("文件下载失败！");
                            }
                        }
                    }
                    break;
                // Here msg.what is a percentage from publishProgress, shown under the same
                // conditions as the failure text.
                default:
                    if ( !interrupted ) {
                        if ( downloadModel == null || downloadModel.getIsInvisibleNotification() == 0 ) {
                            if ( notification != null ) {
                                notification.updateProgress(msg.what);
                            }
                        }
                    }
                    break;
            }
            
        };
    };
    
    /**
     * Negative values are clamped to 0 so a progress message can never be mistaken for the -3, -2
     * or -1 status codes.
     */
    private void publishProgress(int progress) {
        Message msg = Message.obtain();
        if ( progress < 0 ) {
            progress = 0;
        }
        msg.what = progress;
        handler.sendMessage(msg);
    }
    
    /**
     * Set by interrupt() on the main thread and read both by the download loop and by the handler.
     */
    boolean interrupted = false;
    
    public void interrupt() {
        interrupted = true;
        if ( notification != null ) {
            notification.cancel();
        }
        Logger.info("xiaokaxiu", "interupted=" + interrupted);
    }
    
    /**
     * Downloads into newfileName plus "copy", continuing from whatever an earlier attempt left
     * there, then imports the result under newfileName. downBeginProgress offsets every
     * percentage; run() passes 0.
     */
    private String downloadFile(final String urlPath, final String newfileName, final int downBeginProgress) {
        String result = null;
        try {
            long downLenth; // downloaded
            long fileLenth; // total
            File downloadingFile;
            try {
                ExternalFileUtils.getOrCreateDir("xiaokaxiu/");
                downloadingFile = ExternalFileUtils.createExternalFile("xiaokaxiu/" + newfileName + "copy");
                // The length of the partial file is the resume point; a new empty file gives 0.
                downLenth = downloadingFile.length();
            }
            catch ( Exception e ) {
                e.printStackTrace();
                return null;
            }
            
            URL myURL = new URL(urlPath);
            HttpURLConnection conn = (HttpURLConnection) myURL.openConnection();
            conn.setRequestMethod("GET");
            // Asks the server to continue from the bytes already on disk; with an empty partial
            // file this sends "bytes=0-".
            conn.setRequestProperty("range", "bytes=" + downLenth + "-");
            conn.connect();
            int code = conn.getResponseCode();
            if ( code == 206 || code == 200 ) { // 206：请求部分资源成功码；200: the whole file from a server without ranges
                // A 200 means the server ignored the range and is sending the whole file. Counting
                // restarts at 0, and the stream below truncates the file instead of appending.
                if ( code == 200 ) {
                    downLenth = 0;
                }
                // The total is what is on disk plus what remains. For example, 300 bytes kept and
                // a content length of 700 give 1000, so the first progress published is 30.
                fileLenth = downLenth + conn.getContentLength();
                InputStream is = conn.getInputStream();
                OutputStream output = new BufferedOutputStream(new FileOutputStream(downloadingFile, code == 206));
                byte buffer[] = new byte[1024];
                long readLenth = downLenth;
                int length = 0;
                int preProgress = (int) (downBeginProgress + 100 * downLenth / fileLenth);
                publishProgress(preProgress);
                // The loop stops at end of stream, or on interrupt unless cancelling is
                // disallowed. A message is sent only when the whole percent rises, not for every
                // 1024-byte buffer.
                while ( (!interrupted || cannotCancel) && ( ( length = is.read(buffer) ) != -1 ) ) {
                    output.write(buffer, 0, length);
                    readLenth = readLenth + length;
                    int currentProgress = (int) (downBeginProgress + 100 * readLenth / fileLenth);
                    if ( currentProgress > preProgress ) {
                        preProgress = currentProgress;
                        publishProgress(preProgress);
                    }
                }
                output.close();
                is.close();
                conn.disconnect();
                // A short read, such as after an interrupt, leaves the partial file on disk for a
                // later resume.
                if ( readLenth != fileLenth ) {
                    result = null;
                }
                else {
                    ExternalFileUtils.importFile(downloadingFile, newfileName);
                    preProgress = (int) (downBeginProgress + 100 * readLenth / fileLenth);
                    publishProgress(preProgress);
                    // A failed import (e.g. a full disk) leaves no apk: the download failed.
                    result = getApkFile() != null ? "1" : null;
                }
            }
        }
        catch ( Exception e ) {
            // Exceptions leave result null, which run() reports as a failure. A response code
            // other than 200 or 206 also ends with null.
            e.printStackTrace();
        }
        catch ( Throwable t ) {
        }
        return result;
        
    };
}
