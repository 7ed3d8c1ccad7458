/*
 * Exercises the play fragment's round: the countdown, judging of faces that match or match none,
 * life loss, the end by lives or by the last item, pause and resume, restarting a face item, heart
 * removal, and a song that cannot be opened. setUp keeps the ActivityController so that tests can
 * pause and resume, empties FaceJointCache, then defines the four faces and starts a round. Each
 * test therefore begins with the countdown already running. Faces reach the game through
 * ShadowFaceTracker, driven by GamePlayer.play. tearDown turns judging off, clears the tracker's
 * static inputs, and pauses the activity so no round work carries into the next test.
 */
package com.yixia.xiaokaxiu.facedance.fragment;

import static com.yixia.xiaokaxiu.facedance.host.GamePlayer.defineFacesAndStart;
import static com.yixia.xiaokaxiu.facedance.host.GamePlayer.idle;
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
import com.yixia.xiaokaxiu.facedance.host.GamePlayer;
import com.yixia.xiaokaxiu.facedance.host.ShadowFaceTracker;
import com.yixia.xiaokaxiu.facedance.utils.FaceJointCache;
import com.yixia.xiaokaxiu.facedance.view.face.FaceGameItemView;
import com.yixia.xiaokaxiu.facedance.view.face.FaceGameLifeBar;
import com.yixia.xiaokaxiu.facedance.view.face.FaceGameProgressLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowFaceTracker.class, instrumentedPackages = {"com.faceunity.wrapper", "com.yixia.xiaokaxiu.facedance.utils"})
public class PlayFragmentTest {

    // Kept so that tests and tearDown can pause and resume the same activity.
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private FaceGameLifeBar lifeBar;

    @Before
    public void setUp() {
        AndroidHost.prepare();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        FaceJointCache.clearCache();
        defineFacesAndStart(activity);
        // Looked up once the round has started. lives() and the heart test read it.
        lifeBar = activity.findViewById(R.id.game_life_bar);
    }

    @After
    public void tearDown() {
        // A judge of this round may still run on a background thread while the next test clears
        // the saved faces; with the round's judging off it hands in no result.
        GameConfig.roundRunning = false;
        ShadowFaceTracker.expression = null;
        ShadowFaceTracker.player = null;
        // Pausing stops the round's timer thread, which would outlive the test.
        controller.pause();
        // Lets the main looper run any callbacks still posted by the paused round before the next
        // test starts.
        idle(1500);
    }

    private int lives() {
        return lifeBar.getCurrentLife();
    }

    private Fragment playFragment() {
        return GamePlayer.playFragment(activity);
    }

    private void play(long millis, boolean match) throws InterruptedException {
        GamePlayer.play(activity, millis, match);
    }

    @Test
    public void countdownThenMatchingFacesAreJudgedRight() throws Exception {
        assertNotNull(playFragment());
        // While the round plays, the first child of the controller container is hidden.
        assertEquals(View.GONE, ((ViewGroup) activity.findViewById(R.id.controller_container)).getChildAt(0).getVisibility());
        // The countdown shows 3 straight after the start and drops by one each second.
        assertEquals("3", ((TextView) activity.findViewById(R.id.tv_time)).getText().toString());
        idle(1000);
        assertEquals("2", ((TextView) activity.findViewById(R.id.tv_time)).getText().toString());
        // After 1000 + 2500 = 3500 ms the three-second countdown is over and its text is hidden.
        idle(2500);
        assertEquals(View.GONE, activity.findViewById(R.id.tv_time).getVisibility());

        play(12000, true);
        // Matching faces keep every life.
        assertEquals(GameConfig.defaultLives, lives());
        assertNotNull(playFragment());
        // More than two items have a count above zero, so several faces were judged within the 12
        // s.
        assertTrue(countJudged() > 2);
    }

