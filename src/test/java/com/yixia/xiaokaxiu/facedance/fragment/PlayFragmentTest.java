package com.yixia.xiaokaxiu.facedance.fragment;

import static com.yixia.xiaokaxiu.facedance.controller.DefineViewControllerTest.ANGER;
import static com.yixia.xiaokaxiu.facedance.controller.DefineViewControllerTest.HAPPY;
import static com.yixia.xiaokaxiu.facedance.controller.DefineViewControllerTest.LAUGH;
import static com.yixia.xiaokaxiu.facedance.controller.DefineViewControllerTest.SAD;
import static com.yixia.xiaokaxiu.facedance.controller.DefineViewControllerTest.idle;
import static com.yixia.xiaokaxiu.facedance.controller.DefineViewControllerTest.tapOk;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.yixia.xiaokaxiu.facedance.R;
import com.yixia.xiaokaxiu.facedance.activity.MainActivity;
import com.yixia.xiaokaxiu.facedance.config.GameConfig;
import com.yixia.xiaokaxiu.facedance.host.AndroidHost;
import com.yixia.xiaokaxiu.facedance.host.ShadowFaceTracker;
import com.yixia.xiaokaxiu.facedance.utils.FaceJointCache;
import com.yixia.xiaokaxiu.facedance.view.face.FaceGameItemView;
import com.yixia.xiaokaxiu.facedance.view.face.FaceGameLifeBar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowFaceTracker.class, instrumentedPackages = {"com.faceunity.wrapper", "com.yixia.xiaokaxiu.facedance.utils"})
public class PlayFragmentTest {

    private static final float[][] FACES = {null, LAUGH, ANGER, SAD, HAPPY};

    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private FaceGameLifeBar lifeBar;

    @Before
    public void setUp() {
        AndroidHost.prepare();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        FaceJointCache.clearCache();
        for (int i = 1; i <= 4; i++) {
            tapOk(activity, FACES[i]);
        }
        ShadowFaceTracker.expression = null;
        idle(600);
        activity.findViewById(R.id.iv_define_ok).performClick();
        lifeBar = activity.findViewById(R.id.game_life_bar);
    }

    @After
    public void tearDown() {
        ShadowFaceTracker.expression = null;
        ShadowFaceTracker.player = null;
        // Pausing stops the round's timer thread, which would outlive the test.
        controller.pause();
        idle(1500);
    }

    private Fragment playFragment() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    private int lives() {
        return lifeBar.getCurrentLife();
    }

    /**
     * Plays for the given time: with match, the player pulls the face of the item that is being
     * judged (the one nearest the end of the track); without, a face that matches none.
     */
    private void play(long millis, boolean match) throws InterruptedException {
        ShadowFaceTracker.player = () -> {
            FaceGameItemView judged = null;
            ViewGroup track = activity.findViewById(R.id.conentLL);
            for (int i = 0; match && track != null && i < track.getChildCount(); i++) {
                View child = track.getChildAt(i);
                if (child instanceof FaceGameItemView && child.getVisibility() == View.VISIBLE
                        && (judged == null || child.getX() < judged.getX())) {
                    judged = (FaceGameItemView) child;
                }
            }
            return judged != null ? FACES[judged.getFaceBean().getType()] : null;
        };
        for (long t = 0; t < millis && playFragment() != null; t += 50) {
            idle(50);
            // The judge runs on a background thread and hands its result to the main thread.
            Thread.sleep(3);
        }
    }

    @Test
    public void countdownThenMatchingFacesAreJudgedRight() throws Exception {
        assertNotNull(playFragment());
        assertEquals(View.GONE, ((ViewGroup) activity.findViewById(R.id.controller_container)).getChildAt(0).getVisibility());
        assertEquals("3", ((TextView) activity.findViewById(R.id.tv_time)).getText().toString());
        idle(1000);
        assertEquals("2", ((TextView) activity.findViewById(R.id.tv_time)).getText().toString());
        idle(2500);
        assertEquals(View.GONE, activity.findViewById(R.id.tv_time).getVisibility());

        play(12000, true);
        assertEquals(GameConfig.defaultLives, lives());
        assertNotNull(playFragment());
        assertTrue(countJudged() > 2);
    }

    private int countJudged() {
        int count = 0;
        ViewGroup track = activity.findViewById(R.id.conentLL);
        for (int i = 0; i < track.getChildCount(); i++) {
            if (track.getChildAt(i) instanceof FaceGameItemView
                    && ((FaceGameItemView) track.getChildAt(i)).getFaceBean().getCount() > 0) {
                count++;
            }
        }
        return count;
    }

    @Test
    public void wrongFacesCostALifeEachAndNoLivesEndsTheRound() throws Exception {
        idle(3200);
        play(8000, false);
        assertTrue(lives() < GameConfig.defaultLives);
        play(30000, false);
        assertNull(playFragment());
        assertEquals(0, lives());
    }

    @Test
    public void theLastItemEndsTheRound() throws Exception {
        idle(3200);
        play(2000, true);
        // As the round's clock would after 59 s: the next items are marked as the last.
        GameConfig.selectedIndex = 59;
        play(15000, true);
        assertNull(playFragment());
        assertEquals(GameConfig.defaultLives, lives());
    }

    @Test
    public void pauseStopsTheRoundAndResumeRestartsIt() throws Exception {
        idle(3200);
        play(6000, true);
        controller.pause();
        idle(2000);
        int before = countJudged();
        Thread.sleep(100);
        idle(5000);
        assertEquals(before, countJudged());
        assertFalse(activity.isFinishing());
        controller.resume();
        play(6000, true);
        assertTrue(countJudged() > before);
    }
}
