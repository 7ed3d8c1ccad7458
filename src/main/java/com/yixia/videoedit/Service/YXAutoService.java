/*
 * Hosts a native video-editing engine in an Android service and exposes it to bound clients
 * through the Binder interface. Each incoming call on YXMsgBinder packs its arguments into a
 * Bundle under fixed keys and posts a Message to YXMsgHandler, which unpacks them on the handler's
 * thread and calls the YXVideoEditInterface held in mVideoEdit. onCreate queues the engine's
 * creation and onDestroy queues its teardown, so both run on the same thread and in the same queue
 * as the commands. Compile progress is the one value read directly: the engine's callback updates
 * volatile fields that getCompileProgress reads from the binder thread.
 */
package com.yixia.videoedit.Service;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import com.yixia.videoedit.nativeAPI.IYXVideoEditCallBack;
import com.yixia.videoedit.nativeAPI.YXVideoEditInterface;

import java.io.FileOutputStream;

public class YXAutoService extends Service implements Thread.UncaughtExceptionHandler {
    /**
     * Message what codes passed from YXMsgBinder to YXMsgHandler; they are numbered apart from the
     * Binder transaction codes, and single-path and multi-path scene creation share
     * EYX_COMAND_createScene.
     */
    static final int EYX_COMAND_createScene = 1;
    static final int EYX_COMAND_destroy = 6;
    static final int EYX_COMAND_init = 0;
    static final int EYX_COMAND_restoreProject = 3;
    static final int EYX_COMAND_reverseCompile = 2;
    static final int EYX_COMAND_setClipFitMode = 5;
    static final int EYX_COMAND_setUseHardDecoding = 7;
    static final int EYX_COMAND_setUseHardwareEncoding = 4;
    static final int EYX_COMAND_setUseMultiThreadDecoding = 9;
    static final int EYX_COMAND_speedClip = 8;
    public static final String TAG = "YXAutoService";
    private FileOutputStream mFileOutStream;
    /**
     * Built with the service, so the no-argument Handler attaches to the looper of the thread
     * creating the service, the main thread, and every command runs there one at a time in posting
     * order.
     */
    private YXMsgBinder mMsgBinder = new YXMsgBinder();
    private YXMsgHandler mMsgHandler = new YXMsgHandler();
    private String mResultText = "";
    /**
     * Source paths of the last created scene, kept so reverseCompile can compare its output path
     * against them.
     */
    private String[] mSrcPath = null;
    /**
     * Created by init and released and nulled by destroy; most handler methods check it for null
     * before use.
     */
    private YXVideoEditInterface mVideoEdit = null;
    /**
     * Saved in onCreate before this service installs itself, so uncaughtException can pass crashes
     * on to it.
     */
    private Thread.UncaughtExceptionHandler mDefaultHandler = null;

    public class YXMsgHandler extends Handler {
        /**
         * Written by the engine's callback and read by getCompileProgress on binder threads;
         * volatile makes each write visible to those readers without locking.
         */
        private volatile boolean mCompileComplete = false;
        private volatile int mProgress = 0;

        private boolean createScene(String[] filePathArray, int videoOutRes) {
            String[] filterList = new String[]{""};
            String[][] descriptionList = new String[][]{{""}, {""}};
            // Paths are stored before the engine call so reverseCompile can check its output path
            // against them later.
            YXAutoService.this.mSrcPath = filePathArray;
            return YXAutoService.this.mVideoEdit.createScene(filePathArray, filterList, descriptionList, videoOutRes);
        }

        /**
         * mVideoEdit is nulled after release so the guarded handler methods skip later commands
         * instead of using a released engine.
         */
        private void destroy() {
            YXAutoService.this.mVideoEdit.destroy();
            YXAutoService.this.mVideoEdit = null;
        }

        private void init() {
            YXAutoService.this.mVideoEdit = new YXVideoEditInterface();
            YXAutoService.this.mVideoEdit.init();
        }

