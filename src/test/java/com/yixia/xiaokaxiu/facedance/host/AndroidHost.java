package com.yixia.xiaokaxiu.facedance.host;

import android.hardware.Camera;
import android.os.Environment;

import com.facebook.soloader.SoLoader;

import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * The host's part under Robolectric, done before the app starts: SoLoader needs no native library
 * directory, the device has a front camera and mounted external storage, and the media player plays every asset as a 70 s track.
 */
public class AndroidHost {

    public static void prepare() {
        SoLoader.setInTestMode();
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        ShadowCamera.addCameraInfo(0, front);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(70000, 0));
    }
}
