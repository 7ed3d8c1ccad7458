/*
 * Forwards each new frame on a camera SurfaceTexture to native code, tagged with the texture ID
 * fixed at construction; it is attached only in texture mode.
 */
package com.yixia.videoedit.capture;

import android.graphics.SurfaceTexture;

public class YXAndroidCameraSurfaceTextureListener implements SurfaceTexture.OnFrameAvailableListener {
	private final int m_texId;
	
	public YXAndroidCameraSurfaceTextureListener(int texId) {
		m_texId = texId;
	}
	
	private static native void notifyCameraFrameAvailable(int textureID);
	
	@Override
	public void onFrameAvailable(SurfaceTexture surfaceTexture) {	
        notifyCameraFrameAvailable(m_texId);
	}
}
