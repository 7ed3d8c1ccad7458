package com.yixia.xiaokaxiu.facedance.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.hardware.Camera;
import android.os.Environment;

import com.facebook.soloader.SoLoader;
import com.yixia.xiaokaxiu.facedance.utils.DeviceUtils;
import com.yixia.xiaokaxiu.facedance.utils.ToastUtils;
import com.yixia.upload.service.UploaderService;
import com.yixia.videoedit.Service.YXAutoService;
import com.yixia.xiaokaxiu.facedance.standin.StandInServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * The host's part under Robolectric, done before the app starts: SoLoader needs no native library
 * directory, the device has a front camera and mounted external storage, and the media player plays every asset as a 70 s track.
 * The manifest's content providers are created, as a device does before the app starts (Robolectric
 * waits for their first use), and binding the upload or video-edit service connects to a created one
 * (Robolectric hands bindService no binder of its own). The stand-in game and upload server runs on
 * this machine and the settings point at it.
 */
public class AndroidHost {

    public static void prepare() {
        freshProcess();
        try {
            StandInServer.startOnce();
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
        SoLoader.setInTestMode();
        // SoLoader's test mode loads nothing: Fresco's native memory comes from the stand-in.
        System.loadLibrary("imagepipeline");
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        ShadowCamera.addCameraInfo(0, front);
        // Frames come with the clock, as on a device, instead of each frame pushing the clock on.
        ShadowChoreographer.setPaused(true);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(70000, 0));
        Context app = RuntimeEnvironment.getApplication();
        try {
            ProviderInfo[] providers = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PROVIDERS).providers;
            for (ProviderInfo provider : providers == null ? new ProviderInfo[0] : providers) {
                app.getContentResolver().acquireContentProviderClient(provider.authority).close();
            }
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
        bindAsDeclared(app, UploaderService.class);
        bindAsDeclared(app, YXAutoService.class);
    }

    /**
     * Binding the service's intent connects to one created as the system creates it. A service the
     * manifest puts in a process of its own does not share the app's default uncaught-exception
     * handler; one JVM can't be two processes, so the handler its onCreate sets is undone here.
     */
    private static void bindAsDeclared(Context app, Class<? extends Service> service) {
        ComponentName name = new ComponentName(app, service);
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        Service created = Robolectric.buildService(service).create().get();
        try {
            if (!app.getPackageManager().getServiceInfo(name, 0).processName.equals(Application.getProcessName())) {
                Thread.setDefaultUncaughtExceptionHandler(handler);
            }
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
        Intent intent = new Intent(app, service);
        shadowOf((Application) app).setComponentNameAndServiceForBindServiceForIntent(intent, name, created.onBind(intent));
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
