package com.yixia.xiaokaxiu.facedance.controller;

import static com.yixia.xiaokaxiu.facedance.host.GamePlayer.ANGER;
import static com.yixia.xiaokaxiu.facedance.host.GamePlayer.HAPPY;
import static com.yixia.xiaokaxiu.facedance.host.GamePlayer.LAUGH;
import static com.yixia.xiaokaxiu.facedance.host.GamePlayer.SAD;
import static com.yixia.xiaokaxiu.facedance.host.GamePlayer.idle;
import static com.yixia.xiaokaxiu.facedance.host.GamePlayer.tapOk;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.TextView;

import com.yixia.xiaokaxiu.facedance.R;
import com.yixia.xiaokaxiu.facedance.activity.MainActivity;
import com.yixia.xiaokaxiu.facedance.host.AndroidHost;
import com.yixia.xiaokaxiu.facedance.host.ShadowFaceTracker;
import com.yixia.xiaokaxiu.facedance.utils.FaceJointCache;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;


/**
 * Drives MainActivity's define screen with a shadowed face tracker. tapOk feeds one expression, or
 * none, and presses OK, and the tests check the toasts, the four slot views and FaceJointCache
 * entries 1 to 4. ShadowFaceTracker.expression is static, so it is cleared before and after each
 * test, and the face cache is cleared once the activity has been built. The reset test builds a
 * second activity to show that saved faces survive a restart and that reset empties both the slots
 * and the cache.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowFaceTracker.class, instrumentedPackages = {"com.faceunity.wrapper", "com.yixia.xiaokaxiu.facedance.utils"})
public class DefineViewControllerTest {

    // Slot views in the order the faces are defined. SLOTS[i] matches cache index i + 1.
    private static final int[] SLOTS = {R.id.iv_laugh, R.id.iv_anger, R.id.iv_sad, R.id.iv_happy};

    private MainActivity activity;

    @Before
    public void setUp() {
        AndroidHost.prepare();
        ShadowFaceTracker.expression = null;
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        FaceJointCache.clearCache();
    }

    @After
    public void tearDown() {
        ShadowFaceTracker.expression = null;
    }

    @Test
    public void withoutTrackedFaceOkShowsNotRecognised() {
        // With no face, OK shows the toast with the recognition-failure prefix, and slot 1 stays
        // empty.
        tapOk(activity, null);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("表情识别失败，"));
        assertNull(FaceJointCache.getJoint(1));
    }

    @Test
    public void fourExpressionsFillTheSlotsAndOkTurnsIntoPlay() {
        float[][] faces = {LAUGH, ANGER, SAD, HAPPY};
        // The i-th face fills slot view SLOTS[i] and gives cache index i + 1 both a joint and an
        // image.
        for (int i = 0; i < 4; i++) {
            tapOk(activity, faces[i]);
            assertNotNull(FaceJointCache.getJoint(i + 1));
            assertTrue(FaceJointCache.hasImage(i + 1));
            assertEquals(View.VISIBLE, activity.findViewById(SLOTS[i]).getVisibility());
        }
        // After the fourth face, the tips show the fourth step, and the OK button's background
        // becomes the play drawable.
        assertEquals("第四步：请定义你乐的表情", ((TextView) activity.findViewById(R.id.tv_tips)).getText().toString());
        assertEquals(R.drawable.define_btn_play,
                shadowOf(activity.findViewById(R.id.iv_define_ok).getBackground()).getCreatedFromResId());
    }

    @Test
    public void repeatedExpressionIsRefusedAndResetEmptiesTheSlots() {
        tapOk(activity, LAUGH);
        // The same face twice is refused, so index 2 stays empty until ANGER fills it.
        tapOk(activity, LAUGH);
        assertEquals("不能定义重复的表情哦", ShadowToast.getTextOfLatestToast());
        assertNull(FaceJointCache.getJoint(2));
        tapOk(activity, ANGER);
        tapOk(activity, SAD);
        tapOk(activity, HAPPY);

        // A restart shows the four saved faces and the reset button.
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        View reset = again.findViewById(R.id.iv_reset);
        assertEquals(View.VISIBLE, reset.getVisibility());
        idle(600);
        reset.performClick();
        // Reset must clear every slot, joint and image, and return the tips to the first step.
        for (int i = 0; i < 4; i++) {
            assertEquals(View.INVISIBLE, again.findViewById(SLOTS[i]).getVisibility());
            assertNull(FaceJointCache.getJoint(i + 1));
            assertFalse(FaceJointCache.hasImage(i + 1));
        }
        assertEquals("第一步：请定义你喜的表情", ((TextView) again.findViewById(R.id.tv_tips)).getText().toString());
    }

    @Test
    public void quickDebugTapsShowTheChannel() {
        View debug = activity.findViewById(R.id.iv_debug);
        // Six clicks, each after 600 ms of idling, make the channel toast appear.
        for (int i = 0; i < 6; i++) {
            idle(600);
            debug.performClick();
        }
        assertEquals("渠道号为：official", ShadowToast.getTextOfLatestToast());
    }
}
