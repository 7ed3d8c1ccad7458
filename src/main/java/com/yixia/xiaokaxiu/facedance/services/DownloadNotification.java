/*
 * Builds and updates the status bar notification for one download, keyed by an id that is also
 * passed to the dismissal broadcast. show() must run first: it creates the Notification with a
 * custom RemoteViews layout holding the title, icon and progress bar. updateProgress() then edits
 * those views and re-posts. showInfo() swaps in a plain builder-made notification with a text
 * message, and cancel() removes whatever is posted under the id.
 */
package com.yixia.xiaokaxiu.facedance.services;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.widget.RemoteViews;

import com.yixia.xiaokaxiu.facedance.R;
import com.yixia.xiaokaxiu.facedance.fresco.ImageLoader;
import com.yixia.xiaokaxiu.facedance.receiver.DownloadNotificationReceiver;

import org.apache.commons.lang3.StringUtils;

public class DownloadNotification {
    Notification notification;
    String title;
    Context context;
    int notificationId;
    PendingIntent contentIntent;
    NotificationManager notificationManager;
    RemoteViews remoteViews = null;
    /**
     * Used as the notification timestamp, so it records when this object was created, not when
     * show() ran.
     */
    long startTime = System.currentTimeMillis();
    
    public DownloadNotification(Context context, PendingIntent contentIntent, int notificationId) {
        super();
        this.context = context;
        this.notificationId = notificationId;
        this.contentIntent = contentIntent;
        notificationManager = (NotificationManager) this.context.getSystemService(Context.NOTIFICATION_SERVICE);
    }
    
    public void cancel() {
        if ( notificationManager != null ) {
            notificationManager.cancel(notificationId);
        }
    }
    
    /**
     * Needs show() to have run first, since it reads notification. A value of -1 shows a failure
     * text, 100 a completion text, and any other value a percentage. After showInfo() there is no
     * contentView, so this only re-posts.
     */
    @SuppressWarnings("deprecation")
    public void updateProgress(int progress) {
        if ( notification.contentView != null ) {
            remoteViews.setTextViewText(R.id.tvTitle, title);
            if ( progress == -1 ) {
                notification.contentView.setTextViewText(R.id.tvTip, "下载失败！ ");
            }
            else {
                if ( progress == 100 ) {
                    notification.contentView.setTextViewText(R.id.tvTip, "下载完成");
                }
                else {
                    notification.contentView.setTextViewText(R.id.tvTip, progress + "%");
                }
            }
            notification.contentView.setProgressBar(R.id.pbNotification, 100, progress, false);
        }
        // 发出通知
        notificationManager.notify(notificationId, notification);
    }
    
    public void showWithUrl(String url, final String title, int layoutId) {
        show(0, url, title, layoutId);
    }
    
    public void showWithRes(int resId, final String title, int layoutId) {
        show(resId, "", title, layoutId);
    }
    
    @SuppressWarnings("deprecation")
    public void show(int resId, String url, final String title, int layoutId) {
        // 创建通知
        this.title = title;
        // The ticker text announces the download with the given title.
        notification = new Notification(R.drawable.ic_launcher, "正在下载 " + title, startTime);
        
        // 定义intent
        Intent intent = new Intent();
        intent.putExtra(DownloadNotificationReceiver.DOWNLOAD_NOTIFICATION_ID, notificationId);
        intent.setClass(context, DownloadNotificationReceiver.class);
        intent.setAction(DownloadNotificationReceiver.DOWNLOAD_NOTIFICATION_REMOVE_ACTION);
        // Dismissing the notification broadcasts to DownloadNotificationReceiver with this id.
        // Using the id as the request code keeps one PendingIntent per download, and
        // FLAG_CANCEL_CURRENT replaces any older one with the same id.
        notification.deleteIntent = PendingIntent.getBroadcast(context,
                notificationId,
                intent,
                PendingIntent.FLAG_CANCEL_CURRENT);
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        notification.contentIntent = contentIntent;
        // 对应显示界面的xml
        // 创建通知栏显示的自定义View。
        if ( remoteViews == null ) {
            // The custom view is built once per object and is the one updateProgress later edits
            // through notification.contentView.
            remoteViews = new RemoteViews(context.getPackageName(), layoutId);
            remoteViews.setTextViewText(R.id.tvTitle, title);
            remoteViews.setProgressBar(R.id.pbNotification, 100, 0, false);
            notification.contentView = remoteViews;
            if ( !StringUtils.isEmpty(url) ) {
                ImageLoader.loadImage(context,
                        url,
                        ImageLoader.ExecutorType.UiThreadImmediateExecutorServiceIns,
                        new ImageLoader.ImageLoadCallback() {
                            
                            @Override
                            public void onFailure() {
                            }
                            
                            @Override
                            public void onSuccess(Bitmap bitmap) {
                                if ( bitmap != null ) {
                                    // The loaded bitmap is copied to a mutable RGB_565 bitmap
                                    // before it goes into the RemoteViews. Because loading is
                                    // asynchronous, the icon shows when the notification is next
                                    // posted, for example by updateProgress.
                                    Bitmap copyBitmap = bitmap.copy(Bitmap.Config.RGB_565, true);
                                    remoteViews.setImageViewBitmap(R.id.ivNotification, copyBitmap);
                                }
                            }
                        });
            }
            else {
                // A resId of 0 leaves the image view untouched.
                if ( resId != 0 ) {
                    remoteViews.setImageViewResource(R.id.ivNotification, resId);
                }
            }
        }
        // 发出通知
        notificationManager.notify(notificationId, notification);
    }
    
    @SuppressWarnings("deprecation")
    public void showInfo(String progress) {
        // Notification.Builder.build() only exists from API 16, so older versions use
        // getNotification(). On both paths the custom progress layout is dropped, and only the
        // title and message remain.
        if ( Build.VERSION.SDK_INT < 16 ) {
            notification = new Notification.Builder(context)
                    .setContentIntent(contentIntent).setContentInfo(progress).setContentTitle(title)
                    .getNotification();
        }
        else {
            // 使用它的新方法
            notification = new Notification.Builder(context)
                    .setContentIntent(contentIntent).setContentInfo(progress).setContentTitle(title).build();
        }
        notificationManager.notify(notificationId, notification);
    }
}