        private boolean restoreProject(String projectPath) {
            return YXAutoService.this.mVideoEdit.restoreProject(projectPath);
        }

        /**
         * Runs only when an engine exists. Progress and the completion flag are reset before the
         * callback is installed, so an earlier finished compile does not make the new one read as
         * 1.0 at once. The output path is compared with each source path of the last scene; a
         * match is only logged and the compile still starts.
         */
        private void reverseCompile(float startTime, float endTime, String out, int width, int height) {
            Log.i(YXAutoService.TAG, "YXAutoService reverseCompile");
            if (YXAutoService.this.mVideoEdit != null) {
                this.mProgress = 0;
                this.mCompileComplete = false;
                YXAutoService.this.mVideoEdit.SetVideoEditCallBack(new IYXVideoEditCallBack() {
                    public void FileWriteComplete() {
                        YXMsgHandler.this.mCompileComplete = true;
                    }

                    public void FileWriteProgress(int progress) {
                        YXMsgHandler.this.mProgress = progress;
                        Log.i(YXAutoService.TAG, "progress callback:" + progress);
                    }
                });
                if (YXAutoService.this.mSrcPath != null) {
                    for (String srcPath : YXAutoService.this.mSrcPath) {
                        if (out.equals(srcPath)) {
                            Log.e(YXAutoService.TAG, "\nWarning!!! --> out path:[" + out + "] equal to [" + srcPath + "]");
                        }
                    }
                }
                YXAutoService.this.mVideoEdit.reverseCompile(startTime, endTime, out, width, height);
            }
        }

        private boolean setClipFitMode(int clipIndex, int fitModeType) {
            boolean bRet = false;
            if (YXAutoService.this.mVideoEdit != null) {
                bRet = YXAutoService.this.mVideoEdit.setClipFitMode(clipIndex, fitModeType);
            }
            return bRet;
        }

        private void setUseHardDecoding(String info, boolean enable) {
            if (YXAutoService.this.mVideoEdit != null) {
                YXAutoService.this.mVideoEdit.setUseHardDecoding(info, enable);
            }
        }

        private void setUseHardwareEncoding(boolean enable) {
            if (YXAutoService.this.mVideoEdit != null) {
                YXAutoService.this.mVideoEdit.setUseHardwareEncoding(enable);
            }
        }

        private void setUseMultiThreadDecoding(boolean enable) {
            if (YXAutoService.this.mVideoEdit != null) {
                YXAutoService.this.mVideoEdit.setUseMultiThreadDecoding(enable);
            }
        }

        private void speedClip(int clipIndex, float factor) {
            if (YXAutoService.this.mVideoEdit != null) {
                YXAutoService.this.mVideoEdit.speedClip(clipIndex, factor);
            }
        }

        /**
         * Once FileWriteComplete has fired it returns 1.0 whatever the last progress was;
         * otherwise progress is divided by 100, so a callback value of 37 gives 0.37.
         */
        public float getCompileProgress() {
            return this.mCompileComplete ? 1.0f : this.mProgress / 100.0f;
        }

