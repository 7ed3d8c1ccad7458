package com.yixia.xiaokaxiu.facedance.utils.gl;

/**
 * Draws a full-screen rectangle through the given texture program.
 */
public class FrameRenderer {

    /**
     * One fixed full-screen rectangle, reused for every frame.
     */
    private final Drawer2d drawer = new Drawer2d(Drawer2d.Prefab.FULL_RECTANGLE);

    // Program used to actually render a frame.
    private GlTexture program;

    public FrameRenderer(GlTexture program) {
        this.program = program;
    }

    /**
     * Draws a frame with the given texture and texture matrix.
     */
    public void drawFrame(int textureId, float[] texMatrix) {
        // After release the program is null, so drawing does nothing.
        if (program != null) {
            program.draw(
                    GlConstants.IDENTITY_MATRIX, drawer.getVertexArray(), 0, drawer.getVertexCount(), drawer.getCoordsPerVertex(),
                    drawer.getVertexStride(), texMatrix, drawer.getTexCoordArray(), textureId, drawer.getTexCoordStride()
            );
        }
    }

    // Drops the program, releasing it first when asked to.
    public void release(boolean doEglCleanup) {
        if (program != null) {
            // Without EGL cleanup the program is dropped without release being called.
            if (doEglCleanup) {
                program.release();
            }
            program = null;
        }
    }
}
