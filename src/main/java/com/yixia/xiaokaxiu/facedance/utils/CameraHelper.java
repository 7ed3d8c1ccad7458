package com.yixia.xiaokaxiu.facedance.utils;

import android.app.Activity;
import android.hardware.Camera;
import android.view.Surface;

import java.util.List;

/**
 * Camera set-up helpers for the preview: display orientation, frame rate range and preview size.
 */
public class CameraHelper {

    public static void setCameraDisplayOrientation(Activity activity, int cameraId, Camera camera) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, info);
        int degrees = 0;
        switch (activity.getWindowManager().getDefaultDisplay().getRotation()) {
            case Surface.ROTATION_90:
                degrees = 90;
                break;
            case Surface.ROTATION_180:
                degrees = 180;
                break;
            case Surface.ROTATION_270:
                degrees = 270;
                break;
        }
        int result;
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            // The front camera's image is mirrored, so the rotation is compensated the other way.
            result = (360 - (info.orientation + degrees) % 360) % 360;
        } else {
            result = (info.orientation - degrees + 360) % 360;
        }
        camera.setDisplayOrientation(result);
    }

    /**
     * Picks the supported range closest to the wanted rate, preferring a fixed one (min == max).
     * Returns {min, max} in the camera's units (frames per second times 1000).
     */
    public static int[] chooseFixedPreviewFps(Camera.Parameters parameters, float desiredFps) {
        int desired = (int) (desiredFps * 1000);
        List<int[]> ranges = parameters.getSupportedPreviewFpsRange();
        int[] best = null;
        for (int[] range : ranges) {
            if (range[0] == range[1] && range[0] == desired) {
                return range;
            }
            if (best == null || Math.abs(range[1] - desired) < Math.abs(best[1] - desired)
                    || (Math.abs(range[1] - desired) == Math.abs(best[1] - desired) && range[0] > best[0])) {
                best = range;
            }
        }
        if (best == null) {
            best = new int[2];
            parameters.getPreviewFpsRange(best);
        }
        return best;
    }

    /** Sets the supported preview size equal to the wanted one, else the largest one. */
    public static void choosePreviewSize(Camera.Parameters parameters, int desiredWidth, int desiredHeight) {
        Camera.Size chosen = null;
        for (Camera.Size size : parameters.getSupportedPreviewSizes()) {
            if (size.width == desiredWidth && size.height == desiredHeight) {
                parameters.setPreviewSize(desiredWidth, desiredHeight);
                return;
            }
            if (chosen == null || size.width * size.height > chosen.width * chosen.height) {
                chosen = size;
            }
        }
        if (chosen != null) {
            parameters.setPreviewSize(chosen.width, chosen.height);
        }
    }
}
