package com.yixia.videoedit.DeviceInfo;

/**
 * Decides from the GPU's OpenGL ES version what the video engine may run on it: its advanced
 * effects and its high-resolution recording both need OpenGL ES 3.0 (GLSL ES 3.00 shaders).
 */
public class YXGPUModelDetector {

    private final static YXGPUModelDetector instance = new YXGPUModelDetector();

    private volatile boolean mSupportAdvancedEffect = false;
    private volatile boolean mSupportHighResolutionRecord = false;

    public static YXGPUModelDetector getInstance() {
        return instance;
    }

    private YXGPUModelDetector() {}

    public void detectGPUSupportAdvancedEffect() {
        mSupportAdvancedEffect = isGLES3();
    }

    public boolean isSupportAdvancedEffect() {
        return mSupportAdvancedEffect;
    }

    public void detectGPUSupportHighResolutionRecord() {
        mSupportHighResolutionRecord = isGLES3();
    }

    public boolean isSupportHighResolutionRecord() {
        return mSupportHighResolutionRecord;
    }

    // GL_VERSION reads "OpenGL ES <major>.<minor> ..."; no GL context gives an empty string.
    private boolean isGLES3() {
        String version = new YXGPUInfoReader().getGLVersion();
        String prefix = "OpenGL ES ";
        return version.startsWith(prefix) && version.length() > prefix.length()
                && Character.isDigit(version.charAt(prefix.length())) && version.charAt(prefix.length()) >= '3';
    }
}
