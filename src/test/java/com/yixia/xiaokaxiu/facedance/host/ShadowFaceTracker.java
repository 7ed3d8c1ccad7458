package com.yixia.xiaokaxiu.facedance.host;

import com.faceunity.wrapper.faceunity;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Test code only: hands face data in where the tracker would deliver it, behind the licence check
 * that keeps the stand-in tracker from tracking.
 */
@Implements(faceunity.class)
public class ShadowFaceTracker {

    public static volatile float[] expression;

    /** When set, the face pulled at the moment the tracker is asked, instead of expression. */
    public static volatile java.util.function.Supplier<float[]> player;

    /** Expression values with the given indices at 1, the rest 0. */
    public static float[] face(int... raised) {
        float[] values = new float[46];
        for (int index : raised) {
            values[index] = 1f;
        }
        return values;
    }

    @Implementation
    public static int fuGetFaceInfo(int faceId, String name, float[] ret) {
        java.util.function.Supplier<float[]> current = player;
        float[] values = current != null ? current.get() : expression;
        if (values == null) {
            return 0;
        }
        System.arraycopy(values, 0, ret, 0, values.length);
        return 1;
    }
}
