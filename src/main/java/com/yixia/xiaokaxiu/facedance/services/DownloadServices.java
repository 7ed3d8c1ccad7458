/*
 * Started service that accepts download requests as a serialized DownloadApkModel extra and runs
 * each one on its own thread through a DownloadFileThread. mDownloadApkModelList and
 * mDownloadFileThreadList are kept parallel: the same index holds a model and its thread, so
 * entries are added and removed together. Threads report an install or failure by posting their
 * model on the EventBus. Dismissed notifications arrive as a prefixed string event. Both events
 * lead to checkRemoveThread, which interrupts the thread and drops its entries.
 */
package com.yixia.xiaokaxiu.facedance.services;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.yixia.util.ConvertUtil;
import com.yixia.upload.util.Logger;
import com.yixia.xiaokaxiu.facedance.model.DownloadApkModel;
import com.yixia.xiaokaxiu.facedance.receiver.DownloadNotificationReceiver;
import com.yixia.xiaokaxiu.facedance.utils.ExternalFileUtils;
import com.yixia.xiaokaxiu.facedance.utils.ToastUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class DownloadServices  extends Service {
    DownloadFileThread downFileThread;
    public List<DownloadApkModel> mDownloadApkModelList = new ArrayList<DownloadApkModel>();
    public List<DownloadFileThread> mDownloadFileThreadList = new ArrayList<DownloadFileThread>();
    public final static String TAG = "DownloadServices";
    
    @Override
    public IBinder onBind(Intent arg0) {
        Logger.debug(TAG, "onBind");
        return null;
    }
    
    @Override
    public void onCreate() {
        // Registering here and unregistering in onDestroy set the window in which the two
        // @Subscribe handlers receive events.
        EventBus.getDefault().register(this);
        Logger.debug(TAG, "onCreate");
        super.onCreate();
    }
    
    @Override
    public void onDestroy() {
        Logger.debug(TAG, "onDestroy");
        stopDownloadThreadQueue();
        stopSelf();
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }
    
    @Override
    @Deprecated
    public void onStart(Intent intent, int startId) {
        Logger.debug(TAG, "onStart");
        super.onStart(intent, startId);
    }
    
    /**
     * 停止下载线程队列
     */
    private void stopDownloadThreadQueue() {
        // Only the model list is cleared. Each thread is interrupted, which stops its read loop
        // unless its model forbids cancelling.
        if ( mDownloadApkModelList != null ) {
            mDownloadApkModelList.clear();
        }
        if ( mDownloadFileThreadList != null ) {
            for ( int i = 0; i < mDownloadFileThreadList.size(); i++ ) {
                if ( mDownloadFileThreadList.get(i) != null ) {
                    mDownloadFileThreadList.get(i).interrupt();
                }
            }
        }
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Logger.debug(TAG, "onStartCommand");
        if ( intent == null ) {
            return super.onStartCommand(intent, flags, startId);
        }
        DownloadApkModel apkModel = (DownloadApkModel) intent.getSerializableExtra("DOWNLOAD_APK_MODEL");
        if ( apkModel == null || StringUtils.isEmpty(apkModel.getDownloadApkUrl()) ) {
            return super.onStartCommand(intent, flags, startId);
        }
        else if ( mDownloadApkModelList != null && mDownloadApkModelList.contains(apkModel) ) {
            ToastUtils.showToast(this, apkModel.getDownloadApkName() + "已在下载队列中,下载完成会提示您安装");
            return super.onStartCommand(intent, flags, startId);
        }
        else if ( !ExternalFileUtils.isExternalMounted() ) {
            ToastUtils.showToast(this, "请插入sd卡");
            return super.onStartCommand(intent, flags, startId);
        }
        Logger.info(TAG, apkModel.getDownloadApkUrl());
        if ( mDownloadFileThreadList == null ) {
            mDownloadFileThreadList = new ArrayList<DownloadFileThread>();
        }
        // Constructing the runnable here, on the main thread, binds its Handler to the main
        // looper.
        downFileThread = new DownloadFileThread(apkModel, this);
        new Thread(downFileThread).start();
        // Both lists are appended in the same step so their indices stay aligned.
        mDownloadApkModelList.add(apkModel);
        mDownloadFileThreadList.add(downFileThread);
        Logger.debug(TAG, "mDownloadServiceList.size =" + mDownloadFileThreadList.size());
        return super.onStartCommand(intent, flags, startId);
    }
    
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(DownloadApkModel model) {
        checkRemoveThread(model);
    }
    
    /**
     * Finds the model's index in the model list and uses the same index in the thread list. The
     * thread is interrupted before both entries are removed, so a finished or dismissed download
     * leaves the queue and can be requested again.
     */
    private void checkRemoveThread(DownloadApkModel model) {
        if ( model == null || mDownloadFileThreadList == null || !mDownloadApkModelList.contains(model) ) {
            return;
        }
        else {
            int index = mDownloadApkModelList.indexOf(model);
            if ( mDownloadFileThreadList != null && mDownloadFileThreadList.size() > index && index >= 0 ) {
                try {
                    mDownloadFileThreadList.get(index).interrupt();
                    mDownloadApkModelList.remove(index);
                    mDownloadFileThreadList.remove(index);
                }
                catch ( Exception e ) {
                    Logger.info(TAG, "interuptThread exception=" + e.toString());
                }
            }
        }
    }
    
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(String event) {
        if ( event != null && event.startsWith(DownloadNotificationReceiver.DOWNLOAD_NOTIFICATION_ID) ) {
            // Splitting on the prefix leaves an empty first element and the id second;
            // "download_notification_id7" gives "" and "7".
            String[] strings = event.split(DownloadNotificationReceiver.DOWNLOAD_NOTIFICATION_ID);
            if ( strings != null && strings.length > 1 ) {
                int notificationKey = ConvertUtil.toInt(strings[1]);
                // This temporary model has only the notification key set, so it finds a queued
                // download only if DownloadApkModel.equals matches on that key.
                DownloadApkModel model = new DownloadApkModel();
                model.setDownloadnotificationkey(notificationKey);
                checkRemoveThread(model);
            }
        }
    }
}
