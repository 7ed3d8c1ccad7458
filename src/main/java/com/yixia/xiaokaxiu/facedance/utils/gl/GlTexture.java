/*
 * Builds one shader program at construction for either the 2D or the external OES texture target,
 * and keeps that target for both texture creation and drawing, so textures from createTexture
 * always match the program's sampler. createTexture makes a texture object bound to that target
 * with settings that external textures also accept. draw binds a texture on unit 0, uploads the
 * MVP and texture matrices, points both vertex attributes at the caller's buffers, draws a
 * triangle strip, then unbinds the texture, program and attribute arrays. Every call needs a
 * current GL context on the calling thread, and release deletes the program.
 */
package com.yixia.xiaokaxiu.facedance.utils.gl;

import android.opengl.GLES11Ext;
import android.opengl.GLES20;

import java.nio.FloatBuffer;

/**
 * A GL program that draws a 2D or external (camera) texture; createTexture makes a texture of the
 * same kind. Must be used on the GL thread.
 */
public class GlTexture {

    /**
     * TEXTURE_EXT selects the external OES target and the samplerExternalOES shader. Any other
     * value, including null, takes the 2D branch in the constructor.
     */
    public enum TextureType {
        TEXTURE_2D, TEXTURE_EXT
    }

    /**
     * Positions are multiplied by uMVPMatrix and texture coordinates by uTexMatrix, and only the
     * xy of the result reaches the fragment shader. A caller can therefore flip or crop the
     * sampled region by changing the matrix instead of the buffers.
     */
    private static final String VERTEX_SHADER =
            "uniform mat4 uMVPMatrix;\n" +
            "uniform mat4 uTexMatrix;\n" +
            "attribute vec4 aPosition;\n" +
            "attribute vec4 aTextureCoord;\n" +
            "varying vec2 vTextureCoord;\n" +
            "void main() {\n" +
            "    gl_Position = uMVPMatrix * aPosition;\n" +
            "    vTextureCoord = (uTexMatrix * aTextureCoord).xy;\n" +
            "}\n";

    private static final String FRAGMENT_SHADER_2D =
            "precision mediump float;\n" +
            "varying vec2 vTextureCoord;\n" +
            "uniform sampler2D sTexture;\n" +
            "void main() {\n" +
            "    gl_FragColor = texture2D(sTexture, vTextureCoord);\n" +
            "}\n";

    /**
     * The extension directive must come first in the source, because samplerExternalOES is only
     * defined with it.
     */
    private static final String FRAGMENT_SHADER_EXT =
            "#extension GL_OES_EGL_image_external : require\n" +
            "precision mediump float;\n" +
            "varying vec2 vTextureCoord;\n" +
            "uniform samplerExternalOES sTexture;\n" +
            "void main() {\n" +
            "    gl_FragColor = texture2D(sTexture, vTextureCoord);\n" +
            "}\n";

    /**
     * Fixed by the constructor. createTexture and draw both bind to it, so a texture id made by a
     * GlTexture of the other kind would be bound to the wrong target here.
     */
    private final int textureTarget;
    /**
     * Not final because release overwrites it after deleting the program.
     */
    private int program;

    public GlTexture(TextureType type) {
        if (type == TextureType.TEXTURE_EXT) {
            textureTarget = GLES11Ext.GL_TEXTURE_EXTERNAL_OES;
            program = createProgram(VERTEX_SHADER, FRAGMENT_SHADER_EXT);
        } else {
            textureTarget = GLES20.GL_TEXTURE_2D;
            program = createProgram(VERTEX_SHADER, FRAGMENT_SHADER_2D);
        }
    }

    public void release() {
        GLES20.glDeleteProgram(program);
        program = -1;
    }

    /** Creates a texture object of this program's kind and returns its id. */
    public int createTexture() {
        int[] textures = new int[1];
        GLES20.glGenTextures(1, textures, 0);
        GLES20.glBindTexture(textureTarget, textures[0]);
        // NEAREST minification without mipmaps and CLAMP_TO_EDGE wrapping are the settings
        // external OES textures allow. The same code can therefore serve both targets.
        GLES20.glTexParameterf(textureTarget, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_NEAREST);
        GLES20.glTexParameterf(textureTarget, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(textureTarget, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(textureTarget, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        return textures[0];
    }

    /**
     * vertexStride and texStride are in bytes, and texBuffer holds two floats per vertex. For
     * example, a quad drawn as a strip has vertexCount 4, firstVertex 0, coordsPerVertex 2 and
     * vertexStride 8.
     */
    public void draw(float[] mvpMatrix, FloatBuffer vertexBuffer, int firstVertex, int vertexCount,
                     int coordsPerVertex, int vertexStride, float[] texMatrix, FloatBuffer texBuffer,
                     int textureId, int texStride) {
        GLES20.glUseProgram(program);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(textureTarget, textureId);
        // Uniform and attribute locations are looked up by name on every call instead of being
        // cached.
        GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(program, "uMVPMatrix"), 1, false, mvpMatrix, 0);
        GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(program, "uTexMatrix"), 1, false, texMatrix, 0);
        int positionLoc = GLES20.glGetAttribLocation(program, "aPosition");
        // Both attribute arrays are enabled only for this draw and disabled again afterwards.
        // Other programs on the same context therefore do not inherit enabled arrays that point at
        // these buffers.
        GLES20.glEnableVertexAttribArray(positionLoc);
        GLES20.glVertexAttribPointer(positionLoc, coordsPerVertex, GLES20.GL_FLOAT, false, vertexStride, vertexBuffer);
        int texCoordLoc = GLES20.glGetAttribLocation(program, "aTextureCoord");
        GLES20.glEnableVertexAttribArray(texCoordLoc);
        GLES20.glVertexAttribPointer(texCoordLoc, 2, GLES20.GL_FLOAT, false, texStride, texBuffer);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, firstVertex, vertexCount);
        GLES20.glDisableVertexAttribArray(positionLoc);
        GLES20.glDisableVertexAttribArray(texCoordLoc);
        // Unbinding the texture and the program leaves the context as neutral as it was before the
        // draw.
        GLES20.glBindTexture(textureTarget, 0);
        GLES20.glUseProgram(0);
    }

    /**
     * Compiles both sources, attaches them to a new program and links it, then returns the program
     * name.
     */
    private static int createProgram(String vertexSource, String fragmentSource) {
        int vertexShader = loadShader(GLES20.GL_VERTEX_SHADER, vertexSource);
        int fragmentShader = loadShader(GLES20.GL_FRAGMENT_SHADER, fragmentSource);
        int program = GLES20.glCreateProgram();
        GLES20.glAttachShader(program, vertexShader);
        GLES20.glAttachShader(program, fragmentShader);
        GLES20.glLinkProgram(program);
        return program;
    }

    private static int loadShader(int shaderType, String source) {
        int shader = GLES20.glCreateShader(shaderType);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        return shader;
    }
}
