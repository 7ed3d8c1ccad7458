/*
 * Drives saving and publishing of a recorded clip: setModel supplies paths, bindUploader connects
 * the upload service and its broadcast receiver, then save or publish runs finishEdit. Publishing
 * makes a JPEG cover, starts a background thread that builds and uploads a webp cover, and at the
 * same time hands the video to the upload service. The cover request callback and the
 * upload-complete broadcast each store one URL, and whichever arrives second posts the video
 * record through createVideo. Progress broadcasts reach the dialog through handler, and releaseAll
 * unbinds, cancels requests, drops callbacks and clears both URLs.
 */
package com.yixia.xiaokaxiu.facedance.videoedit;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.TextUtils;

import com.yixia.FDApplication;
import com.yixia.request.RequestResult;
import com.yixia.request.SXBaseDataRequest;
import com.yixia.upload.UploadLogger;
import com.yixia.upload.service.UploaderService;
import com.yixia.videoedit.nativeAPI.YXVideoEditInterface;
import com.yixia.xiaokaxiu.facedance.game.GameEventListener;
import com.yixia.xiaokaxiu.facedance.model.EditVideoModel;
import com.yixia.xiaokaxiu.facedance.request.UploadFileRequest;
import com.yixia.xiaokaxiu.facedance.request.VideoCreateRequest;
import com.yixia.xiaokaxiu.facedance.utils.FaceLog;
import com.yixia.xiaokaxiu.facedance.utils.FileUtils;
import com.yixia.xiaokaxiu.facedance.utils.ToastUtils;
import com.yixia.xiaokaxiu.facedance.utils.VideoUrls;
import com.yixia.xiaokaxiu.facedance.view.RecordEncodeProgressDialog;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class VideoEditManager {

    public static final String TAG = VideoEditManager.class.getSimpleName();

    public Context context;

    /**
     * topic and type go unchanged into the record's post parameters.
     */
    public String topic = "#要比脸吗#";
    public String type = "104";
    /**
     * These size the JPEG cover frame and are reported as strings in the post parameters.
     */
    public int width = 540;
    public int height = 960;

    public String outputVideoPath;
    public String outputCoverPath;
    public String outputCoverWebpPath;
    public String outputLogoVideoPath;
    public float videoDuration;
    public String videoTitle;

    /**
     * Parameters of the cover upload request; uploadCover sets "type" to "1".
     */
    protected Map<String, String> uploadParams = new HashMap<>();

    public YXVideoEditInterface videoEditInterface = new YXVideoEditInterface();

    private UploaderService uploaderService;
    private GameEventListener listener;

    /**
     * Each is set by a different upload path; only when both are non-null does createVideo run.
     */
    private String coverUrl, videoUrl;

    /**
     * Fields of the video record; "ext_cover" is also written as soon as the cover upload
     * finishes.
     */
    protected Map<String, String> postParams = new HashMap<>();
    /**
     * Set only by bindUploader, so unbindUploader tears down just once and only after a bind.
     */
    private boolean uploaderBound;

    private UploadFileRequest uploadFileRequest;

    private VideoCreateRequest createRequest;

    private RecordEncodeProgressDialog progressDialog;

    private BroadcastReceiver uploadReceiver;
    private ServiceConnection serviceConnection;

    private String inputVideoPath;

    /**
     * Copy destination under the camera directory; its name is fixed per setModel call.
     */
    private String tempVideoPath;

    public VideoEditManager(Context context) {
        this.context = context;
        // Output directories are created before any path below is used.
        FileUtils.initDirs();

        uploadReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                // Broadcasts with any other action are ignored.
                if (context == null || intent == null || !UploaderService.BROADCAST_UPLOAD_ACTION.equals(intent.getAction())) {
                    return;
                }
                handleUploadBroadcast(intent);
            }
        };

        serviceConnection = new ServiceConnection() {

            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                // uploadVideo calls this service directly, so binding must have connected before
                // publish reaches it.
                uploaderService = ((UploaderService.LocalBinder) service).getService();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                uploaderService = null;
            }
        };
    }


    /**
     * 处理上传广播
     */
    private void handleUploadBroadcast(Intent intent) {
        int uploadType = intent.getIntExtra("type", 0);
        long progress = intent.getLongExtra("ext", 0);
        String path = intent.getStringExtra("path");
        // INF_PROGRESS carries upload progress in "ext". INF_COMPLETE ends the upload and yields
        // the scid for "path".
        switch (uploadType) {
            case UploaderService.INF_PROGRESS:
                Message msg = new Message();
                msg.arg1 = (int) progress;
                msg.what = 1;
                // sendMessageAtTime takes an absolute uptime; 50 ms is already past, so the
                // message is handled as soon as the queue reaches it.
                handler.sendMessageAtTime(msg, 50);
                break;
            case UploaderService.INF_COMPLETE:
                dismissProgress();
                // The scid is looked up by the uploaded file's path.
                videoUrl = UploadLogger.getScidByPath(path);
                try {
                    // If the cover upload hasn't finished yet, its callback creates the record
                    // instead.
                    if (hasCoverUrl()) {
                        ToastUtils.showToast(context, "同步小咖秀成功");
                        createVideo(videoUrl, coverUrl);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            default:
                // Negative types report a failed upload; the screen is handed back.
                if (uploadType < 0) {
                    dismissProgress();
                    ToastUtils.showToast(context, "同步失败，请稍后再试");
                }
                break;
        }
    }

    /**
     * 扫描文件
     *
     * @param path 文件路径
     */
    private void scanMedia(String path) {
        if (TextUtils.isEmpty(path)) {
            return;
        }
        MediaScannerConnection.scanFile(context, new String[]{path}, null,
                new MediaScannerConnection.OnScanCompletedListener() {
                    @Override
                    public void onScanCompleted(String scannedPath, Uri uri) {
                        FaceLog.debugWithTag(TAG, "scannedPath:" + scannedPath);
                    }
                });
    }

    private void finishEdit(boolean isPublish) {
        // 复制原始视频到临时路径
        if (FileUtils.cameraAvailable && !FileUtils.fileExists(tempVideoPath)) {
            FileUtils.copyFileReplacing(inputVideoPath, tempVideoPath, false);
        }

        // 文件已经加工过了，直接使用
        if (FileUtils.fileExists(outputVideoPath)) {
            // Saving with an existing output only reports success and rescans the files.
            if (!isPublish) {
                dismissProgress();
                ToastUtils.showToast(context, "视频保存成功");
                scanMedia(outputVideoPath);
                if (FileUtils.cameraAvailable) {
                    scanMedia(tempVideoPath);
                }
                return;
            }
            // Publishing counts as done only with both URLs known; if either is missing,
            // processing runs again.
            if (hasCoverUrl() && hasVideoUrl()) {
                dismissProgress();
                ToastUtils.showToast(context, "视频同步成功");
                return;
            }
        }
        // The dialog starts at 0 when publishing and 100 when saving.
        showProgress("视频处理中，请稍候...", isPublish ? 0 : 100);
        processVideo(isPublish);
    }

    private void createVideo(String scid, String cover) {
        fillPostParams(scid, cover);
        createRequest = new VideoCreateRequest();
        createRequest.setupWithListener(new SXBaseDataRequest.RequestListener() {

            @Override
            public void requestDidStarted(SXBaseDataRequest request) {

            }

            @Override
            public void requestDidFinished(SXBaseDataRequest request, RequestResult result) {
                if (result.isResponseSuccess()) {
                }
            }
        }, postParams).execute();
    }

    // 处理视频，上传封面
    private void processVideo(boolean isPublish) {
        // The JPEG cover is made first because uploadVideo passes outputCoverPath to the service.
        generateThumbnail();
        resetState();
        if (isPublish) {
            // The webp thread and the video upload run concurrently; whichever finishes last
            // triggers createVideo.
            encodeAndUpload();
            uploadVideo();
        } else {
            dismissProgress();
            ToastUtils.showToast(context, "保存成功");
        }

        // Scanning makes the new files visible to media apps.
        scanMedia(outputCoverPath);
        scanMedia(outputVideoPath);
        if (FileUtils.cameraAvailable) {
            scanMedia(tempVideoPath);
        }
    }

    private void prepareEdit() {

    }

    private boolean hasCoverUrl() {
        return coverUrl != null;
    }

    private void resetState() {

    }

    private void uploadVideo() {
        if (new File(outputVideoPath).exists()) {
            // The duration is truncated to an int for the service.
            uploaderService.start(
                    outputVideoPath,
                    outputVideoPath,
                    outputCoverPath,
                    (int) videoDuration,
                    "YOUR_UPLOAD_APP_KEY",
                    -1,
                    "",
                    "",
                    "",
                    videoTitle
            );
            // Logged right after start returns, before any upload broadcast arrives.
            FaceLog.errorWithTag("MM", "视频是上传成功的了");
        } else {
            dismissProgress();
            ToastUtils.showToast(context, "视频文件不存在");
        }

    }

    private void encodeAndUpload() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (new File(outputVideoPath).exists()) {
                    CoverGenerator generator = new CoverGenerator(width, height, outputVideoPath);
                    generator.setWebpPath(outputCoverWebpPath);
                    // Webp frames start one second in, 1,000,000 us.
                    generator.generate(1 * 1000 * 1000);
                    // The cover is uploaded whatever generate returned.
                    uploadCover();
                }
            }
        }).start();
    }

    private void uploadCover() {
        uploadFileRequest = new UploadFileRequest();
        uploadParams.put("type", "1");
        uploadFileRequest.requestPostFile.put("file", outputCoverWebpPath);
        uploadFileRequest.setupWithListener(new SXBaseDataRequest.RequestListener() {

            @Override
            public void requestDidStarted(SXBaseDataRequest request) {
            }

            @Override
            public void requestDidFinished(SXBaseDataRequest request, RequestResult result) {
                // A failed cover upload leaves coverUrl null, so INF_COMPLETE will not create the
                // record.
                if (!result.isResponseSuccess()) {
                    // A failed response's data is dropped, so a null URL is stored.
                    result.data = null;
                }
                coverUrl = (String) result.data;
                postParams.put("ext_cover", coverUrl);
                // If the video upload already completed, this callback creates the record;
                // otherwise INF_COMPLETE does.
                if (hasVideoUrl()) {
                    createVideo(videoUrl, coverUrl);
                }
            }

        }, uploadParams).execute();
    }

    private boolean hasVideoUrl() {
        return videoUrl != null;
    }

    protected void dismissProgress() {
        if (context != null) {
            // Every dismiss calls listener.onStart; the listener comes from save or publish, so
            // one of them must have run first.
            listener.onStart();
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
        }
    }

    protected boolean showProgress(String string, int progress) {
        // The same dialog instance is reused across calls.
        progressDialog = getProgressDialog(string, progress);
        if (progressDialog != null) {
            progressDialog.show();
            return true;
        }
        return false;
    }

    protected RecordEncodeProgressDialog getProgressDialog(String msg, int progress) {
        if (context == null) {
            return null;
        }
        if (progressDialog == null) {
            progressDialog = new RecordEncodeProgressDialog(context);
            // The message is set only at creation; later calls pass theirs through setProgress.
            progressDialog.setMsg(msg);
        }
        // The context must be an Activity for this cast.
        progressDialog.setProgress((Activity) context, msg, progress);
        return progressDialog;
    }

    public void bindUploader() {
        // Binding completes asynchronously; uploaderService stays null until onServiceConnected
        // runs.
        context.bindService(new Intent(context, UploaderService.class), serviceConnection, Context.BIND_AUTO_CREATE);
        IntentFilter filter = new IntentFilter(UploaderService.BROADCAST_UPLOAD_ACTION);
        // unbindUploader undoes both the binding and the registration.
        context.registerReceiver(uploadReceiver, filter);
        uploaderBound = true;
    }

    public void save(GameEventListener listener) {
        if (TextUtils.isEmpty(inputVideoPath)) {
            ToastUtils.showToast(context, "录制视频失败，不能保存哦~");
            return;
        }
        this.listener = listener;
        // onFinish runs before editing; dismissProgress later calls onStart on the same listener.
        this.listener.onFinish();
        prepareEdit();
        finishEdit(false);
    }

    public void publish(GameEventListener listener) {
        if (TextUtils.isEmpty(inputVideoPath)) {
            ToastUtils.showToast(context, "录制视频失败，不能上传哦~");
            return;
        }
        this.listener = listener;
        this.listener.onFinish();
        prepareEdit();
        finishEdit(true);
    }

    public void unbindUploader() {
        // The receiver is registered only in bindUploader, so it is unregistered only while the
        // bound flag is set.
        if (uploadReceiver != null && uploaderBound) {
            this.context.unregisterReceiver(uploadReceiver);
        }

        // The binding is released whether or not the service has connected yet.
        if (serviceConnection != null && this.uploaderBound) {
            this.context.unbindService(serviceConnection);
            this.uploaderService = null;
            this.uploaderBound = false;
        }
    }

    public void cancelRequests() {
        if (uploadFileRequest != null) {
            uploadFileRequest.cancelRequest();
        }

        if (createRequest != null) {
            createRequest.cancelRequest();
        }
    }

    public void unregisterCallbacks() {
        videoEditInterface.SetVideoEditCallBack(null);
        // Drops progress messages that are still queued.
        handler.removeMessages(1);
    }

    public void releaseAll() {
        unbindUploader();
        cancelRequests();
        unregisterCallbacks();
        // Clearing both URLs keeps a later publish from reusing old upload results.
        clearUrls();
    }

    public Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                // Only what 1, the upload progress, is handled.
                case 1:
                    showProgress("视频处理中，请稍候...", msg.arg1);
                    break;
            }
        }
    };


    public void clearUrls() {
        videoUrl = null;
        coverUrl = null;
    }

    public boolean generateThumbnail() {
        boolean bRet = false;
        if (TextUtils.isEmpty(outputVideoPath) || !FileUtils.fileExists(outputVideoPath)) {
            return bRet;
        }
        if (FileUtils.fileExists(outputCoverPath)) {
            FaceLog.info("getThumbnail " + outputCoverPath + ";exists");
            return true;
        }

        // Set the preview thumbnail
        int size = width * height * 4;
        // 540 × 960 × 4 = 2,073,600 bytes, one ARGB frame.
        byte[] frameData = new byte[size];
        if (videoEditInterface.initThumbnailGetter(outputVideoPath, width, height)) {
            long duration = videoEditInterface.getThumbnailVideoDuration();
            // Takes 0 for any positive duration and the duration itself otherwise; 5,000,000 us
            // gives 0.
            long currentThumbTime = 0 < duration ? 0 : duration;
            // Only a fetched frame is saved, so a failed fetch leaves no cover to be reused.
            bRet = videoEditInterface.getThumbnail(frameData, currentThumbTime);
            // The getter is released before the bitmap is written, so it isn't held during file
            // I/O.
            videoEditInterface.releaseThumbnailGetter();
            if (bRet) {
                Bitmap bitmap = FileUtils.createBitmapFromBytes(width, height, frameData);
                FileUtils.saveBitmap(bitmap, outputCoverPath, Bitmap.CompressFormat.JPEG, 80);
            }
        }

        return bRet;
    }


    public void setModel(EditVideoModel model) {
        outputCoverPath = model.outPutVideoCoverPath;
        outputCoverWebpPath = model.outputVideoCoverWebpPath;
        outputVideoPath = model.outPutVideoPath;
        outputLogoVideoPath = model.outPutLogoVideoPath;
        videoDuration = model.videoTime;
        inputVideoPath = model.inputVideoPath;
        videoTitle = model.videoTitle;

        // Each setModel call gets a new millisecond-based name, so finishEdit copies again for a
        // new model.
        tempVideoPath = FileUtils.cameraDir + System.currentTimeMillis() + "video.mp4";
    }

    protected void fillPostParams(String videoid, String cover) {
        // Link and cover URLs derive from the scid, while the cover argument is the uploaded webp
        // URL sent as ext_cover.
        String linkurl = VideoUrls.getVideoUrl(videoid);
        String videoCover = VideoUrls.getCoverUrl(videoid);
        String memberId = String.valueOf(FDApplication.getMemberId());

        postParams.put("memberid", memberId);
        postParams.put("title", videoTitle);
        postParams.put("linkurl", linkurl);
        postParams.put("voiceid", "");
        postParams.put("cover", videoCover);
        postParams.put("scid", videoid);
        postParams.put("type", type);
        postParams.put("fromvideoid", "");
        postParams.put("ext_cover", cover);
        postParams.put("hide", "0");
        postParams.put("desc", ""); // 介绍
        postParams.put("topic", topic);
        postParams.put("topicid", "");
        postParams.put("width", String.valueOf(width));
        postParams.put("height", String.valueOf(height));
    }
}
