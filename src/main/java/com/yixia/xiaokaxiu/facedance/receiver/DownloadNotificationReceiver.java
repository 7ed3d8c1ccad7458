/*
 * Handles the broadcast sent when a download notification is dismissed. It reads the notification
 * id extra and re-posts it on the EventBus as a string, which DownloadServices acts on.
 */
package com.yixia.xiaokaxiu.facedance.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.yixia.util.RemoteLog;

import org.greenrobot.eventbus.EventBus;

public class DownloadNotificationReceiver extends BroadcastReceiver {
    public static final String DOWNLOAD_NOTIFICATION_REMOVE_ACTION = "com.yixia.xiaokaxiu.receiver.action.downloadnotification.remove";
    public static final String DOWNLOAD_NOTIFICATION_ID = "download_notification_id";

    @Override
    public void onReceive(Context context, Intent intent) {
        if ( intent != null && intent.getAction().equals(DOWNLOAD_NOTIFICATION_REMOVE_ACTION) ) {
            int notificationId = intent.getExtras().getInt(DOWNLOAD_NOTIFICATION_ID);
            RemoteLog.log("xiaokaxiu", "received notification id="+notificationId);
            // The event is the extra's key followed by the id, so id 7 becomes
            // "download_notification_id7". DownloadServices splits on that prefix to get 7 back.
            EventBus.getDefault().post(DOWNLOAD_NOTIFICATION_ID+notificationId);
        }
    }
}
