/*
 * Supplies FaceRender's camera. onResume opens the front camera, and preview starts once
 * FaceRender passes in its SurfaceTexture, with this object registered as both preview callback
 * and frame listener. init must be called first to install this object as the GL renderer in
 * render-on-request mode. onPause closes the camera on the calling thread. On the GL thread it
 * then destroys the beauty item and signals device loss, after which the base class releases its
 * GL resources and the view pauses.
 */
package com.faceunity.display;

import android.app.Activity;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.opengl.GLSurfaceView;
import android.util.Log;

import com.faceunity.wrapper.faceunity;
import com.yixia.xiaokaxiu.facedance.utils.CameraHelper;

import java.io.IOException;

public class GameDisplay extends FaceRender{

    protected Camera mCamera;


    private static final String TAG="GameDisplay";
    public GameDisplay(Activity context,GLSurfaceView mGlSurfaceView ) {
        super(context,mGlSurfaceView);

    }

    public void init(){
        // Order matters: the client version must be set before setRenderer, and the render mode
        // only after it.
        this.mGlSurfaceView.setEGLContextClientVersion(2);
        this.mGlSurfaceView.setRenderer(this);
        this.mGlSurfaceView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
    }

    public void onPause() {

        // The camera stops first so no further callbacks arrive while GL resources are torn down.
        releaseCamera();
        mFrameId = 0;
        // Queued before notifyPause's task, so the GL thread destroys the item and signals device
        // loss before the textures are released; onSurfaceCreated loads the packages again.
        mGlSurfaceView.queueEvent(new Runnable() {
            @Override
            public void run() {
                faceunity.fuDestroyItem(mFacebeautyItem);
                mFacebeautyItem = 0;
                itemsArray[0] = 0;
                faceunity.fuOnDeviceLost();
            }
        });
        notifyPause();
        mGlSurfaceView.onPause();
    }


    public void onResume(){
        // The camera is opened before the view resumes, so it exists when the posted
        // handleCameraStartPreview runs.
        openCamera(Camera.CameraInfo.CAMERA_FACING_FRONT, cameraWidth, cameraHeight);
        mGlSurfaceView.onResume();

    }



    private void openCamera(int cameraType, int desiredWidth, int desiredHeight) {
        Log.e(TAG,"openCamera");
        // Resetting the count makes onDrawFrame wait for two fresh callbacks from the new camera.
        cameraDataAlreadyCount = 0;
        if (mCamera != null) {
            throw new RuntimeException("camera already initialized");
        }

        Camera.CameraInfo info = new Camera.CameraInfo();
        int numCameras = Camera.getNumberOfCameras();
        int cameraId = 0;
        // Opens the first camera facing the requested way; if none matches, mCamera stays null and
        // the method throws.
        for (int i = 0; i < numCameras; i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == cameraType) {
                mCamera = Camera.open(i);
                mCurrentCameraType = cameraType;
                cameraId = i;
                break;
            }
        }
        if (mCamera == null) {
            throw new RuntimeException("unable to open camera");
        }
        CameraHelper.setCameraDisplayOrientation(this.mContext,cameraId,mCamera);

        Camera.Parameters parameters = mCamera.getParameters();
        if (parameters.getSupportedFocusModes().contains(
                Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
        }
        // Asks for a preview frame-rate range fixed near 30 fps.
        int[] range = CameraHelper.chooseFixedPreviewFps(parameters, 30.0F);
        Log.e(TAG,"closet framerate min " + range[0] + " max " + range[1]);
        parameters.setPreviewFpsRange(range[0], range[1]);

                CameraHelper.choosePreviewSize(parameters, desiredWidth, desiredHeight);
        mCamera.setParameters(parameters);
        // The preview frames, and so the tracker's input, have the size chosen, not the one asked.
        cameraWidth = parameters.getPreviewSize().width;
        cameraHeight = parameters.getPreviewSize().height;

    }

    private void releaseCamera() {
        if (mCamera != null) {
            mCamera.stopPreview();
            // Detaching the callback and the texture before release stops frames from reaching
            // this object afterwards.
            mCamera.setPreviewCallback(null);
            try {
                mCamera.setPreviewTexture(null);
            } catch (IOException ex) {
                ex.printStackTrace();
            }
            mCamera.release();
            mCamera = null;
        }
    }

    @Override
    public void handleCameraStartPreview(SurfaceTexture surfaceTexture) {
        Log.e(TAG,"handleCameraStartPreview");
        try {
            if (mCamera != null) {
                mCamera.setPreviewCallback(this);
                mCamera.setPreviewTexture(surfaceTexture);
                surfaceTexture.setOnFrameAvailableListener(this);
                mCamera.startPreview();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
