/*
 * Tests the APK download service end to end against a loopback HTTP server, started for each test,
 * that serves a random 64 KiB body. The server sends the first half at once and then blocks on the
 * rest latch before sending the second half. Each test starts the service with a model through
 * start and runs the main looper in idleUntil until the notification reads 50% (waitForHalf). It
 * then releases the latch and polls until the EventBus subscriber counts down ended. Assertions
 * follow on the file found under xiaokaxiu/ by onlyApk, on the installer intent and on the
 * notifications.
 */
package com.yixia.xiaokaxiu.facedance.services;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;
import com.yixia.xiaokaxiu.facedance.R;
import com.yixia.xiaokaxiu.facedance.config.GameConfig;
import com.yixia.xiaokaxiu.facedance.host.AndroidHost;
import com.yixia.xiaokaxiu.facedance.model.DownloadApkModel;
import com.yixia.xiaokaxiu.facedance.utils.ExternalFileUtils;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * The download service against an APK served on loopback: the server sends the first half of the
 * file, then holds the rest back until the test lets it go.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadServicesTest {

    /**
     * Filled from a Random seeded with 8 in setUp, so every run serves the same bytes; half of it
     * is 32768 bytes.
     */
    private final byte[] apk = new byte[64 * 1024];
    /**
     * Counted down to let the server write the second half, by the tests and again in tearDown; a
     * second countDown on a latch already at zero does nothing.
     */
    private final CountDownLatch rest = new CountDownLatch(1);
    /**
     * Reaches zero when onDownloadEnded receives a model. Tests poll it through idleUntil rather
     * than awaiting it, because work queued on the main looper only runs while the test idles it.
     */
    private final CountDownLatch ended = new CountDownLatch(1);
    private HttpServer server;
    private ServiceController<DownloadServices> service;
    private Application app;
    /**
     * When false, the handler ignores any Range header and always answers 200 with the whole body.
     */
    private boolean ranges = true;

    @Before
    public void setUp() throws Exception {
        AndroidHost.prepare();
        app = RuntimeEnvironment.getApplication();
        new Random(8).nextBytes(apk);
        // An APK left over from an earlier test would make onlyApk fail on a second file or return
        // a stale one. listFiles gives null when the folder is absent, which the loop condition
        // allows for.
        File[] left = new File(ExternalFileUtils.getFullPath("xiaokaxiu/")).listFiles();
        for (int i = 0; left != null && i < left.length; i++) {
            left[i].delete();
        }
        // Port 0 lets the system pick a free port, which is read back when the download URL is
        // built.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String range = ranges ? exchange.getRequestHeaders().getFirst("Range") : null;
            // Takes the offset from a header such as "bytes=32768-", which gives from 32768, a
            // declared length of 32768 and status 206.
            int from = range == null ? 0 : Integer.parseInt(range.replaceAll("bytes=(\\d+)-.*", "$1"));
            exchange.sendResponseHeaders(range == null ? 200 : 206, apk.length - from);
            OutputStream out = exchange.getResponseBody();
            // From 0 the first write is 32768 bytes. From 40000, half becomes 40000, so nothing is
            // written before the wait and the whole remainder is written after it.
            int half = Math.max(from, apk.length / 2);
            out.write(apk, from, half - from);
            out.flush();
            try {
                // await returns false after 10 s without throwing, so the second half is written
                // even if nobody counts down. Only an exception from the wait or from a write
                // leads to exchange.close.
                rest.await(10, TimeUnit.SECONDS);
                out.write(apk, half, apk.length - half);
                out.close();
            } catch (Exception e) {
                exchange.close();
            }
        });
        server.start();
        GameConfig.apkDownloadUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/download/xiaokaxiu.apk";
        // Registration is what lets onDownloadEnded receive the models the service posts.
        EventBus.getDefault().register(this);
    }

    @After
    public void tearDown() {
        EventBus.getDefault().unregister(this);
        // Releases a handler still waiting in await, so stopping the server does not leave its
        // thread blocked for up to 10 s.
        rest.countDown();
        if (service != null) {
            service.destroy();
        }
        server.stop(0);
    }

    /** The service posts the model when its download ends, either way. */
    @Subscribe
    public void onDownloadEnded(DownloadApkModel model) {
        ended.countDown();
    }

    @Test
    public void downloadShowsProgressLandsTheFileAndAsksForTheInstaller() throws Exception {
        // 0 leaves the download cancellable; the swipe test relies on the same value.
        DownloadApkModel model = start(0);

        Notification shown = waitForHalf(model);
        // Inflates the notification's RemoteViews into real views so that the title and progress
        // widgets can be read.
        View view = shown.contentView.apply(app, new FrameLayout(app));
        assertEquals("小咖秀", ((TextView) view.findViewById(R.id.tvTitle)).getText().toString());
        // 32768 of 65536 bytes gives 50.
        assertEquals(50, ((ProgressBar) view.findViewById(R.id.pbNotification)).getProgress());

        rest.countDown();
        idleUntil(() -> ended.getCount() == 0);

        File landed = onlyApk();
        assertArrayEquals(apk, Files.readAllBytes(landed.toPath()));
        // The service is expected to start a view intent for the downloaded file, typed as an
        // Android package.
        Intent installer = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        assertEquals(Uri.fromFile(landed), installer.getData());
        assertEquals("application/vnd.android.package-archive", installer.getType());
    }

    @Test
    public void swipingTheNotificationCancelsARunningDownload() throws Exception {
        DownloadApkModel model = start(0);

        // Sending deleteIntent is what dismissing the notification fires. Idling the main looper
        // delivers it before the server is allowed to send the rest.
        waitForHalf(model).deleteIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        rest.countDown();
        idleUntil(() -> ended.getCount() == 0);

        assertNull(onlyApk());
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals(0, shadowOf(notifications()).size());
    }

    @Test
    public void notCancellableDownloadCompletesThoughItsNotificationIsSwiped() throws Exception {
        // 1 marks the download as not cancellable, so the same dismissal must be ignored and the
        // file must still arrive.
        DownloadApkModel model = start(1);

        waitForHalf(model).deleteIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        rest.countDown();
        idleUntil(() -> ended.getCount() == 0);

        assertArrayEquals(apk, Files.readAllBytes(onlyApk().toPath()));
        assertTrue(shadowOf(app).getNextStartedActivity() != null);
    }

    @Test
    public void downloadFromAServerThatIgnoresRangesLandsTheWholeFile() throws Exception {
        // Whatever Range the client asks for, the server now sends the full body with status 200,
        // and the file must still match apk exactly.
        ranges = false;
        start(0);
        rest.countDown();
        idleUntil(() -> ended.getCount() == 0);

        assertArrayEquals(apk, Files.readAllBytes(onlyApk().toPath()));
    }

    private DownloadApkModel start(int cannotCancel) {
        DownloadApkModel model = new DownloadApkModel();
        model.setDownloadApkName("小咖秀");
        model.setDownloadApkUrl(GameConfig.apkDownloadUrl);
        model.setIsCanNotCancelDownload(cannotCancel);
        Intent intent = new Intent(app, DownloadServices.class)
                .putExtra(DownloadApkModel.DownloadApkInterface.DOWNLOAD_APK_MODEL, model);
        service = Robolectric.buildService(DownloadServices.class, intent).create().startCommand(0, 1);
        return model;
    }

    /** Waits until the notification tells 50 %, the first half of the file read. */
    private Notification waitForHalf(DownloadApkModel model) throws Exception {
        int key = model.getDownloadnotificationkey();
        idleUntil(() -> {
            Notification n = shadowOf(notifications()).getNotification(key);
            return n != null && n.contentView != null && "50%".equals(((TextView) n.contentView
                    .apply(app, new FrameLayout(app)).findViewById(R.id.tvTip)).getText().toString());
        });
        return shadowOf(notifications()).getNotification(key);
    }

    /** The APK under xiaokaxiu/ (null when none landed); there is at most one. */
    private File onlyApk() {
        File found = null;
        for (File f : new File(ExternalFileUtils.getFullPath("xiaokaxiu/")).listFiles()) {
            if (f.getName().endsWith(".apk")) {
                // Fails the test as soon as a second .apk is found.
                assertNull(found);
                found = f;
            }
        }
        return found;
    }

    private NotificationManager notifications() {
        return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private static void idleUntil(BooleanSupplier done) throws InterruptedException {
        // Up to 1000 rounds with 10 ms sleeps, about 10 s, before failing. Each round first runs
        // what is queued on the main looper and then checks the condition.
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return;
            }
            Thread.sleep(10);
        }
        fail("timed out");
    }
}
