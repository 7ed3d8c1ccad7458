package com.yixia.xiaokaxiu.facedance.host;

import android.hardware.Camera;
import android.os.Environment;

import com.facebook.soloader.SoLoader;
import com.yixia.xiaokaxiu.facedance.utils.DeviceUtils;
import com.yixia.xiaokaxiu.facedance.utils.ToastUtils;

import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * The host's part under Robolectric, done before the app starts: SoLoader needs no native library
 * directory, the device has a front camera and mounted external storage, and the media player plays every asset as a 70 s track.
 */
public class AndroidHost {

    public static void prepare() {
        freshProcess();
        SoLoader.setInTestMode();
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        ShadowCamera.addCameraInfo(0, front);
        // Frames come with the clock, as on a device, instead of each frame pushing the clock on.
        ShadowChoreographer.setPaused(true);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(70000, 0));
    }

    /**
     * Robolectric keeps the app's classes across the tests of a run; a new process would start
     * with no toast shown and no click seen.
     */
    private static void freshProcess() {
        try {
            java.lang.reflect.Field toast = ToastUtils.class.getDeclaredField("toast");
            toast.setAccessible(true);
            toast.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        DeviceUtils.lastClickTime = 0;
        DeviceUtils.lastMultiClickTime = 0;
        DeviceUtils.clickCount = 0;
    }
}
