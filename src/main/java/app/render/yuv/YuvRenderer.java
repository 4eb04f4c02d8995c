package app.render.yuv;

/**
 * Holds the GL state that a YUV view draws its frames with.
 */
public interface YuvRenderer {
}
