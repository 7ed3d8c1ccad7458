package com.yixia.xiaokaxiu.facedance.utils.gl;

import android.opengl.Matrix;

/**
 * Shared GL values: IDENTITY_MATRIX is the identity matrix used as the model-view-projection
 * matrix for a full-screen draw.
 */
public class GlConstants {

    public static final float[] IDENTITY_MATRIX = new float[16];

    static {
        Matrix.setIdentityM(IDENTITY_MATRIX, 0);
    }
}
