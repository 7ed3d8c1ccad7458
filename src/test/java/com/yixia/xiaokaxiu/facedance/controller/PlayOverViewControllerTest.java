/*
 * Plays two rounds on MainActivity and checks the play-over screen after each one: the played
 * time, the best-record text and the new-record badge. setUp prepares the host, builds the
 * activity and empties FaceJointCache. tearDown clears the tracker's supplier, which is static and
 * so would otherwise carry into the next test. Each round is ended by handing in only faces that
 * match none until the play fragment is removed. Before that, GameConfig.playedSeconds is set to a
 * chosen clock value, so the two rounds end with different times.
 */
package com.yixia.xiaokaxiu.facedance.controller;

import static com.yixia.xiaokaxiu.facedance.host.GamePlayer.defineFacesAndStart;
import static com.yixia.xiaokaxiu.facedance.host.GamePlayer.idle;
import static com.yixia.xiaokaxiu.facedance.host.GamePlayer.play;
import static com.yixia.xiaokaxiu.facedance.host.GamePlayer.playFragment;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import com.yixia.xiaokaxiu.facedance.R;
import com.yixia.xiaokaxiu.facedance.activity.MainActivity;
import com.yixia.xiaokaxiu.facedance.config.GameConfig;
import com.yixia.xiaokaxiu.facedance.host.AndroidHost;
import com.yixia.xiaokaxiu.facedance.host.ShadowFaceTracker;
import com.yixia.xiaokaxiu.facedance.utils.FaceJointCache;
import com.yixia.xiaokaxiu.facedance.utils.TimeUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowFaceTracker.class, instrumentedPackages = {"com.faceunity.wrapper", "com.yixia.xiaokaxiu.facedance.utils"})
public class PlayOverViewControllerTest {

    private MainActivity activity;

    @Before
    public void setUp() {
        // Must come before the activity is built, because it sets up the camera, storage, media
        // player, providers and services that the activity meets on start.
        AndroidHost.prepare();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        FaceJointCache.clearCache();
    }

    @After
    public void tearDown() {
        ShadowFaceTracker.player = null;
    }

    /** A round of wrong faces, its clock set to the given seconds once the countdown is over. */
    private String playRound(int seconds) throws InterruptedException {
        // 3200 ms gets past the three-second countdown, so judging is running when the clock is
        // set.
        idle(3200);
        // Set after the countdown, so the round's clock runs on from this value.
        GameConfig.playedSeconds = seconds;
        // Runs for up to 60 s, but play returns as soon as the fragment is gone, once the wrong
        // faces have cost every life.
        play(activity, 60000, false);
        assertNull(playFragment(activity));
        // Reads the field after the round, so the expected text includes any time the clock added
        // during play.
        return TimeUtils.formatDuration(GameConfig.playedSeconds);
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void bestRecordIsKeptAndPlayAgainReturnsToTheFaces() throws Exception {
        defineFacesAndStart(activity);
        // The first round starts its clock at 40 s and sets the first best record.
        String first = playRound(40);
        assertTrue(activity.findViewById(R.id.tv_play_time).isShown());
        assertEquals(first, text(R.id.tv_play_time));
        assertEquals("最佳纪录 " + first, text(R.id.tv_best_record));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.iv_playover_new_record).getVisibility());

        // Idles 600 ms before the tap, as tapOk does before each of its taps.
        idle(600);
        activity.findViewById(R.id.btn_play_again).performClick();
        // Play again hides the play-over time and shows the four face slots.
        assertFalse(activity.findViewById(R.id.tv_play_time).isShown());
        for (int id : new int[]{R.id.iv_laugh, R.id.iv_anger, R.id.iv_sad, R.id.iv_happy}) {
            assertTrue(activity.findViewById(id).isShown());
        }

        idle(600);
        // OK starts a new round straight away, because the faces are still defined.
        activity.findViewById(R.id.iv_define_ok).performClick();
        assertNotNull(playFragment(activity));
        // Starting from 5 s, this round ends with a lower clock than the first.
        String second = playRound(5);
        assertEquals(second, text(R.id.tv_play_time));
        // The best record keeps the first round's time, since the second round did not beat it.
        assertEquals("最佳纪录 " + first, text(R.id.tv_best_record));
        // INVISIBLE rather than GONE: the badge keeps its place in the layout.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.iv_playover_new_record).getVisibility());
    }
}