    private int countJudged() {
        int count = 0;
        // The resource id is spelled as it is declared; the track holds the face items.
        ViewGroup track = activity.findViewById(R.id.conentLL);
        for (int i = 0; i < track.getChildCount(); i++) {
            // Only face items whose bean count is above zero are counted; any other child of the
            // track is skipped.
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
        // Eight seconds of faces that match none cost at least one life.
        play(8000, false);
        assertTrue(lives() < GameConfig.defaultLives);
        // play returns early once the fragment is removed, which happens when the last life is
        // gone.
        play(30000, false);
        assertNull(playFragment());
        assertEquals(0, lives());
    }

    @Test
    public void theLastItemEndsTheRound() throws Exception {
        idle(3200);
        play(2000, true);
        // As the round's clock would after 59 s: the next items are marked as the last.
        GameConfig.playedSeconds = 59;
        play(15000, true);
        assertNull(playFragment());
        // The round ended with every life kept, so it was the last item that ended it, not running
        // out of lives.
        assertEquals(GameConfig.defaultLives, lives());
    }

    @Test
    public void pauseStopsTheRoundAndResumeRestartsIt() throws Exception {
        idle(3200);
        play(6000, true);
        // Pauses while the round is running.
        controller.pause();
        idle(2000);
        // Taken 2 s into the pause, so any result already on its way has landed first.
        int before = countJudged();
        // Real time for a judge on a background thread to post a result, which the next idle would
        // then deliver.
        Thread.sleep(100);
        idle(5000);
        // No face was judged while paused, even over 5 s of looper time.
        assertEquals(before, countJudged());
        // The last result's hint has popped in and gone again.
        assertEquals(0f, activity.findViewById(R.id.iv_right).getScaleX(), 0f);
        // Pausing leaves the activity running rather than finishing it.
        assertFalse(activity.isFinishing());
        controller.resume();
        play(6000, true);
        // After resume, judging starts again and the count grows.
        assertTrue(countJudged() > before);
    }

    @Test
    public void pauseAndResumeAfterTheLastPointsItemGoOn() throws Exception {
        idle(3200);
        // As a round whose items ran ahead of its clock: none is marked as the last before the
        // song's points run out.
        GameConfig.playedSeconds = -100;
        // 70 s covers the whole 70 s track that the media player reports, so the song's points run
        // out before the pause.
        play(70000, true);
        controller.pause();
        idle(2000);
        controller.resume();
        // The round survives the pause and resume; the play fragment is still shown.
        assertNotNull(playFragment());
    }

    /** The first visible face on the track in its first leg (before the judge slot), or in its second. */
    private FaceGameItemView faceInLeg(boolean first) {
        ViewGroup track = activity.findViewById(R.id.conentLL);
        // Polls for up to 10 s in 20 ms steps, which is 500 scans, and returns null if no face
        // ever shows in the wanted leg.
        for (int t = 0; t < 10000; t += 20) {
            for (int i = 0; i < track.getChildCount(); i++) {
                View child = track.getChildAt(i);
                if (child instanceof FaceGameItemView && child.getVisibility() == View.VISIBLE
                        && (child.getX() > FaceGameProgressLayout.dead) == first) {
                    return (FaceGameItemView) child;
                }
            }
            idle(20);
        }
        return null;
    }

    @Test
    public void aStoppedOrRestartedFaceRunsNoMoreOfItsLastRun() throws Exception {
        idle(3200);
        FaceGameItemView stopped = faceInLeg(true);
        // Laid out and on its way.
        idle(500);
        // Stopped in its first leg, before it reaches the judge slot.
        stopped.stopAnimation();
        idle(2000);
        // A count of 0 means the stopped face was never judged, even 2 s later.
        assertEquals(0, stopped.getFaceBean().getCount());

        // Handed out again by the generator while its second leg runs: a fresh face.
        FaceGameItemView reused = faceInLeg(false);
        // The flag is set by hand so that the restart has to clear it.
        reused.getFaceBean().setOutTime(false);
        reused.startAnimation();
        // startAnimation resets the out-time flag even while the earlier second leg is still
        // running.
        assertFalse(reused.getFaceBean().isOutTime());
    }

    @Test
    public void twoQuickWrongResultsBreakTwoHearts() {
        lifeBar.reduceCurrentLife();
        // The second removal follows the first with no idle in between.
        lifeBar.reduceCurrentLife();
        idle(400);
        // Both hearts were removed, not just one: the child count drops by two.
        assertEquals(GameConfig.defaultLives - 2, lifeBar.getChildCount());
    }

    @Test
    public void aSongThatCannotBeOpenedLeavesTheRoundPlaying() throws Exception {
        // Gives no media info for any data source, so the round's song cannot be opened.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> null);
        idle(3200);
        play(6000, true);
        assertNotNull(playFragment());
        // Faces are still judged without the song.
        assertTrue(countJudged() > 0);
    }
}
