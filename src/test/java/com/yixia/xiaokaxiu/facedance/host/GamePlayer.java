package com.yixia.xiaokaxiu.facedance.host;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;

import com.yixia.xiaokaxiu.facedance.R;
import com.yixia.xiaokaxiu.facedance.activity.MainActivity;
import com.yixia.xiaokaxiu.facedance.view.face.FaceGameItemView;

import java.time.Duration;

/**
 * Test code only: plays the game on MainActivity as a person would, pulling faces that are handed
 * in where the tracker would deliver them.
 */
public class GamePlayer {

    public static final float[] LAUGH = ShadowFaceTracker.face(27, 28), ANGER = ShadowFaceTracker.face(42),
            SAD = ShadowFaceTracker.face(21), HAPPY = ShadowFaceTracker.face(38);
    private static final float[][] FACES = {null, LAUGH, ANGER, SAD, HAPPY};

    /** Lets the main looper run as time passes, in small steps so that chained delays follow. */
    public static void idle(long millis) {
        for (long step; millis > 0; millis -= step) {
            step = Math.min(20, millis);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(step));
        }
    }

    /** Hands the face in, taps OK and lets the flight animation end. */
    public static void tapOk(MainActivity activity, float[] expression) {
        ShadowFaceTracker.expression = expression;
        idle(600);
        activity.findViewById(R.id.iv_define_ok).performClick();
        idle(1500);
    }

    /** Defines the four faces, then taps OK (now play) to start a round. */
    public static void defineFacesAndStart(MainActivity activity) {
        for (int i = 1; i <= 4; i++) {
            tapOk(activity, FACES[i]);
        }
        ShadowFaceTracker.expression = null;
        idle(600);
        activity.findViewById(R.id.iv_define_ok).performClick();
    }

    public static Fragment playFragment(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    /**
     * Plays for the given time or until the round is over: with match, the player pulls the face
     * of the item being judged (the one nearest the end of the track); without, a face that
     * matches none.
     */
    public static void play(MainActivity activity, long millis, boolean match) throws InterruptedException {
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
        for (long t = 0; t < millis && playFragment(activity) != null; t += 50) {
            idle(50);
            // The judge runs on a background thread and hands its result to the main thread.
            Thread.sleep(3);
        }
    }
}
