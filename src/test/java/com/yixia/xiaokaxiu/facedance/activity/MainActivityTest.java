package com.yixia.xiaokaxiu.facedance.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.hardware.Camera;
import android.view.View;
import android.widget.TextView;

import com.yixia.xiaokaxiu.facedance.host.AndroidHost;
import com.yixia.xiaokaxiu.facedance.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;

/**
 * Builds MainActivity under Robolectric and checks the first screen it shows, and that the face
 * picture has the camera's preview size.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Before
    public void setUp() {
        AndroidHost.prepare();
    }

    @Test
    public void startShowsTheDefineScreen() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        TextView tips = activity.findViewById(R.id.tv_tips);
        // The first step shows only the define button. All four face slots stay invisible.
        assertEquals("第一步：请定义你喜的表情", tips.getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.iv_define_ok).getVisibility());
        for (int id : new int[]{R.id.iv_laugh, R.id.iv_anger, R.id.iv_sad, R.id.iv_happy}) {
            assertEquals(View.INVISIBLE, activity.findViewById(id).getVisibility());
        }
        assertTrue(activity.findViewById(R.id.gl_surface_view).isShown());
    }

    @Test
    public void facePictureHasTheSizeTheCameraPreviews() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        // The host's camera offers no 1280x720 preview, so the app falls back to another size.
        Camera.Size preview = Camera.open(ShadowCamera.getLastOpenedCameraId()).getParameters().getPreviewSize();
        Bitmap picture = activity.getFacePicture();
        // Compared as WxH strings so a failure shows both sizes at once.
        assertEquals(preview.width + "x" + preview.height, picture.getWidth() + "x" + picture.getHeight());
    }
}
