/*
 * Tests cover generation and the edit manager's release. The first test writes a short recording
 * with Recordings.write and runs generate from 1 s on. It then parses the output in native byte
 * order: a four-byte magic, a float, a frame count, and for each frame a duration and a
 * length-prefixed JPEG. The green channel of each JPEG's centre pixel tells black from white. The
 * second test binds and releases a VideoEditManager and checks that no receiver is left for the
 * upload broadcast.
 */
package com.yixia.xiaokaxiu.facedance.videoedit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import com.yixia.videoedit.Recordings;
import com.yixia.xiaokaxiu.facedance.host.AndroidHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class CoverGeneratorTest {

    @Before
    public void setUp() {
        AndroidHost.prepare();
    }

    @Test
    public void generateMakesTheWebpCoverFromJpegFramesOfTheRecording() throws Exception {
        File dir = RuntimeEnvironment.getApplication().getCacheDir();
        String video = new File(dir, "face_dance_1.mp4").getPath();
        Recordings.write(video, 54, 96, new long[]{0, 1200000, 1450000, 2000000},
                new int[]{Color.BLACK, Color.WHITE, Color.BLACK, Color.BLACK});

        assertTrue(new CoverGenerator(540, 960, video).generate(1000000));

        // Six JPEG frames 1/12 s apart from 1 s on (1.08 .. 1.5 s), played 0-3, 5, 4, 3-1 at 111 ms
        // each, then deleted. Black and white only: the host's Bitmap reads pixel bytes as ARGB.
        ByteBuffer webp = ByteBuffer.wrap(Files.readAllBytes(new File(dir, "face_dance_1.webp").toPath())).order(ByteOrder.nativeOrder());
        byte[] magic = new byte[4];
        webp.get(magic);
        assertArrayEquals("YXWP".getBytes(), magic);
        assertEquals(60f, webp.getFloat(), 0f);
        assertEquals(9, webp.getInt());
        // Each colour holds from its own time to the next one: black from 0, white from 1.2 s,
        // black from 1.45 s. The six frames at about 1.083, 1.167, 1.25, 1.333, 1.417 and 1.5 s
        // are therefore black, black, white, white, white and black. Played as 0-3, 5, 4, 3-1,
        // they give this sequence.
        for (boolean white : new boolean[]{false, false, true, true, false, true, true, true, false}) {
            assertEquals(111, webp.getInt());
            byte[] jpeg = new byte[webp.getInt()];
            webp.get(jpeg);
            Bitmap frame = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
            assertEquals(368, frame.getWidth());
            assertEquals(640, frame.getHeight());
            // (184, 320) is the centre of a 368 by 640 frame; a green value above 128 counts as
            // white.
            assertEquals(white, Color.green(frame.getPixel(184, 320)) > 128);
        }
        for (int i = 0; i < 6; i++) {
            // The six intermediate JPEGs, named face_dance_1 followed by the frame index, must all
            // be deleted once generate returns.
            assertFalse(new File(dir, "face_dance_1" + i + ".jpg").exists());
        }
    }

    /** The play-over screen releases its manager when it is left; no upload broadcast is pending. */
    @Test
    public void releasedEditManagerKeepsNoUploadReceiver() {
        Application app = RuntimeEnvironment.getApplication();
        VideoEditManager manager = new VideoEditManager(app);
        manager.bindUploader();
        // releaseAll after bindUploader must leave no receiver registered for the upload broadcast
        // action checked below.
        manager.releaseAll();

        assertTrue(shadowOf(app).getReceiversForIntent(new Intent("com.yixia.vcamera.upload.broadcast")).isEmpty());
    }
}
