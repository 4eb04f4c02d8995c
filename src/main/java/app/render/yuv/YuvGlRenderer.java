/*
 * Holds the GL state for drawing a YUV frame from separate Y, U and V plane buffers: the shader
 * program with its attribute and texture handles, and direct, native-order buffers that describe a
 * quad covering the whole viewport. The quad is drawn as two triangles through six indices into
 * four corners. checkGlError turns a pending GL error into a log line and an exception.
 */
package app.render.yuv;

import android.opengl.GLES20;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

import timber.log.Timber;

/**
 * The plane buffers, the shader program and its handles, and a full-screen quad made of two
 * triangles.
 */
public class YuvGlRenderer implements YuvRenderer {
    public int width;
    public int height;
    public ByteBuffer yBuffer;
    public ByteBuffer uBuffer;
    public ByteBuffer vBuffer;
    public boolean waitingForFrame;

    public int program;
    public int positionHandle;
    public int texCoordHandle;
    public int yTextureHandle;
    public int uTextureHandle;
    public int vTextureHandle;

    /** Corners as x, y, z: top left, bottom left, bottom right, top right. */
    public final float[] vertices = {-1f, 1f, 0f, -1f, -1f, 0f, 1f, -1f, 0f, 1f, 1f, 0f};
    /** Texture coordinates of the same corners; the texture's first row is the picture's top. */
    public final float[] texCoords = {0f, 0f, 0f, 1f, 1f, 1f, 1f, 0f};
    /**
     * Triangles top-left, bottom-left, bottom-right and top-left, bottom-right, top-right together
     * cover the quad.
     */
    public final short[] indices = {0, 1, 2, 0, 2, 3};

    public final FloatBuffer vertexBuffer = floatBuffer(vertices);
    public final FloatBuffer texCoordBuffer = floatBuffer(texCoords);
    /**
     * GL reads vertex data from direct buffers in native byte order.
     */
    public final ShortBuffer indexBuffer = ByteBuffer.allocateDirect(indices.length * 2)
            .order(ByteOrder.nativeOrder()).asShortBuffer().put(indices);

    public YuvGlRenderer() {
        // put advanced the index buffer's position to 6; it goes back to 0 so that GL reads the
        // indices from the first one.
        indexBuffer.position(0);
    }

    private static FloatBuffer floatBuffer(float[] values) {
        FloatBuffer buffer = ByteBuffer.allocateDirect(values.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        buffer.put(values).position(0);
        return buffer;
    }

    /**
     * Logs and throws when the last GL call failed.
     */
    public void checkGlError(String op) {
        // glGetError returns and clears one error flag per call, so each check reports at most one
        // error.
        int error = GLES20.glGetError();
        if (error != GLES20.GL_NO_ERROR) {
            Timber.e("%s: glError %d", op, error);
            throw new RuntimeException(op + ": glError " + error);
        }
    }
}
