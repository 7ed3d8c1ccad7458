/*
 * Drives ScreenRecordManager directly on a plain Activity. setUp grants the capture request,
 * starts the capture, posts one picture and starts the screen service, so each test begins with
 * the capture loop waiting on an image. ShadowFrameImage replaces plane creation for the
 * platform's images: each time the loop reads an image, nativeCreatePlanes blocks on a
 * SynchronousQueue until hand offers a Frame. The test and the loop therefore move in lockstep,
 * one handed frame per posted picture. The callback passed to onActivityResult stores the output
 * path and releases a latch, and stop waits on that latch.
 */
package com.yixia.videoedit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.Color;
import android.hardware.display.DisplayManager;
import android.media.Image;
import android.media.ImageReader;
import android.media.projection.IMediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Binder;
import android.os.Looper;
import android.view.Surface;

import com.yixia.videoedit.capture.ScreenService;
import com.yixia.xiaokaxiu.facedance.host.AndroidHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowImageReader;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.nio.ByteBuffer;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

/**
 * The host gives the projection, the image reader and its images but no pixels in them: the test
 * hands each image's pixels in (ShadowFrameImage).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ScreenRecordManagerTest.ShadowFrameImage.class)
public class ScreenRecordManagerTest {
    private static final int W = 540, H = 960;

    private Activity activity;
    private ImageReader reader;
    /**
     * The callback sets both. The path is read only after the latch has opened, which gives the
     * test thread a current value whichever thread the callback ran on.
     */
    private final CountDownLatch finished = new CountDownLatch(1);
    private final AtomicReference<String> recorded = new AtomicReference<>();

    @Before
    public void setUp() {
        AndroidHost.prepare();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // onCreate comes before start. start asks for the projection with a for-result activity,
        // which is checked next.
        ScreenRecordManager.onCreate(activity);
        ScreenRecordManager.start(activity);
        assertEquals(ScreenRecordManager.REQUEST_RECORD_CODE, shadowOf(activity).getNextStartedActivityForResult().requestCode);
        Binder grant = new Binder();
        grant.attachInterface(ReflectionHelpers.createNullProxy(IMediaProjection.class), IMediaProjection.class.getName());
        Intent data = new Intent().putExtra(MediaProjectionManager.EXTRA_MEDIA_PROJECTION, grant);
        ScreenRecordManager.onActivityResult(activity, ScreenRecordManager.REQUEST_RECORD_CODE, Activity.RESULT_OK, data, path -> {
            recorded.set(path);
            finished.countDown();
        });
        reader = ReflectionHelpers.getStaticField(ScreenRecordManager.class, "mImageReader");
        post();
        // Runs the main looper's pending work so the service start has been requested before its
        // intent is read.
        shadowOf(Looper.getMainLooper()).idle();
        Robolectric.buildService(ScreenService.class, shadowOf(activity).getNextStartedService()).create().startCommand(0, 1);
    }

    @Test
    public void capturedFramesAreRecordedIntoTheFile() throws Exception {
        hand(W * 4, Recordings.solid(W * H, Color.RED));
        post();
        hand(W * 4, Recordings.solid(W * H, Color.BLUE));
        stop();

        assertTrue(recorded.get(), recorded.get().matches(".*/DCIM/Camera/faceDance/face_dance_\\d+\\.mp4"));
        assertEquals(Color.RED, Recordings.colorAt(recorded.get(), 0));
        assertEquals(Color.BLUE, Recordings.colorAt(recorded.get(), Long.MAX_VALUE));
    }

    @Test
    public void emptyFramesAreClosedSoLaterFramesStillCome() throws Exception {
        // Hands maxImages + 1 empty buffers, one more than the reader can hold open. If the loop
        // did not close each image, the reader would run out and the green frame after them would
        // never be taken.
        for (int i = 0; i <= reader.getMaxImages(); i++) {
            hand(W * 4 + 16, new byte[0]);
            post();
        }
        hand(W * 4, Recordings.solid(W * H, Color.GREEN));
        stop();

        // Green at time 0 shows that none of the empty buffers became a frame ahead of it.
        assertEquals(Color.GREEN, Recordings.colorAt(recorded.get(), 0));
    }

    @Test
    public void recordingShowsItsNotificationAndStoppingReleasesTheCapture() throws Exception {
        hand(W * 4, Recordings.solid(W * H, Color.RED));
        stop();

        // While recording, a notification with id 1 and a small icon is posted.
        assertNotNull(shadowOf(activity.getSystemService(NotificationManager.class)).getNotification(1).getSmallIcon());
        // Only the default display is left, so the virtual display used for capture has been
        // released.
        assertEquals(1, activity.getSystemService(DisplayManager.class).getDisplays().length);
        // The closed reader throws IllegalStateException when acquiring.
        assertThrows(IllegalStateException.class, reader::acquireLatestImage);
    }

    /** Stops once the loop has written the last frame (it takes the next only then) and has finished. */
    private void stop() throws InterruptedException {
        // The loop takes the next image only after it has written the previous one. Handing one
        // more, empty, buffer therefore returns only once the last real frame is in the file, and
        // then the stop is issued and its callback awaited for up to 5 s.
        post();
        hand(W * 4 + 16, new byte[0]);
        ScreenRecordManager.stop(activity);
        assertTrue(finished.await(5, TimeUnit.SECONDS));
    }

    /** A picture reaches the reader's surface. */
    private void post() {
        Surface surface = reader.getSurface();
        surface.unlockCanvasAndPost(surface.lockCanvas(null));
    }

    /** Waits until the capture loop takes these pixels as its image's plane. */
    private void hand(int rowStride, byte[] pixels) throws InterruptedException {
        // offer succeeds only while the loop is blocked in take, because a SynchronousQueue has no
        // capacity.
        assertTrue("the capture loop took no frame", ShadowFrameImage.frames.offer(new Frame(rowStride, pixels), 5, TimeUnit.SECONDS));
    }

    /**
     * rowStride is in bytes, and pixels hold RGBA, four bytes per pixel.
     */
    record Frame(int rowStride, byte[] pixels) {
    }

    /**
     * SurfaceImage is a hidden class, so it is named by string and marked as not in the SDK.
     */
    @Implements(className = "android.media.ImageReader$SurfaceImage", isInAndroidSdk = false)
    public static class ShadowFrameImage extends ShadowImageReader.ShadowSurfaceImage {
        static final SynchronousQueue<Frame> frames = new SynchronousQueue<>();

        @RealObject
        private Image image;

        @Implementation
        protected Object nativeCreatePlanes(int numPlanes, int format, long usage) throws Exception {
            // Blocks the capture thread until the test hands the next frame.
            Frame frame = frames.take();
            Class<?> plane = Class.forName("android.media.ImageReader$SurfaceImage$SurfacePlane");
            // The SurfacePlane constructor, reached by reflection, takes the image, the row
            // stride, the pixel stride (4 for RGBA) and the buffer. The frame becomes the image's
            // only plane.
            Constructor<?> create = plane.getDeclaredConstructor(image.getClass(), int.class, int.class, ByteBuffer.class);
            create.setAccessible(true);
            Object planes = Array.newInstance(plane, 1);
            Array.set(planes, 0, create.newInstance(image, frame.rowStride, 4, ByteBuffer.wrap(frame.pixels)));
            return planes;
        }
    }
}
