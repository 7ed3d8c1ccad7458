package com.yixia.videoedit.VMediacodec;

import android.opengl.EGLContext;
import android.view.Surface;

/**
 * Handed to native code through YXVideoEditInterface.getAvcEncInstance(), with its codec data, input
 * surface and texture render; nothing else is called on them.
 */
public class YXAvcEncoder {

    public static class CodecData {
    }

    /**
     * The encoder's input surface and the EGL context it shares.
     */
    public static class CodecInputSurface {
        private Surface mSurface;
        private EGLContext mSharedContext;

        public CodecInputSurface(Surface surface, EGLContext sharedContext) {
            mSurface = surface;
            mSharedContext = sharedContext;
        }
    }

    public static class S2DTextureRender {
    }
}
