/*
 * Plays a full round on MainActivity under Robolectric while the screen is captured, then checks
 * the resulting MP4 and what the play-over screen's sync button does. recordRound drives the
 * sequence: it defines faces and starts, answers the capture request with a projection grant,
 * posts a picture to the image reader, and starts the screen service by hand. It then hands in red
 * and blue frames, plays the round and waits for the recorded path. The sync tests count
 * server.videos before tapping and read the new entry by that index, so entries left by earlier
 * tests do not matter. ShadowFaceTracker.player is static and is reset after each test.
 */
package com.yixia.videoedit;

import static com.yixia.xiaokaxiu.facedance.host.GamePlayer.defineFacesAndStart;
import static com.yixia.xiaokaxiu.facedance.host.GamePlayer.idle;
import static com.yixia.xiaokaxiu.facedance.host.GamePlayer.play;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.ImageReader;
import android.media.projection.IMediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Binder;
import android.telephony.TelephonyManager;
import android.view.Surface;
import android.view.View;

import com.yixia.FDApplication;
import com.yixia.videoedit.capture.ScreenService;
import com.yixia.xiaokaxiu.facedance.R;
import com.yixia.xiaokaxiu.facedance.activity.MainActivity;
import com.yixia.xiaokaxiu.facedance.host.AndroidHost;
import com.yixia.xiaokaxiu.facedance.host.ShadowFaceTracker;
import com.yixia.xiaokaxiu.facedance.model.DownloadApkModel;
import com.yixia.xiaokaxiu.facedance.services.DownloadServices;
import com.yixia.xiaokaxiu.facedance.standin.StandInServer;
import com.yixia.xiaokaxiu.facedance.utils.FaceJointCache;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * A round played on MainActivity while its screen is recorded, then the play-over screen's sync.
 * The host gives the screen capture's projection and images but no pixels in them: the test hands
 * each image's pixels in (ScreenRecordManagerTest.ShadowFrameImage).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowFaceTracker.class, ScreenRecordManagerTest.ShadowFrameImage.class},
        instrumentedPackages = {"com.faceunity.wrapper", "com.yixia.xiaokaxiu.facedance.utils"})
public class RoundVideoTest {
    // Size of the handed frames. Rows are W*4 bytes of RGBA with no padding.
    private static final int W = 540, H = 960;

