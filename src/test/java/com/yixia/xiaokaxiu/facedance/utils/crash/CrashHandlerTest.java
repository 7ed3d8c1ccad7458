/*
 * Checks the app's crash handling: it sets up MainActivity, lets a worker thread throw, and then
 * inspects the crash file, the latest toast and the shadow process record. Crash files are picked
 * out by the millisecond timestamp in their name, which must fall between the times taken just
 * before the worker starts and just after it is joined.
 */
package com.yixia.xiaokaxiu.facedance.utils.crash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Process;

import com.yixia.xiaokaxiu.facedance.activity.MainActivity;
import com.yixia.xiaokaxiu.facedance.host.AndroidHost;
import com.yixia.xiaokaxiu.facedance.utils.FileUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * The handler the app installs at its start, with the start as the app does it (which binds
 * YXAutoService). Here killing the process is recorded and ends only the crashed thread, so the
 * handler never reaches its System.exit and the test JVM lives on.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = CrashHandlerTest.ShadowKilledProcess.class)
public class CrashHandlerTest {

    @Implements(Process.class)
    public static class ShadowKilledProcess extends ShadowProcess {
        @Implementation
        protected static void killProcess(int pid) {
            // Records the pid first, so that ShadowProcess.wasKilled reports it after the Error
            // has ended the worker.
            ShadowProcess.killProcess(pid);
            throw new Error("process killed");
        }
    }

    @Before
    public void setUp() {
        AndroidHost.prepare();
    }

    @Test
    public void uncaughtExceptionOnAnAppThreadWritesTheCrashFileShowsTheToastAndEndsTheProcess() throws Exception {
        // setup drives the activity through create, start and resume before any thread throws.
        Robolectric.buildActivity(MainActivity.class).setup();
        long before = System.currentTimeMillis();
        Thread worker = new Thread(() -> {
            throw new IllegalStateException("worker broke");
        });
        worker.start();
        // The 10 s limit keeps a hanging handler from blocking the test forever.
        worker.join(10000);
        long after = System.currentTimeMillis();

        File[] written = new File(FileUtils.crashDir).listFiles((dir, name) -> {
            // A name such as crash_12345.txt yields 12345. Any other name in crashDir makes
            // parseLong throw and fails the test.
            long ms = Long.parseLong(name.replaceAll("crash_(\\d+)\\.txt", "$1"));
            return ms >= before && ms <= after;
        });
        // A missing folder counts as zero files, so the assertion fails instead of throwing.
        assertEquals(1, written == null ? 0 : written.length);
        String report = new String(Files.readAllBytes(written[0].toPath()), StandardCharsets.UTF_8);
        assertTrue(report.contains("java.lang.IllegalStateException"));
        assertTrue(report.contains("worker broke"));
        assertEquals("很抱歉,程序出现异常,即将退出...", ShadowToast.getTextOfLatestToast());
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }
}