        /**
         * Picks the engine command from msg.what and reads its arguments from the Bundle under the
         * keys YXMsgBinder used; a missing key reads as 0, false or null. Engine results are not
         * sent back, and unknown codes are ignored.
         */
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            Bundle param = msg.getData();
            switch (msg.what) {
                case EYX_COMAND_init:
                    init();
                    return;
                case EYX_COMAND_createScene:
                    // inputType tells the two creation paths apart: 0 wraps the single filePath in
                    // a one-element array, 1 takes the array as sent.
                    int inputType = msg.getData().getInt("inputType");
                    String[] filePathArray = null;
                    if (inputType == 0) {
                        filePathArray = new String[]{msg.getData().getString("filePath")};
                    } else if (inputType == 1) {
                        filePathArray = msg.getData().getStringArray("filePathArray");
                    }
                    createScene(filePathArray, msg.getData().getInt("videoOutRes"));
                    return;
                case EYX_COMAND_reverseCompile:
                    reverseCompile(param.getFloat("startTime"), param.getFloat("endTime"), param.getString("outFilePath"), param.getInt("width"), param.getInt("height"));
                    return;
                case EYX_COMAND_restoreProject:
                    restoreProject(param.getString("projectPath"));
                    return;
                case EYX_COMAND_setUseHardwareEncoding:
                    setUseHardwareEncoding(param.getBoolean("enable"));
                    return;
                case EYX_COMAND_setClipFitMode:
                    // The Bundle keys here are fitMode, and speed for speedClip below, not the
                    // parameter names; sender and reader must use the same strings.
                    setClipFitMode(param.getInt("clipIndex"), param.getInt("fitMode"));
                    return;
                case EYX_COMAND_destroy:
                    destroy();
                    return;
                case EYX_COMAND_setUseHardDecoding:
                    setUseHardDecoding(param.getString("info"), param.getBoolean("enable"));
                    return;
                case EYX_COMAND_speedClip:
                    speedClip(param.getInt("clipIndex"), param.getFloat("speed"));
                    return;
                case EYX_COMAND_setUseMultiThreadDecoding:
                    setUseMultiThreadDecoding(param.getBoolean("enable"));
                    return;
                default:
                    return;
            }
        }
    }

    /**
     * Binder object returned from onBind; its methods run on Binder threads and only enqueue
     * messages, so they return before the engine acts, and the boolean ones report true once the
     * message is posted rather than the engine's result.
     */
    public class YXMsgBinder extends IYXAutoServiceInterface.Stub {
        public boolean createScene(String filePath, int videoOutRes) {
            Message msg = new Message();
            Bundle data = new Bundle();
            data.putInt("inputType", 0);
            data.putString("filePath", filePath);
            data.putInt("videoOutRes", videoOutRes);
            msg.setData(data);
            msg.what = EYX_COMAND_createScene;
            YXAutoService.this.mMsgHandler.sendMessage(msg);
            return true;
        }

        /**
         * Same as createScene but with inputType 1 and the whole array stored under filePathArray.
         */
        public boolean createSceneEx(String[] filePathArray, int videoOutRes) {
            Message msg = new Message();
            Bundle data = new Bundle();
            data.putInt("inputType", 1);
            data.putStringArray("filePathArray", filePathArray);
            data.putInt("videoOutRes", videoOutRes);
            msg.setData(data);
            msg.what = EYX_COMAND_createScene;
            YXAutoService.this.mMsgHandler.sendMessage(msg);
            return true;
        }

        /**
         * Read directly rather than queued, so a client gets the current progress without waiting
         * behind commands on the handler thread.
         */
        public float getCompileProgress() {
            return YXAutoService.this.mMsgHandler.getCompileProgress();
        }

        public boolean restoreProject(String projectPath) {
            Message msg = new Message();
            Bundle data = new Bundle();
            data.putString("projectPath", projectPath);
            msg.setData(data);
            msg.what = EYX_COMAND_restoreProject;
            YXAutoService.this.mMsgHandler.sendMessage(msg);
            return true;
        }

        public void reverseCompile(float startTime, float endTime, String outFilePath, int width, int height) {
            Log.i(YXAutoService.TAG, "YXAutoService reverseCompile");
            Message msg = new Message();
            Bundle data = new Bundle();
            data.putFloat("startTime", startTime);
            data.putFloat("endTime", endTime);
            data.putString("outFilePath", outFilePath);
            data.putInt("width", width);
            data.putInt("height", height);
            msg.setData(data);
            msg.what = EYX_COMAND_reverseCompile;
            YXAutoService.this.mMsgHandler.sendMessage(msg);
        }

        public boolean setClipFitMode(int clipIndex, int fitModeType) {
            Message msg = new Message();
            Bundle data = new Bundle();
            data.putInt("clipIndex", clipIndex);
            data.putInt("fitMode", fitModeType);
            msg.setData(data);
            msg.what = EYX_COMAND_setClipFitMode;
            YXAutoService.this.mMsgHandler.sendMessage(msg);
            return true;
        }

        public void setUseHardDecoding(String info, boolean enable) {
            Message msg = new Message();
            Bundle data = new Bundle();
            data.putString("info", info);
            data.putBoolean("enable", enable);
            msg.setData(data);
            msg.what = EYX_COMAND_setUseHardDecoding;
            YXAutoService.this.mMsgHandler.sendMessage(msg);
        }

        public void setUseHardwareEncoding(boolean enable) {
            Message msg = new Message();
            Bundle data = new Bundle();
            data.putBoolean("enable", enable);
            msg.setData(data);
            msg.what = EYX_COMAND_setUseHardwareEncoding;
            YXAutoService.this.mMsgHandler.sendMessage(msg);
        }

        public void setUseMultiThreadDecoding(boolean enable) {
            Message msg = new Message();
            Bundle data = new Bundle();
            data.putBoolean("enable", enable);
            msg.setData(data);
            msg.what = EYX_COMAND_setUseMultiThreadDecoding;
            YXAutoService.this.mMsgHandler.sendMessage(msg);
        }

        public boolean speedClip(int clipIndex, float factor) {
            Message msg = new Message();
            Bundle data = new Bundle();
            data.putInt("clipIndex", clipIndex);
            data.putFloat("speed", factor);
            msg.setData(data);
            msg.what = EYX_COMAND_speedClip;
            YXAutoService.this.mMsgHandler.sendMessage(msg);
            return true;
        }
    }

    /**
     * Every client gets the same binder, so all bound clients share one engine and one command
     * queue.
     */
    public IBinder onBind(Intent intent) {
        Log.i(TAG, "YXAutoService onBind() executed");
        return this.mMsgBinder;
    }

    /**
     * onBind follows onCreate, so the init message is queued before any client can post a command
     * and reaches the handler first; it is handled only after onCreate returns, since both run on
     * the main thread.
     */
    public void onCreate() {
        Log.i(TAG, "YXAutoService onCreate() executed");
        Message initMsg = new Message();
        initMsg.what = EYX_COMAND_init;
        this.mMsgHandler.sendMessage(initMsg);
        super.onCreate();
        // The current default handler is kept before this service replaces it, so crashes are
        // still passed on after being printed.
        mDefaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(this);
    }

    /**
     * Teardown is queued behind any commands still waiting, so those run against the engine before
     * it is released.
     */
    public void onDestroy() {
        Log.i(TAG, "YXAutoService onDestroy() executed");
        Message destroyMsg = new Message();
        destroyMsg.what = EYX_COMAND_destroy;
        this.mMsgHandler.sendMessage(destroyMsg);
        super.onDestroy();
    }

    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i(TAG, "YXAutoService onStartCommand() executed");
        super.onStartCommand(intent, flags, startId);
        // START_NOT_STICKY: if the process is killed, the system does not restart the service on
        // its own.
        return START_NOT_STICKY;
    }

    public boolean onUnbind(Intent intent) {
        Log.i(TAG, "YXAutoService onUnbind() executed");
        super.onUnbind(intent);
        // Returning false means onRebind is not called when clients bind again.
        return false;
    }

    // The platform's handler, set before, reports the crash and ends the process.
    public void uncaughtException(Thread t, Throwable e) {
        e.printStackTrace();
        mDefaultHandler.uncaughtException(t, e);
    }

    static {
        // Loaded in this order when the class is first initialised, before onCreate queues the
        // engine's creation; a missing library throws UnsatisfiedLinkError and the service class
        // fails to initialise.
        System.loadLibrary("ffmpeg");
        System.loadLibrary("openh264");
        System.loadLibrary("VideoEdit");
    }
}
