/*
 * Checks that the four faces defined in one activity come back in a newly built activity. They
 * must show in the four slots, sit in Fresco's bitmap memory cache, show on a face item of the
 * round's track, and show in the slots again after a lost round and play again. Fresco loads on
 * its own threads, so shows() waits using both looper time and real sleeps. At the end, the crash
 * directory must hold no files.
 */
package com.yixia.xiaokaxiu.facedance.fresco;

import static com.yixia.xiaokaxiu.facedance.host.GamePlayer.ANGER;
import static com.yixia.xiaokaxiu.facedance.host.GamePlayer.HAPPY;
import static com.yixia.xiaokaxiu.facedance.host.GamePlayer.LAUGH;
import static com.yixia.xiaokaxiu.facedance.host.GamePlayer.SAD;
import static com.yixia.xiaokaxiu.facedance.host.GamePlayer.idle;
import static com.yixia.xiaokaxiu.facedance.host.GamePlayer.play;
import static com.yixia.xiaokaxiu.facedance.host.GamePlayer.tapOk;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.view.SimpleDraweeView;
import com.yixia.xiaokaxiu.facedance.R;
import com.yixia.xiaokaxiu.facedance.activity.MainActivity;
import com.yixia.xiaokaxiu.facedance.host.AndroidHost;
import com.yixia.xiaokaxiu.facedance.host.GamePlayer;
import com.yixia.xiaokaxiu.facedance.host.ShadowFaceTracker;
import com.yixia.xiaokaxiu.facedance.utils.FaceJointCache;
import com.yixia.xiaokaxiu.facedance.utils.FileUtils;
import com.yixia.xiaokaxiu.facedance.view.face.FaceGameItemView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/**
 * The saved faces are loaded through Fresco, which attaches its drawees only in NATIVE graphics.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = ShadowFaceTracker.class, instrumentedPackages = {"com.faceunity.wrapper", "com.yixia.xiaokaxiu.facedance.utils"})
public class SavedFacesTest {

    @After
    public void tearDown() {
        // The tracker's fields are static and would carry into later tests.
        ShadowFaceTracker.expression = null;
        ShadowFaceTracker.player = null;
    }

    /** Lets the pipeline's threads load the picture, as time passes. */
    private static boolean shows(View drawee) throws InterruptedException {
        // Tries at most 30 times, each with 100 ms of looper time and 100 ms of real sleep, about
        // 3 s of real time, and stops as soon as an image is set.
        for (int i = 0; i < 30 && !((SimpleDraweeView) drawee).getHierarchy().hasImage(); i++) {
            idle(100);
            Thread.sleep(100);
        }
        // Checked again after the loop, so an image that arrived on the last try still counts.
        return ((SimpleDraweeView) drawee).getHierarchy().hasImage();
    }

    private static void assertSlotsShowTheFaces(MainActivity activity) throws InterruptedException {
        for (int id : new int[]{R.id.iv_laugh, R.id.iv_anger, R.id.iv_sad, R.id.iv_happy}) {
            assertTrue(shows(activity.findViewById(id)));
        }
    }

    @Test
    public void savedFacesShowOnANewStartOnTheTrackAndAfterPlayAgain() throws Exception {
        // There is no @Before here, so the host is prepared inside the test, before any activity
        // is built.
        AndroidHost.prepare();
        // A phone's memory class (the host's is 16 MB), whose bitmap cache holds the four faces.
        shadowOf((ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE)).setMemoryClass(128);
        // This first activity only defines and saves the faces.
        MainActivity first = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Emptied after the first activity starts and before any face is defined, so only the
        // faces defined below are saved.
        FaceJointCache.clearCache();
        for (float[] face : new float[][]{LAUGH, ANGER, SAD, HAPPY}) {
            // The faces are defined in the order laugh, anger, sad, happy, which are types 1 to 4
            // in GamePlayer's table.
            tapOk(first, face);
        }
        // After the definitions the tracker hands in no face.
        ShadowFaceTracker.expression = null;

        // A new activity has to load the faces from what the first one saved.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertSlotsShowTheFaces(activity);
        // The shown faces are held in the memory cache, so showing them again needs no decoding.
        for (int type = 1; type <= 4; type++) {
            // Types 1 to 4 are the four faces defined above, each looked up by its image Uri.
            assertTrue(Fresco.getImagePipeline().isInBitmapMemoryCache(FaceJointCache.getImageUri(type)));
        }

        idle(600);
        // With all four faces defined, OK starts a round.
        activity.findViewById(R.id.iv_define_ok).performClick();
        ViewGroup track = activity.findViewById(R.id.conentLL);
        FaceGameItemView item = null;
        // Polls for up to 10 s in 100 ms steps. Within one scan the last visible face item found
        // is kept.
        for (int t = 0; item == null && t < 10000; t += 100) {
            idle(100);
            for (int i = 0; i < track.getChildCount(); i++) {
                if (track.getChildAt(i) instanceof FaceGameItemView && track.getChildAt(i).getVisibility() == View.VISIBLE) {
                    item = (FaceGameItemView) track.getChildAt(i);
                }
            }
        }
        // The face item's picture loads from the saved faces.
        assertTrue(shows(item.findViewById(R.id.face_iv)));

        // Faces that match none lose the round within 60 s.
        play(activity, 60000, false);
        assertNull(GamePlayer.playFragment(activity));
        idle(600);
        // Play again goes back to the four slots, which must load the faces again.
        activity.findViewById(R.id.btn_play_again).performClick();
        assertSlotsShowTheFaces(activity);
        // list() returns null when the directory does not exist; both null and an empty list pass.
        String[] crashes = new File(FileUtils.crashDir).list();
        assertFalse(crashes != null && crashes.length > 0);
    }
}
