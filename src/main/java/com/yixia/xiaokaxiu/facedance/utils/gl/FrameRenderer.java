package com.yixia.xiaokaxiu.facedance.utils.gl;

/**
 * Draws a full-screen rectangle through the given texture program.
 */
public class FrameRenderer {

    /**
     * One fixed full-screen rectangle, reused for every frame.
     */
    private final Drawer2d drawer = new Drawer2d(Drawer2d.Prefab.FULL_RECTANGLE);

    // Callback used to actually render a frame.
    private GlTexture callback;

    public FrameRenderer(GlTexture callback) {
        this.callback = callback;
    }

    /**
     * Draws a frame with the given texture and texture matrix.
     */
    public void drawFrame(int mask, float[] texMatrix) {
        // After release the callback is null, so drawing does nothing.
        if (callback != null) {
            callback.draw(
                    GlConstants.value, drawer.getVertexArray(), 0, drawer.getVertexCount(), drawer.getCoordsPerVertex(),
                    drawer.getVertexStride(), texMatrix, drawer.getTexCoordArray(), mask, drawer.getTexCoordStride()
            );
        }
    }

    // Drops the callback, releasing it first when asked to.
    public void release(boolean doEglCleanup) {
        if (callback != null) {
            // Without EGL cleanup the callback is dropped without release being called.
            if (doEglCleanup) {
                callback.release();
            }
            callback = null;
        }
    }
}
