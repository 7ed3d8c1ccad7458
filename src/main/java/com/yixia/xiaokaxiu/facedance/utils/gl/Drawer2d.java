/*
 * Holds a full-screen rectangle's vertex and texture coordinates in direct float buffers for GL,
 * along with the counts and strides a draw call needs.
 */
package com.yixia.xiaokaxiu.facedance.utils.gl;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * Vertex and texture coordinates of a 2D shape, drawn as a triangle strip.
 */
public class Drawer2d {

    private static final int SIZEOF_FLOAT = 4;

    public enum Prefab {
        FULL_RECTANGLE
    }

    /**
     * Strip order is bottom-left, bottom-right, top-left, top-right, so triangles 0-1-2 and 1-2-3
     * cover clip space -1..1.
     */
    private static final float[] FULL_RECTANGLE_COORDS = {
            -1.0f, -1.0f,
            1.0f, -1.0f,
            -1.0f, 1.0f,
            1.0f, 1.0f,
    };
    /**
     * Each texture pair matches the vertex of the same index and maps the whole 0..1 texture onto
     * the rectangle.
     */
    private static final float[] FULL_RECTANGLE_TEX_COORDS = {
            0.0f, 0.0f,
            1.0f, 0.0f,
            0.0f, 1.0f,
            1.0f, 1.0f
    };

    private final FloatBuffer vertexArray;
    private final FloatBuffer texCoordArray;
    private final int coordsPerVertex = 2;

    public Drawer2d(Prefab shape) {
        vertexArray = createFloatBuffer(FULL_RECTANGLE_COORDS);
        texCoordArray = createFloatBuffer(FULL_RECTANGLE_TEX_COORDS);
    }

    private static FloatBuffer createFloatBuffer(float[] coords) {
        // GL reads client arrays from direct buffers in native byte order; the position is reset
        // so reads start at the first coordinate.
        FloatBuffer fb = ByteBuffer.allocateDirect(coords.length * SIZEOF_FLOAT)
                .order(ByteOrder.nativeOrder()).asFloatBuffer();
        fb.put(coords);
        fb.position(0);
        return fb;
    }

    public FloatBuffer getVertexArray() {
        return vertexArray;
    }

    public FloatBuffer getTexCoordArray() {
        return texCoordArray;
    }

    public int getVertexCount() {
        // Capacity counts floats, so 8 / 2 gives 4 vertices.
        return vertexArray.capacity() / coordsPerVertex;
    }

    public int getVertexStride() {
        // Bytes per vertex: 2 floats * 4 = 8.
        return coordsPerVertex * SIZEOF_FLOAT;
    }

    public int getTexCoordStride() {
        return 2 * SIZEOF_FLOAT;
    }

    public int getCoordsPerVertex() {
        return coordsPerVertex;
    }
}
