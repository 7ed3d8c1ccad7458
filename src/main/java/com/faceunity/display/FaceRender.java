/*
 * Renders the camera preview through the faceunity tracker on a GLSurfaceView's GL thread and
 * leaves camera control to subclasses. onSurfaceCreated builds the output renderer and an external
 * camera texture, wraps the texture in a SurfaceTexture and loads the tracker and beauty packages.
 * It then hands that SurfaceTexture to handleCameraStartPreview on the main thread. The two camera
 * callbacks, onPreviewFrame for NV21 bytes and onFrameAvailable for texture frames, each bump a
 * shared counter under a lock. onDrawFrame waits until that counter reaches two, then pushes the
 * beauty settings, feeds both inputs to fuDualInputToTexture and draws the result, reporting
 * tracking changes to a TrackingListener on the main thread.
 */
package com.faceunity.display;

import android.app.Activity;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.opengl.GLSurfaceView;
import android.util.Log;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.Observable;
import io.reactivex.functions.Consumer;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;

import com.faceunity.wrapper.faceunity;
import com.yixia.xiaokaxiu.facedance.utils.BruteForceBytes;
import com.yixia.xiaokaxiu.facedance.utils.gl.FrameRenderer;
import com.yixia.xiaokaxiu.facedance.utils.gl.GlTexture;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public abstract class FaceRender implements SurfaceTexture.OnFrameAvailableListener,GLSurfaceView.Renderer, Camera.PreviewCallback {
    private static final String TAG = "FaceRender";
    protected GLSurfaceView mGlSurfaceView;
    Activity mContext;


    /**
     * Handle of the loaded beauty package; it is 0 until onSurfaceCreated loads the package, and a
     * subclass may reset it to 0.
     */
    static int mFacebeautyItem = 0; //美颜和滤镜的道具句柄
    /**
     * Built from the initial value 0, so the item list passed to fuDualInputToTexture changes only
     * when itemsArray[0] is written; reassigning mFacebeautyItem alone does not update it.
     */
    static int[] itemsArray = {mFacebeautyItem};

    FrameRenderer mFullScreenFUDisplay;
    SurfaceTexture mCameraSurfaceTexture;
    int mCameraTextureId;
    private byte[] mCameraNV21Byte;

    /**
     * Last result of fuIsTracking; the listener fires only when a new result differs from it, and
     * notifyPause resets it to 0.
     */
    int faceTrackingStatus = 0;


    /***
     * 展示状态对外接口
     */
    private TrackingListener mTrackingListener;

    /**
     * Set by onSurfaceCreated and cleared by the first frame that gets past the wait, so that
     * first call requests another render instead of blocking on the lock.
     */
    boolean isFirstCameraOnDrawFrame;

    /**
     * Counts camera callbacks, preview bytes and texture frames alike, and is never decremented
     * here. After two callbacks, for example one onPreviewFrame and one onFrameAvailable,
     * onDrawFrame skips the wait on every later frame.
     */
    protected int cameraDataAlreadyCount = 0;

    /**
     * Guards cameraDataAlreadyCount and wakes the GL thread waiting in onDrawFrame.
     */
    private final Object prepareCameraDataLock = new Object();
    protected int mCurrentCameraType = Camera.CameraInfo.CAMERA_FACING_FRONT;

    /**
     * Preview size passed to the tracker; subclasses overwrite it with the size the camera
     * actually chose.
     */
    protected int cameraWidth = 1280, cameraHeight = 720;

    protected int mFrameId = 0;
    private byte[] fuImgNV21Bytes;

    /**
     * These beauty settings are re-sent to the item on every drawn frame, so a change takes effect
     * on the next frame.
     */
    float mFacebeautyColorLevel = 0.2f;
    float mFacebeautyBlurLevel = 6.0f;
    float mFacebeautyCheekThin = 0.3f;
    float mFacebeautyEnlargeEye = 0.5f;
    float mFacebeautyRedLevel = 0.5f;
    int mFaceShape = 3;
    float mFaceShapeLevel = 0.2f;
    String mFilterName = "nature";


    public FaceRender(Activity context,GLSurfaceView  mGlSurfaceView ) {
        this.mContext = context;
        this.mGlSurfaceView = mGlSurfaceView;
    }

    /**
     * Called on the main thread with the new camera SurfaceTexture; the subclass must attach it to
     * its camera and start preview, or no callbacks arrive and onDrawFrame keeps waiting.
     */
    abstract void handleCameraStartPreview(SurfaceTexture surfaceTexture);

    /**
     * 重新创建相机 SurfaceTexture 并开启预览
     *
     */
    private void switchCameraSurfaceTexture() {
        Log.e(TAG, "switchCameraSurfaceTexture");
        // Before a new texture replaces an earlier one, the earlier one is released and the
        // tracker is told the camera changed.
        if (mCameraSurfaceTexture != null) {
            faceunity.fuOnCameraChange();
            mCameraSurfaceTexture.release();
        }
        mCameraSurfaceTexture = new SurfaceTexture(mCameraTextureId);
        // Called on the GL thread from onSurfaceCreated; the value is emitted at once and
        // observeOn moves the preview start to the Android main thread.
        Observable.create( new ObservableOnSubscribe<SurfaceTexture>() {
                    @Override
                    public void subscribe(ObservableEmitter<SurfaceTexture> emitter) {
                        emitter.onNext(mCameraSurfaceTexture);
                        emitter.onComplete();
                    }
                })
        .observeOn(AndroidSchedulers.mainThread())
                  .subscribe(new Consumer<SurfaceTexture>() {
                    @Override
                    public void accept(SurfaceTexture surfaceTexture) {
                        handleCameraStartPreview(surfaceTexture);
                    }
                });
    }

    public float[] getFaceInfo(){

        // fuGetFaceInfo fills these 46 floats with the "expression" values of face index 0.
        float[] faceInfo = new float[46];
        faceunity.fuGetFaceInfo(0, "expression", faceInfo);
        return faceInfo;


    }

    /** The camera's latest NV21 preview frame, or null before the first one. */
    public byte[] getCameraNV21Byte() {
        return mCameraNV21Byte;
    }

    public int getCameraWidth() {
        return cameraWidth;
    }

    public int getCameraHeight() {
        return cameraHeight;
    }

    /**
     * Resetting the status makes the next fuIsTracking result that differs from 0 notify the
     * listener again after a resume.
     */
    public  void notifyPause() {
        faceTrackingStatus = 0;

        // Released on the GL thread, which may be drawing a frame with them right now.
        mGlSurfaceView.queueEvent(new Runnable() {
            @Override
            public void run() {
                if (mFullScreenFUDisplay != null)
                    mFullScreenFUDisplay.release(false);
                if (mCameraSurfaceTexture != null) {
                    mCameraSurfaceTexture.release();
                }
            }
        });
    }


    /***
     * 相机数据回调处理
     * @param gl
     */
    @Override
    public void onDrawFrame(GL10 gl) {
        float[] mtx = new float[16];
        int isTracking = 0;
        // Blocks the GL thread until two camera callbacks have arrived; each callback calls
        // notify, and the loop rechecks the count after every wake-up.
        while (cameraDataAlreadyCount < 2) {

            Log.e(TAG,"while cameraDataAlreadyCount < 2");

            // On the first frame after surface creation it requests another render and returns
            // instead of waiting.
            if (isFirstCameraOnDrawFrame) {
                mGlSurfaceView.requestRender();
                return;
            }
            synchronized (prepareCameraDataLock) {
                try {
                    prepareCameraDataLock.wait();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
        isFirstCameraOnDrawFrame = false;
        try {
            // Latches the newest camera frame into mCameraTextureId and reads the transform that
            // drawFrame applies to it.
            mCameraSurfaceTexture.updateTexImage();
            mCameraSurfaceTexture.getTransformMatrix(mtx);
        }catch (Exception e){
            e.printStackTrace();
        }
        isTracking = faceunity.fuIsTracking();

        // Reports changes only: the listener gets true when tracking is lost (result 0) and false
        // when a face is found, delivered on the main thread.
        if(isTracking != faceTrackingStatus){
            final int trackingStatus = isTracking;
            Observable.create( new ObservableOnSubscribe<Boolean>() {
                @Override
                public void subscribe(ObservableEmitter<Boolean> emitter) {
                    emitter.onNext(trackingStatus == 0);
                    emitter.onComplete();
                }
            }) .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<Boolean>() {
                @Override
                public void accept(Boolean aBoolean) {
                    if(mTrackingListener != null){
                        mTrackingListener.onTrackingChanged(aBoolean);
                    }
                }
            });

            faceTrackingStatus = isTracking;
        }



        faceunity.fuItemSetParam(mFacebeautyItem, "color_level", mFacebeautyColorLevel);

        faceunity.fuItemSetParam(mFacebeautyItem, "blur_level", mFacebeautyBlurLevel);

        faceunity.fuItemSetParam(mFacebeautyItem, "filter_name", mFilterName);

        faceunity.fuItemSetParam(mFacebeautyItem, "cheek_thinning", mFacebeautyCheekThin);

        faceunity.fuItemSetParam(mFacebeautyItem, "eye_enlarging", mFacebeautyEnlargeEye);

        faceunity.fuItemSetParam(mFacebeautyItem, "face_shape", mFaceShape);

        faceunity.fuItemSetParam(mFacebeautyItem, "face_shape_level", mFaceShapeLevel);

        faceunity.fuItemSetParam(mFacebeautyItem, "red_level", mFacebeautyRedLevel);

        // Texture frames can arrive before any preview bytes; in that case the frame is skipped
        // and another render is requested.
        if(mCameraNV21Byte == null || mCameraNV21Byte.length == 0){
            Log.e(TAG,"camera nv21 bytes null");
            mGlSurfaceView.requestRender();
            return;
        }
        fuImgNV21Bytes = mCameraNV21Byte;
        // 始终带 1 标志位，非前置摄像头时再加上 32
        int flags = (mCurrentCameraType != Camera.CameraInfo.CAMERA_FACING_FRONT ? 32 : 0) | 1;

        // Passes the NV21 bytes and the camera texture together with flags 1 for the front camera
        // or 33 otherwise, plus the preview size, and gets back the texture to draw. mFrameId
        // advances once per call.
        int fuTexId = faceunity.fuDualInputToTexture(fuImgNV21Bytes, mCameraTextureId, flags, cameraWidth, cameraHeight, mFrameId++, itemsArray);
        mFullScreenFUDisplay.drawFrame(fuTexId,mtx);

        // Asks for the next frame so drawing continues when the view renders only on request.
        mGlSurfaceView.requestRender();

    }


    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
    }


    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        // GL objects must be created here on the GL thread, and mCameraTextureId must exist before
        // switchCameraSurfaceTexture wraps it.
        mFullScreenFUDisplay = new FrameRenderer(new GlTexture(GlTexture.TextureType.TEXTURE_2D));
        GlTexture cameraTexture = new GlTexture(GlTexture.TextureType.TEXTURE_EXT);
        mCameraTextureId = cameraTexture.createTexture() ;

        switchCameraSurfaceTexture();

        try {
            InputStream is = mContext.getAssets().open("v3.mp3");
            byte[] v3data = new byte[is.available()];
            is.read(v3data);
            is.close();
            // The tracker is set up from the first asset's bytes before the beauty package is
            // created from the second asset.
            faceunity.fuSetup(v3data, null, BruteForceBytes.recoverPayload());

            InputStream isBeauty = mContext.getAssets().open("face_beautification.mp3");
            byte[] beautyData = new byte[isBeauty.available()];
            isBeauty.read(beautyData);
            isBeauty.close();
           mFacebeautyItem = faceunity.fuCreateItemFromPackage(beautyData);
           // Keeps the item list passed to fuDualInputToTexture in step with the new handle.
           itemsArray[0] = mFacebeautyItem;
        } catch (IOException e) {
            e.printStackTrace();
        }

        isFirstCameraOnDrawFrame = true;
    }

    /**
     * Fires when a new texture frame is ready; it counts toward the two callbacks onDrawFrame
     * waits for and wakes that thread.
     */
    @Override
    public void onFrameAvailable(SurfaceTexture surfaceTexture) {
        synchronized (prepareCameraDataLock) {
            cameraDataAlreadyCount++;
            prepareCameraDataLock.notify();
        }
    }

    /***
     * 相机数据回调
     * @param data
     * @param camera
     */
    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        // Stores the latest NV21 buffer, which onDrawFrame reads on the GL thread.
        this.mCameraNV21Byte = data;
        synchronized (prepareCameraDataLock) {
            cameraDataAlreadyCount++;
            prepareCameraDataLock.notify();
        }
    }

    public  interface  TrackingListener{
        /**
         * isTrackingLost is true when fuIsTracking returned 0.
         */
        public void onTrackingChanged(boolean isTrackingLost);
    }

    public void setTrackingListener(TrackingListener trackingListener){
        mTrackingListener = trackingListener;
    };
}