    private MainActivity activity;
    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        AndroidHost.prepare();
        server = StandInServer.startOnce();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        FaceJointCache.clearCache();
    }

    @After
    public void tearDown() {
        // A static field, cleared so the next test does not see this round's player.
        ShadowFaceTracker.player = null;
    }

    /** Plays a round of wrong faces while the screen shows red, then blue; returns the recording. */
    private String recordRound() throws Exception {
        // Defining the faces and starting leads the activity to ask for screen capture. The next
        // started-for-result intent must carry the record request code.
        defineFacesAndStart(activity);
        ShadowActivity.IntentForResult ask = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(ScreenRecordManager.REQUEST_RECORD_CODE, ask.requestCode);
        // attachInterface makes the binder answer queryLocalInterface with the null proxy. The
        // projection built from this result extra therefore needs no system service.
        Binder grant = new Binder();
        grant.attachInterface(ReflectionHelpers.createNullProxy(IMediaProjection.class), IMediaProjection.class.getName());
        shadowOf(activity).receiveResult(ask.intent, Activity.RESULT_OK,
                new Intent().putExtra(MediaProjectionManager.EXTRA_MEDIA_PROJECTION, grant));
        // The reader is a private static field, read by reflection so the test can post pictures
        // to its surface.
        ImageReader reader = ReflectionHelpers.getStaticField(ScreenRecordManager.class, "mImageReader");
        // Locking and posting a canvas on the reader's surface puts an image on the reader, which
        // the capture side then takes.
        post(reader);
        idle(100);
        // Robolectric only records startService intents. The service the activity asked for is
        // created and started here by hand.
        Robolectric.buildService(ScreenService.class, shadowOf(activity).getNextStartedService()).create().startCommand(0, 1);
        // Each hand blocks until the capture loop takes the pixels. Red is therefore the first
        // written frame, and blue is only handed after another picture is posted.
        hand(Color.RED);
        post(reader);
        hand(Color.BLUE);
        idle(3200);
        play(activity, 60000, false);
        // The play-over screen stops the recording 1.5 s after it shows.
        idle(1600);
        // The recorded path is set on app threads after the round, so it is polled instead of read
        // once.
        waitFor(() -> activity.getEditVideoModel().inputVideoPath != null);
        return activity.getEditVideoModel().inputVideoPath;
    }

    private static void post(ImageReader reader) {
        Surface surface = reader.getSurface();
        surface.unlockCanvasAndPost(surface.lockCanvas(null));
    }

    // Offers W*H solid pixels with a W*4 row stride. The assertion fails if the capture loop takes
    // nothing within 5 s.
    private static void hand(int color) throws InterruptedException {
        assertTrue("the capture loop took no frame", ScreenRecordManagerTest.ShadowFrameImage.frames.offer(
                new ScreenRecordManagerTest.Frame(W * 4, Recordings.solid(W * H, color)), 5, TimeUnit.SECONDS));
    }

    /** Lets the main looper and the app's threads run until the condition holds. */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // At most 400 rounds, each idling 50 ms and then sleeping 20 ms of real time so background
        // threads can progress. That bounds the wait to about 8 s of sleep. The final assert
        // reports a condition that never held.
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            idle(50);
            Thread.sleep(20);
        }
        assertTrue(condition.getAsBoolean());
    }

    // Reads the whole response body. It is used to fetch the uploaded files back from the server
    // and compare their bytes.
    private static byte[] get(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            return in.readAllBytes();
        }
    }

    private void tapSync() {
        idle(600);
        activity.findViewById(R.id.btn_save).performClick();
    }

    @Test
    public void theRoundIsRecordedAndHandedToThePlayOverScreen() throws Exception {
        String path = recordRound();
        // The recording must land in DCIM/Camera/faceDance, named face_dance_ followed by digits
        // and .mp4.
        assertTrue(path, path.matches(".*/DCIM/Camera/faceDance/face_dance_\\d+\\.mp4"));
        // Time 0 gives the first frame and Long.MAX_VALUE the last, so red must open the recording
        // and blue must end it.
        assertEquals(Color.RED, Recordings.colorAt(path, 0));
        assertEquals(Color.BLUE, Recordings.colorAt(path, Long.MAX_VALUE));
        // The play-over screen's output path is the raw recording itself.
        assertEquals(path, activity.getEditVideoModel().outPutVideoPath);
    }

    @Test
    public void syncSignsInUploadsTheRecordingAndItsCoverAndCreatesTheVideo() throws Exception {
        String path = recordRound();
        TelephonyManager phone = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
        // A device id lets the sign-in succeed, unlike the refused-sign-in test below. nanoTime
        // makes the id differ from run to run.
        shadowOf(phone).setDeviceId("player-" + System.nanoTime());
        // The index of the video this sync should add.
        int videos = server.videos.size();
        tapSync();
        // Waits for both the upload and the button being enabled again.
        waitFor(() -> server.videos.size() > videos && activity.findViewById(R.id.btn_save).isEnabled());

        assertTrue(FDApplication.isLogin());
        Map<String, String> video = server.videos.get(videos);
        assertEquals(String.valueOf(FDApplication.getMemberId()), video.get("memberid"));
        // The server serves the upload at files/<scid>.mp4, and its bytes must equal the local
        // recording.
        assertArrayEquals(Files.readAllBytes(new File(path).toPath()), get(server.base + "/files/" + video.get("scid") + ".mp4"));
        assertTrue(new File(activity.getEditVideoModel().outPutVideoCoverPath).isFile());
        // The WebP cover must be the file served at the video's ext_cover URL.
        assertArrayEquals(Files.readAllBytes(new File(activity.getEditVideoModel().outputVideoCoverWebpPath).toPath()),
                get(video.get("ext_cover")));

        // The member is kept: a second sync needs no sign-in and finds the video synced.
        tapSync();
        assertEquals("视频同步成功", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void missingRecordingLeavesTheScreenUsable() throws Exception {
        String path = recordRound();
        // Deleting the recording makes the sync meet a missing file rather than a sign-in problem.
        assertTrue(new File(path).delete());
        // Giving a device id keeps the refused-sign-in path out of this test.
        shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("player-missing");
        tapSync();
        // After the missing-file toast, both buttons must still be usable.
        waitFor(() -> "视频文件不存在".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(activity.findViewById(R.id.btn_save).isEnabled());
        assertTrue(activity.findViewById(R.id.btn_play_again).isEnabled());
    }

    @Test
    public void refusedSignInDownloadsTheAppToSyncTo() throws Exception {
        recordRound();
        // No device id: the server refuses the sign-in, and the app the video syncs to is fetched.
        tapSync();
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null && ShadowToast.getTextOfLatestToast().startsWith("登录失败"));
        assertTrue(activity.findViewById(R.id.btn_save).isEnabled());
        // Started services are drained in order. Others, such as the screen service started during
        // the round, are skipped until the DownloadServices intent is found.
        Intent download = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        while (download != null && !DownloadServices.class.getName().equals(download.getComponent().getClassName())) {
            download = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        }
        // The download model travels as a serializable extra, and its URL must point at the
        // server's apk path.
        DownloadApkModel model = (DownloadApkModel) download.getSerializableExtra(DownloadApkModel.DownloadApkInterface.DOWNLOAD_APK_MODEL);
        assertEquals(server.base + "/download/xiaokaxiu.apk", model.getDownloadApkUrl());

        // As with the screen service, the download service is run by hand.
        Robolectric.buildService(DownloadServices.class, download).create().startCommand(0, 1);
        Intent[] installer = new Intent[1];
        // Polls started activities for one with the package-archive MIME type, which is the
        // installer intent. The one-element array lets the lambda keep the result.
        waitFor(() -> {
            Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (started != null && "application/vnd.android.package-archive".equals(started.getType())) {
                installer[0] = started;
            }
            return installer[0] != null;
        });
        // The downloaded file must sit under a xiaokaxiu directory and hold exactly the server's
        // apk bytes.
        File landed = new File(installer[0].getData().getPath());
        assertTrue(landed.getPath().contains("xiaokaxiu/"));
        assertArrayEquals(server.apk, Files.readAllBytes(landed.toPath()));
        // The download must not close the activity or hide the sync button.
        assertFalse(activity.isFinishing());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btn_save).getVisibility());
    }
}
