/*
 * Each query builds a throwaway EGL setup: a display, a GLES2 pbuffer config, a context and a 1x1
 * surface. These are made current just long enough for glGetString and then torn down, so each
 * getter pays the full setup cost.
 */
package com.yixia.videoedit.DeviceInfo;

import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.opengl.GLES20;

/**
 * Reads the GPU's GL strings in a small offscreen EGL context made on the calling thread.
 */
public class YXGPUInfoReader {

    /**
     * The GPU's name (GL_RENDERER), or empty where no GL context can be made.
     */
    public String getGPURenderer() {
        return readGLString(GLES20.GL_RENDERER);
    }

    /**
     * The OpenGL ES version string (GL_VERSION, "OpenGL ES 3.2 ..."), or empty.
     */
    public String getGLVersion() {
        return readGLString(GLES20.GL_VERSION);
    }

    private String readGLString(int name) {
        String value = null;
        EGLDisplay display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
        // version receives the EGL major and minor numbers at indices 0 and 1; they are not used
        // further.
        int[] version = new int[2];
        if (display == EGL14.EGL_NO_DISPLAY || !EGL14.eglInitialize(display, version, 0, version, 1)) {
            return "";
        }
        int[] attribs = {EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT, EGL14.EGL_SURFACE_TYPE, EGL14.EGL_PBUFFER_BIT, EGL14.EGL_NONE};
        EGLConfig[] configs = new EGLConfig[1];
        int[] count = new int[1];
        // Asks for one config that renders GLES2 into a pbuffer; count[0] is 0 when none matches,
        // and the result is then empty.
        if (EGL14.eglChooseConfig(display, attribs, 0, configs, 0, 1, count, 0) && count[0] > 0) {
            EGLContext context = EGL14.eglCreateContext(display, configs[0], EGL14.EGL_NO_CONTEXT,
                    new int[]{EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE}, 0);
            EGLSurface surface = EGL14.eglCreatePbufferSurface(display, configs[0],
                    new int[]{EGL14.EGL_WIDTH, 1, EGL14.EGL_HEIGHT, 1, EGL14.EGL_NONE}, 0);
            // glGetString needs a current context; if making it current fails, value stays null
            // and an empty string is returned.
            if (EGL14.eglMakeCurrent(display, surface, surface, context)) {
                value = GLES20.glGetString(name);
                // The context is detached from the thread before it is destroyed, so this thread
                // is left with no current context.
                EGL14.eglMakeCurrent(display, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
            }
            EGL14.eglDestroySurface(display, surface);
            EGL14.eglDestroyContext(display, context);
        }
        EGL14.eglTerminate(display);
        return value == null ? "" : value;
    }
}
