/*
 * An Android bound service that queues video uploads, tracks each one as a row in the
 * UploaderProvider content provider keyed by the local file path, and reports events through
 * broadcasts on BROADCAST_UPLOAD_ACTION. Clients bind through LocalBinder and call start, which
 * inserts or refreshes the row and, when Wi-Fi is connected or debug mode is on, submits an
 * UploadRunnable to a single-threaded TaskPool. The runnable's StatusCallback and ProgressListener
 * write status back to the row and broadcast it. remove cancels the task and asks the server to
 * drop the upload before deleting the row, and stop shuts the pool down and marks in-flight rows
 * as error or pause. start and stop synchronize on the service instance around the shared
 * mThreadPool and provider rows.
 */
package com.yixia.upload.service;

import android.app.Service;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import com.yixia.upload.UploadLogger;
import com.yixia.upload.UploadConfig;
import com.yixia.upload.model.ScidUploadResult;
import com.yixia.upload.model.UploadTask;
import com.yixia.upload.client.ProgressListener;
import com.yixia.upload.client.StatusCallback;
import com.yixia.upload.internal.UploadRunnable;
import com.yixia.upload.provider.UploaderProvider;
import com.yixia.upload.util.Logger;
import com.yixia.upload.util.StringUtils;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class UploaderService extends Service {

    protected static final String TAG = "UploaderService";
    /**
     * Returned from every onBind call, so bound clients in the same process get this service
     * instance directly through LocalBinder.getService.
     */
    private final IBinder mBinder = new LocalBinder();
    /**
     * Action for every broadcast this service sends; receivers read the extras "type", "path" and
     * "ext", plus "status" and others depending on the event.
     */
    public static final String BROADCAST_UPLOAD_ACTION = "com.yixia.vcamera.upload.broadcast";
    private volatile boolean mStartAllProcess;
    private long mTimeoutStart;

    /**
     * Set true in onCreate and false at the start of onDestroy; the background removal loop checks
     * it so it stops once the service is being destroyed.
     */
    private volatile boolean mCreated;

    /**
     * Guards processNeedRemoveVideo so only one removal thread runs at a time; the thread resets
     * it in a finally block.
     */
    private volatile boolean mStartRemoveVideo;

    /**
     * Assigned in onCreate; most methods test it for null before querying or updating the upload
     * table.
     */
    private ContentResolver mResolver;

    /**
     * Created lazily by uploadS3 and set to null by stop after shutdown, so the next upload after
     * a stop gets a fresh pool; callbacks read the field at call time rather than capturing a
     * pool.
     */
    private TaskPool mThreadPool;
    // 上传的日志助手
    private UploadLogger mLogHelper;

    /**
     * Created in onCreate; holds the service only weakly.
     */
    private UploaderHandler mUploaderHandler;

    /**
     * Both flags are read by UploaderHandler when it handles HANDLE_STOP_ERROR.
     */
    private volatile boolean mNeedStartAll;
    private volatile boolean mNeedStopError;

    /**
     * Message code UploaderHandler reacts to; other codes are passed straight to the base Handler.
     */
    private static final int HANDLE_STOP_ERROR = 1;

    /**
     * Negative codes arrive as the type in ProgressListener.onProgress; ERR_INTERUPT turns the row
     * into a pause and every other code turns it into an error, while errorAll broadcasts
     * ERR_TIME_OUT.
     */
    public static final int ERR_TIME_OUT = -201;
    public static final int ERR_IO_EXCEP = -202;
    public static final int ERR_INTERUPT = -203;
    public static final int ERR_NET_EXCEP = -204;
    public static final int ERR_UPLOAD_ACCESS_TOKEN_EXPIRES = -205;
    // 开始上传
    public static final int INF_STARTING = 100;
    // 上传进度
    public static final int INF_PROGRESS = 101;
    // 速率信息
    public static final int INF_UPLOAD = 102;
    // 上传完成
    public static final int INF_COMPLETE = 103;
    // 部分上传完成
    public static final int INF_COMPLETE_PART = 104;
    // 完成并且转发微博
    public static final int INF_COMPLETE_SEND_WEIBO = 105;
    // 状态为删除
    public static final int INF_REMOVE = 106;
    // s3的重试
    public static final int INF_REUPLOAD = 107;

    // 上传方式,WIFI
    public static final int UPLOAD_TYPE_WIFI = 0;
    // 上传方式,总是
    public static final int UPLOAD_TYPE_ALWAYS = 1;

    /**
     * Holds the service through a WeakReference so queued messages do not keep a destroyed service
     * alive; messages that arrive after it has been collected are dropped, including the base
     * handleMessage call.
     */
    private static class UploaderHandler extends Handler {

        private WeakReference<UploaderService> mService;

        private UploaderHandler(UploaderService uploaderService) {
            mService = new WeakReference<UploaderService>(uploaderService);
        }
        @Override
        public void handleMessage(Message msg) {
            UploaderService service = mService.get();
            if (service!=null) {
                // On HANDLE_STOP_ERROR the start-all flag is cleared first, and errorAll runs only
                // when mNeedStopError is set.
                if (msg.what == HANDLE_STOP_ERROR) {
                    service.mNeedStartAll = false;
                    if (service.mNeedStopError) {
                        service.errorAll();
                    }
                }
                super.handleMessage(msg);
            }
        }
    }

    /**
     * Reports true as soon as any network from getAllNetworkInfo is connected. For example, Wi-Fi
     * down with mobile data up still gives true; a missing manager, a null array or any exception
     * gives false.
     */
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        boolean result = false;

        if (cm == null)
            result = false;
        else {
            try {
                NetworkInfo[] networkInfos = cm.getAllNetworkInfo();
                if (networkInfos == null) {
                    return false;
                }

                for (int index = 0; index < networkInfos.length; ++index) {
                    if (networkInfos[index].isConnected()) {
                        result = true;
                        break;
                    }
                }

            } catch (Exception e) {
                // Any failure while querying the manager is treated as no network.
                result = false;
            }
        }
        return result;
    }

    /** @return true表示WIFI已连接，false表示WIFI需要连接 */
    private boolean isWifiAvailable() {
        // Only the Wi-Fi entry is consulted, so a connected mobile network alone yields false;
        // uploadS3 uses this as its gate.
        ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        return networkInfo.isConnected();
    }

    /**
     * For the current suid's rows whose target status is 3, asks the server to remove each upload
     * and deletes the local row when that succeeds; rows whose call fails stay for a later pass.
     */
    private void processNeedRemoveVideo() {
        if (mStartRemoveVideo == false) {
            mStartRemoveVideo = true;
            // Runs on its own thread because it makes one removeUploader call per row.
            new Thread(new Runnable() {

                @Override
                public void run() {

                    try {
                        if (mResolver != null) {
                            // 如果存在记录，从数据库中删除
                            Cursor cursor = mResolver
                                    .query(UploaderProvider.CONTENT_URI,
                                            new String[] {"_id",
                                                    "upload_scid",
                                                    "created_time",
                                                    "upload_number",
                                                    "_data"},
                                            "col_upload_suid = ? AND col_upload_target_status = 3",
                                            new String[] {UploadConfig.getSuid()}, null);

                            if (cursor != null) {
                                while (cursor.moveToNext()) {
                                    // Stops early once onDestroy has cleared mCreated; the cursor
                                    // is still closed after the loop.
                                    if (!mCreated) {
                                        break;
                                    }
                                    long id = cursor.getLong(0);
                                    String scid = cursor.getString(1);

                                    // Seconds since the row's created_time; a row created 90,000
                                    // ms ago gives 90.
                                    int costSeconds = (int) ((System.currentTimeMillis() - cursor
                                            .getLong(2)) / 1000L);
                                    // upload_number multiplied by 131072 (128 × 1024); for example
                                    // 3 gives 393216.
                                    long uploadSizeEach = 128 * 1024 * cursor.getInt(3);

                                    // 当前文件的路径
                                    String dataPath = cursor.getString(4);

                                    // File.length returns 0 when the file no longer exists, so a
                                    // deleted video reports a total size of 0.
                                    long totalSize = new File(dataPath).length();
                                    ScidUploadResult result = UploadRunnable.removeUploader(1000L,
                                            getApplicationContext(), scid, costSeconds,
                                            uploadSizeEach, totalSize);
                                    // The row is deleted only for a non-null result whose
                                    // isSuccess is true.
                                    if (result != null) {
                                        if (result.isSuccess() == true) {
                                            if (mResolver != null) {
                                                mResolver.delete(ContentUris.withAppendedId(
                                                        UploaderProvider.CONTENT_URI, id), null,
                                                        null);
                                            }
                                        }
                                    }
                                }
                                cursor.close();
                            }
                        }
                    } finally {
                        // Cleared in finally so a failed query or server call does not block later
                        // runs.
                        mStartRemoveVideo = false;
                    }

                }
            }).start();

        }
    }

    /**
     * Runs uploads on one executor thread, so they execute one at a time in submission order, and
     * maps each local path to its Future so a single upload can be cancelled; every method
     * synchronizes on the pool.
     */
    private static class TaskPool {

        /**
         * Keyed by local file path; submitting the same path again replaces the stored Future in
         * the map without cancelling the earlier one.
         */
        private HashMap<String, Future<Runnable>> tasks;
        /**
         * Makes shutdown run only once; after shutdownNow the executor rejects further
         * submissions, which is why stop discards the pool.
         */
        private boolean stopped = false;

        private ExecutorService executor;

        public TaskPool() {
            this.tasks = new HashMap<String, Future<Runnable>>(6);
            this.executor = Executors.newSingleThreadExecutor();
        }

        public void shutdown() {
            synchronized (this) {
                if (!this.stopped) {
                    this.tasks.clear();
                    // shutdownNow interrupts the running upload and drops the queued ones.
                    this.executor.shutdownNow();

                    this.stopped = true;
                }
            }
        }

        public void submit(Runnable runnable, String key) {
            synchronized (this) {
                // Passing the runnable as the result makes the Future yield the runnable itself,
                // matching Future<Runnable>.
                tasks.put(key, executor.submit(runnable, runnable));
            }
        }

        /**
         * 处理某个视频上传完成，将该视频从当前的任务列表中删除
         */
        public synchronized void complete(String url) {
            // Called from INF_COMPLETE; removing the entry lowers the "size" extra reported in
            // later broadcasts.
            Logger.log("MM", "complete-----.url=" + url);
            if (tasks.containsKey(url)) {
                Logger.log("MM", "containsKey=");
                tasks.remove(url);
            }
            // Only logs the keys still pending; the map is not changed here.
            Set<Map.Entry<String, Future<Runnable>>> entry = tasks.entrySet();
            for (Iterator<Map.Entry<String, Future<Runnable>>> iterator = entry.iterator(); iterator.hasNext();) {
                Logger.log("MM", "key=" + iterator.next().getKey());
            }
        }

        /**
         * cancel(true) interrupts the upload if it is running and removes the entry; an unknown
         * path returns false and changes nothing.
         */
        public synchronized boolean cancel(String key) {
            boolean found = false;

            if (tasks.containsKey(key)) {
                tasks.get(key).cancel(true);
                tasks.remove(key);

                found = true;
            }

            return found;
        }

    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    public class LocalBinder extends Binder {
        public UploaderService getService() {
            return UploaderService.this;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The resolver must be set before stop(true) below, which updates rows through it.
        mResolver = getContentResolver();
        mLogHelper = new UploadLogger("log_upload.log");
        IntentFilter broadcastFilter = new IntentFilter();
        broadcastFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        broadcastFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);

        mCreated = true;

        // Passes the service itself, which the handler keeps only as a weak reference.
        mUploaderHandler = new UploaderHandler(UploaderService.this);

        // 设置原先exit状态的需要先变成error状态的
        stop(true);
    }

    @Override
    public void onDestroy() {
        // Cleared before stop so a running removal thread leaves its loop; stop(true) then turns
        // in-flight rows into errors.
        mCreated = false;
        // 设置原先exit状态的需要先变成error状态的
        stop(true);

        super.onDestroy();
    }

    /**
     * Returns false for an empty path or an unknown file. A row still in STATUS_INIT is deleted
     * outright and returns true with no server call. Otherwise the row is marked for removal and
     * the result reflects only that update, not the later server call, which deletes the row and
     * broadcasts INF_REMOVE only when it succeeds.
     */
    public boolean remove(String localPath) {
        Logger.log(TAG,"remove:" + localPath);
        boolean result = false;
        if (StringUtils.isNotEmpty(localPath)) {
            // 如果存在记录，从数据库中删除
            Cursor cursor = mResolver.query(UploaderProvider.CONTENT_URI,
                            new String[] {"_id",
                                    "upload_scid",
                                    "created_time",
                                    "upload_number",
                                    "status"},
                            "_data=?", new String[] {localPath}, null);
            // All values are read before closing because the row may be deleted below.
            if (cursor.moveToFirst()) {
                long id = cursor.getLong(0);
                String scid = cursor.getString(1);
                int costSeconds = (int) ((System.currentTimeMillis() - cursor.getLong(2)) / 1000L);
                long uploadSizeEach = 128 * 1024 * cursor.getInt(3);
                int uploadStatus = cursor.getInt(4);
                long totalSize = new File(localPath).length();
                cursor.close();

                // Cancels the queued or running upload before the row changes, so its callbacks
                // are less likely to overwrite the new state.
                if (mThreadPool != null) {
                    mThreadPool.cancel(localPath);
                }

                if (uploadStatus == UploaderProvider.STATUS_INIT) {
                    // 直接删除
                    mResolver.delete(ContentUris.withAppendedId(UploaderProvider.CONTENT_URI, id),
                            null,
                            null);
                    cursor.close();
                    return true;
                }
                // Marking the target status keeps a record of the removal when there is no network
                // or the server call fails.
                ContentValues values = new ContentValues();
                values.put("col_upload_target_status", UploaderProvider.UPLOAD_TARGET_STATUS_REMOVE);
                values.put("upload_really", 0);
                if (mResolver != null) {
                    int effected = mResolver.update(ContentUris.withAppendedId(UploaderProvider.CONTENT_URI,
                            id),
                            values, null, null);
                    result = effected > 0;
                }
                // The server is contacted only when some network is connected; otherwise the row
                // stays marked for removal.
                if (isNetworkAvailable(getApplicationContext())) {
                    // 通知服务器已经删除
                    ScidUploadResult resultOfRemove = UploadRunnable.removeUploader(1000L,
                            getApplicationContext(), scid, costSeconds, uploadSizeEach, totalSize);
                    boolean delete = resultOfRemove != null && resultOfRemove.isSuccess();
                    if (delete) {
                        // 服务器删除成功，删除本地记录
                        if (mResolver != null) {
                            mResolver.delete(ContentUris.withAppendedId(
                                    UploaderProvider.CONTENT_URI, id), null, null);
                        }

                        // Sent only after the server confirms, with the path so receivers can
                        // match the item.
                        Intent remove = new Intent(BROADCAST_UPLOAD_ACTION);
                        remove.putExtra("type", UploaderService.INF_REMOVE);
                        remove.putExtra("path", localPath);
                        sendBroadcast(remove);
                    }
                }
            }
            // Covers the case where no row matched and the cursor was never closed above.
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return result;
    }

    /**
     * Returns false when key, localPath or relativeThumb is empty, otherwise true, even when
     * nothing is submitted. A known path is refreshed and resumed from its stored progress; an
     * unknown path is inserted and uploaded when a network is present. The body holds the service
     * lock so start and stop do not interleave pool creation and status updates.
     */
    public boolean start(final String key, final String localPath, final String relativeThumb,
            int duration, final String suid, final int uploadTargetStatus,
            final String uploadLocation, String uploadLocationText, String themeInfo,
            String region) {
        mLogHelper.open();
        Logger.log(TAG, "key=" + key + "-videoPath=" + localPath + "-coverPath=" + relativeThumb
                + "-duration=" + duration + "-suid=" + suid + "-targetStatus=" + uploadTargetStatus
                + "-location=" + uploadLocation + "-locationText=" + uploadLocationText
                + "-themeInfo=" + themeInfo);
        if (StringUtils.isEmpty(key) || StringUtils.isEmpty(localPath)
                || StringUtils.isEmpty(relativeThumb)) {
            return false;
        }
        mLogHelper.logMessage("start");
        Logger.log(TAG, "start");
        synchronized (UploaderService.this) {
            long createTime;
            String suid1;
            String realFilename;
            String thumb;
            String scid;
            String baseStorage;
            long id;
            int successCount;
            int status;
            int uploadType;
            int realleyUpload;
            int uploadPartSize;
            int videoUploadStatus;
            int imageUploadStatus;
            int uploadTargetStatus1;
            ContentValues values;
            // Rows are looked up by local file path, the same key TaskPool and the callbacks use.
            Cursor cursor = mResolver.query(UploaderProvider.CONTENT_URI, new String[] {
                            "key", "_data",
                            "upload_id", "thumb",
                            "duration", "created_time",
                            "upload_scid",
                            "upload_number", "_id",
                            "col_upload_target_status",
                            "col_upload_status",
                            "status",
                            "upload_really", "col_upload_suid",
                            "upload_part_size",
                            "upload_base_storage",
                            "video_upload_status",
                            "image_upload_status",
                            "upload_send_weibo_content",}, "_data=?",
                    new String[] {localPath}, null);
            // Resume path: the stored upload id, scid, part count, part size and storage value
            // seed the new task.
            if (cursor.moveToFirst()) {
                // 从数据库中取该命令的状态
                realFilename = cursor.getString(1);
                thumb = cursor.getString(3);

                String uploadId = cursor.getString(2);

                // The row's created_time is reset to now, and this value is passed to the task as
                // its start time.
                createTime = System.currentTimeMillis();// 更新当前的时间

                scid = cursor.getString(6);
                successCount = cursor.getInt(7);
                id = cursor.getLong(8);
                uploadTargetStatus1 = cursor.getInt(cursor.getColumnIndex("col_upload_target_status"));
                status = cursor.getInt(cursor.getColumnIndex("status"));
                uploadType = cursor.getInt(cursor.getColumnIndex("col_upload_status"));
                realleyUpload = cursor.getInt(cursor.getColumnIndex("upload_really"));
                uploadPartSize = cursor.getInt(cursor.getColumnIndex("upload_part_size"));
                videoUploadStatus = cursor.getInt(cursor.getColumnIndex("video_upload_status"));
                imageUploadStatus = cursor.getInt(cursor.getColumnIndex("image_upload_status"));
                suid1 = cursor.getString(cursor.getColumnIndex("col_upload_suid"));
                baseStorage = cursor.getString(cursor.getColumnIndex("upload_base_storage"));
                uploadTargetStatus1 = cursor.getInt(cursor.getColumnIndex("col_upload_target_status"));

                cursor.close();

                // 进行数据库状态的更新
                values = new ContentValues();
                values.put("created_time", createTime);
                // The row is reassigned to the caller's suid, replacing the stored one read into
                // suid1.
                values.put("col_upload_suid", suid);
                values.put("col_upload_status", 0);
                values.put("upload_faild_show_dialog", 0);
                if (StringUtils.isNotEmpty(themeInfo)) {
                    values.put("upload_theme", themeInfo);
                }
                if (videoUploadStatus == 200) {
                    values.put("video_upload_status", 200);
                }
                if (imageUploadStatus == 200) {
                    values.put("image_upload_status", 200);
                }
                // Failed or paused rows return to STATUS_INIT so they are treated as a fresh
                // attempt.
                if (status == UploaderProvider.STATUS_ERROR || status == UploaderProvider.STATUS_PAUSE) {
                    // 如果上传状态是失败或者暂停
                    values.put("status", UploaderProvider.STATUS_INIT);
                }
                // Rows already in STATUS_DONE are neither updated nor uploaded again.
                if (status != UploaderProvider.STATUS_DONE) {
                    // 如果不在上传中状态，更新数据库，设置状态，当前时间等
                    mResolver.update(ContentUris.withAppendedId(
                            UploaderProvider.CONTENT_URI, id), values, null, null);
                    Logger.log(TAG, "start...status:" + status
                            + " uploadStatus:" + uploadType
                            + " uploadTargetStatus:" + uploadTargetStatus1
                            + " realleyUpload:" + realleyUpload
                            + " suid:" + suid1
                            + " suid1:" + suid);
                }

                // A row flagged for removal that has left STATUS_INIT is uploaded with partUnlink
                // true; otherwise any row not done is uploaded normally. For example, a done row
                // not flagged for removal submits nothing and start still returns true.
                if (uploadTargetStatus1 == UploaderProvider.UPLOAD_TARGET_STATUS_REMOVE && status != UploaderProvider.STATUS_INIT) {
                    // 如果存在记录
                    uploadS3(key, realFilename, thumb, uploadId, duration, createTime,
                            scid, successCount, true, uploadPartSize, baseStorage, uploadTargetStatus1, region);
                } else {
                    if (status != UploaderProvider.STATUS_DONE) {
                        // 立即上传
                        uploadS3(key, realFilename, thumb, uploadId, duration, createTime,
                                scid, successCount, uploadPartSize, baseStorage, uploadTargetStatus1, region);
                    }
                }
                return true;
            }

            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
            // New file: every counter starts at 0 and the access token is captured at insert time.
            values = new ContentValues();
            values.put("key", key);
            values.put("duration", duration);
            values.put("_data", localPath);
            values.put("upload_location", uploadLocation != null ? uploadLocation : "");
            values.put("upload_location_text", uploadLocationText != null ? uploadLocationText : "");
            values.put("thumb", relativeThumb);
            values.put("col_upload_suid", suid);
            values.put("access_token", UploadConfig.getAccessToken());
            values.put("upload_number", 0);
            values.put("col_upload_status", 0);
            values.put("upload_complate_show_dialog", 0);
            values.put("upload_faild_show_dialog", 0);
            values.put("col_upload_target_status", uploadTargetStatus);
            values.put("upload_really", 0);
            values.put("upload_theme", themeInfo);
            values.put("upload_first", 0);
            values.put("image_upload_status", 0);

            // An insert failure is swallowed and the upload attempt below still goes ahead.
            try {
                mResolver.insert(UploaderProvider.CONTENT_URI, values);
            } catch (Exception e) {
                // insert uri 出错
            }
            // This check accepts any network, but uploadS3 also requires Wi-Fi unless debug mode
            // is 1, so with only mobile data the row is created but no task is submitted.
            if (isNetworkAvailable(getApplicationContext())) {

                // 判断网络是否可用，可以以发服务
                mLogHelper.logMessage("start.uploadS3=");
                // A fresh upload has no token or scid, starts at part 0 with part size 0, and
                // passes an empty platform.
                uploadS3(key, localPath, relativeThumb, null, duration, System.currentTimeMillis(),
                        null, 0, 0, "",  uploadTargetStatus, region);

            }
            return true;
        }
    }

    /**
     * Shuts the pool down, which interrupts the running upload and drops queued ones, then sets
     * rows whose status is 1, 4 or 2 to STATUS_ERROR when erroring is true, otherwise
     * STATUS_PAUSE. Returns true only if at least one row changed; an update exception leaves it
     * false.
     */
    public boolean stop(boolean erroring) {
        boolean result = false;
        synchronized (UploaderService.this) {
            if (mThreadPool!=null) {
                mThreadPool.shutdown();
            }
            // Nulling the pool makes the next uploadS3 create a new one, since a shut-down
            // executor rejects submissions.
            mThreadPool = null;

            ContentValues values = new ContentValues();
            if (erroring == true) {
                values.put("status", UploaderProvider.STATUS_ERROR);
            } else {
                values.put("status", UploaderProvider.STATUS_PAUSE);
            }
            try {
                if (mResolver != null) {
                    int effected = mResolver
                            .update(UploaderProvider.CONTENT_URI, values,
                                    "status in (1,4,2)", null);

                    result = effected > 0;
                }
            } catch (Exception e) {
                // 更新出错
            }
        }
        return result;
    }


    /**
     * Same as the full overload with partUnlink set to false.
     */
    private void uploadS3(String key, String localPath, String relativeThumb,
            String uploadToken, int duration, long createdTime, String scid, int successCount,
            int partSize, String platform, int uploadTargetStatus, String region) {
        uploadS3(key, localPath, relativeThumb, uploadToken, duration, createdTime, scid,
                successCount, false, partSize, platform, uploadTargetStatus, region);
    }

    /**
     * Does nothing unless Wi-Fi is connected or debug mode is 1. Otherwise it builds an UploadTask
     * from the row's values, attaches a status callback and an error listener that both write to
     * the row matching this path, and submits the runnable keyed by the path.
     */
    private void uploadS3(String key, String localPath, String relativeThumb,
            String uploadToken, int duration, long createdTime, String scid, int successCount,
            boolean partUnlink, int partSize, String platform, int uploadTargetStatus, String region) {
        if (isWifiAvailable() || UploadConfig.getDebugMode() == 1) {
            final String filePath = localPath;
            // Reused as the selection argument for every "_data=?" update the callbacks make.
            final String[] filePathArgs = new String[] {
                localPath
            };

            if (null == mThreadPool) {
                mThreadPool = new TaskPool();
            }

            UploadTask task = new UploadTask(key, filePath, createdTime,
                    uploadTargetStatus);
            task.setDuration(duration);
            task.setCoverPath(relativeThumb);
            task.setPartNumber(successCount);
            task.setChunkSize(partSize);
            task.setPlatform(platform);
            task.setRegion(region);

            if (uploadToken != null) {
                task.setUploadToken(uploadToken);
            }
            // An empty scid is treated as absent, so no remote key is set.
            if (scid != null && !scid.equals("")) {
                task.setRemoteKey(scid);
            }

            // Each event builds one broadcast and one row update, both keyed by the file path.
            StatusCallback callbackStatu = new StatusCallback() {
                @Override
                public boolean onStatus(int type, long ext, Object data) {

                    ContentValues values = new ContentValues();
                    Intent dataIntent = new Intent(BROADCAST_UPLOAD_ACTION);
                    dataIntent.putExtra("type", type);
                    dataIntent.putExtra("path", filePath);
                    dataIntent.putExtra("ext", ext);
                    // The pool is read once so the "size" extra is the number of tracked tasks, or
                    // 0 after stop has cleared the pool.
                    TaskPool pool = mThreadPool;
                    dataIntent.putExtra("size", pool == null ? 0 : pool.tasks.size());

                    switch (type) {
                        case INF_UPLOAD:
                            values.put("status", UploaderProvider.STATUS_ING);
                            values.put("upload_rate", (int) ext);
                            dataIntent.putExtra("upload_rate", (int) ext);
                            dataIntent.putExtra("status", UploaderProvider.STATUS_ING);
                            break;
                        case INF_PROGRESS:
                            values.put("status", UploaderProvider.STATUS_ING);
                            values.put("percent", (int) ext);
                            dataIntent.putExtra("status", UploaderProvider.STATUS_ING);
                            break;
                        case INF_STARTING:
                            dataIntent.putExtra("status", UploaderProvider.STATUS_ING);
                            break;
                        case INF_REUPLOAD:
                            dataIntent.putExtra("upload_number", 0);
                            break;
                        case INF_COMPLETE_PART:
                            dataIntent.putExtra("status", UploaderProvider.STATUS_ING);
                            break;
                        case INF_COMPLETE:
                            // Reports INF_PROGRESS with 100 first, which broadcasts and stores
                            // percent 100 before the row is set to STATUS_DONE.
                            onStatus(INF_PROGRESS, 100L, null);
                            values.put("status", UploaderProvider.STATUS_DONE);
                            dataIntent.putExtra("status", UploaderProvider.STATUS_DONE);
                            if (data != null) {
                                String thumb = data.toString();
                                dataIntent.putExtra("upload_thumb", thumb);
                            }
                            // Removes the finished path from the pool's map so later "size" extras
                            // no longer count it.
                            if (mThreadPool != null) {
                                mThreadPool.complete(filePath);
                            }
                            break;
                        default: 
                            break;
                    }
                    // Partial completions update the row but are not broadcast.
                    if (type != INF_COMPLETE_PART) {
                        sendBroadcast(dataIntent);
                    }
                    if (mResolver != null) {
                        mResolver.update(UploaderProvider.CONTENT_URI,
                                values, "_data=?", filePathArgs);
                    }
                    return true;
                }
            };

            // Handles failures: ERR_INTERUPT sets STATUS_PAUSE and any other code sets
            // STATUS_ERROR; for example ERR_NET_EXCEP (-204) gives STATUS_ERROR. The row and a
            // broadcast both carry the new status, and the task is then dropped from the pool.
            task.setProgressListener(new ProgressListener() {

                @Override
                public boolean onProgress(int type, long ext) {
                    Logger.log(TAG, "Uploader onError: " + type + ", " + ext + ", " + filePath);

                    Intent intent = new Intent(BROADCAST_UPLOAD_ACTION);
                    intent.putExtra("ext", ext);
                    intent.putExtra("type", type);
                    intent.putExtra("path", filePath);
                    ContentValues values = new ContentValues();
                    switch (type) {
                        case ERR_INTERUPT:
                            values.put("status", UploaderProvider.STATUS_PAUSE);
                            intent.putExtra("status", UploaderProvider.STATUS_PAUSE);
                            break;
                        default:
                            values.put("status", UploaderProvider.STATUS_ERROR);
                            intent.putExtra("status", UploaderProvider.STATUS_ERROR);
                            break;
                    }
                    // Reset to 0 on every failure, matching the value start writes for this
                    // column.
                    values.put("upload_faild_show_dialog", 0);
                    if (mResolver != null) {
                        mResolver.update(UploaderProvider.CONTENT_URI, values,
                                "_data=?", filePathArgs);
                    }
                    sendBroadcast(intent);

                    // 移除该路径下的Task
                    if (mThreadPool != null) {
                        // cancel removes the path from the pool, so later "size" extras no longer
                        // count it and remove finds nothing to cancel.
                        mThreadPool.cancel(filePath);
                    }

                    return true;
                }
            });

            task.setUploadListener(callbackStatu);
            Logger.log("[UploaderService]", "uploadS3...submit.... ,startTime = " + createdTime);
            Logger.log("Thread", "S3.Thread.id=" + Thread.currentThread().getId());
            // Keyed by filePath so remove, complete and the error listener find the same entry.
            mThreadPool.submit(new UploadRunnable(task, getApplicationContext(), mResolver,
                    filePath, partUnlink), filePath);
        }
    }

    /**
     * For the current suid's rows with status 2 and upload_really 1, sets each to STATUS_ERROR and
     * broadcasts ERR_TIME_OUT with ext 0 and the file path.
     */
    public void errorAll() {

        if (mResolver != null) {
            Cursor cursor = mResolver
                    .query(UploaderProvider.CONTENT_URI,
                            new String[] {
                                    "_data", "_id"
                            },
                            "col_upload_suid = ? AND status = 2 AND upload_really =1 ",
                            new String[] {
                                    UploadConfig.getSuid()
                            }, null);

            if (cursor != null) {
                // Rows are copied into a map and the cursor is closed before any update; rows that
                // share a path collapse into one entry, the last id read winning.
                HashMap<String, Long> notFinishList = new HashMap<String, Long>();
                while (cursor.moveToNext()) {
                    notFinishList.put(cursor.getString(0), cursor.getLong(1));
                }
                cursor.close();
                Set<String> keys = notFinishList.keySet();
                for (String key : keys) {
                    ContentValues values = new ContentValues();
                    values.put("status", UploaderProvider.STATUS_ERROR);
                    if (mResolver != null) {
                        mResolver.update(ContentUris.withAppendedId(
                                UploaderProvider.CONTENT_URI, notFinishList.get(key)), values,
                                null, null);
                    }
                    Intent intent = new Intent(BROADCAST_UPLOAD_ACTION);
                    intent.putExtra("ext", 0);
                    intent.putExtra("type", UploaderService.ERR_TIME_OUT);
                    intent.putExtra("path", key);
                    intent.putExtra("status", UploaderProvider.STATUS_ERROR);
                    sendBroadcast(intent);
                }
            }
        }
    }
}
