package com.yixia.videoedit.Service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.Color;
import android.os.Looper;

import com.yixia.videoedit.Recordings;
import com.yixia.xiaokaxiu.facedance.host.AndroidHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Binds the edit service through YXServiceConnection and reverse-compiles a four-frame recording,
 * checking the progress and the reversed frame order. A second test checks that an uncaught
 * exception on another thread still reaches the default handler that was in place, after the
 * service has been created.
 */
@RunWith(RobolectricTestRunner.class)
public class YXAutoServiceTest {

    @Before
    public void setUp() {
        AndroidHost.prepare();
    }

    @Test
    public void boundServiceReverseCompilesTheSceneAndReportsProgress() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        String source = new File(app.getCacheDir(), "source.mp4").getPath();
        String out = new File(app.getCacheDir(), "reversed.mp4").getPath();
        // A 4x2 source with one solid frame each at 0, 0.5, 1 and 1.5 s.
        Recordings.write(source, 4, 2, new long[]{0, 500000, 1000000, 1500000},
                new int[]{Color.RED, Color.GREEN, Color.BLUE, Color.WHITE});

        YXServiceConnection.initService(app);
        // Idling the main looper delivers the service connection before getService is called.
        shadowOf(Looper.getMainLooper()).idle();
        IYXAutoServiceInterface edit = YXServiceConnection.getService();
        edit.createScene(source, 0);
        // Per the checks below, the output's frame at 0 is the source's at 1 s (blue), and its
        // frame at 1 s is the source's at 0 (red).
        edit.reverseCompile(0f, 1f, out, 2, 2);
        // Progress is still 0 until the main looper runs, so the compile work runs on that looper.
        assertEquals(0f, edit.getCompileProgress(), 0f);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1f, edit.getCompileProgress(), 0f);
        assertEquals(Color.BLUE, Recordings.colorAt(out, 0));
        assertEquals(Color.GREEN, Recordings.colorAt(out, 500000));
        assertEquals(Color.RED, Recordings.colorAt(out, 1000000));
    }

    /** In the service's own process, the platform's handler (here a recording one) still ends it. */
    @Test
    public void uncaughtExceptionGoesOnToThePlatformHandler() throws Exception {
        AtomicReference<Throwable> ended = new AtomicReference<>();
        // The previous default handler is saved and restored in finally, so other tests keep it.
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> ended.set(e));
        try {
            // The service is created before the worker runs, so any handler it sets up on creation
            // is the one the throw meets. The same throwable must still arrive at the recording
            // handler.
            Robolectric.buildService(YXAutoService.class).create();
            IllegalStateException broke = new IllegalStateException("worker broke");
            Thread worker = new Thread(() -> {
                throw broke;
            });
            worker.start();
            worker.join(10000);
            assertSame(broke, ended.get());
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
    }
}
