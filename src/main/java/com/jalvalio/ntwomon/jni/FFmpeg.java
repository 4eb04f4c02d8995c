/*
 * Loads the FFmpeg shared libraries and native-lib, and declares the native methods that Java code
 * calls to set up decoding, feed packets, draw or copy frames and track delayed-frame counts.
 * Their work happens entirely in native code.
 */
package com.jalvalio.ntwomon.jni;

import android.graphics.Bitmap;
import android.view.Surface;

import java.nio.ByteBuffer;

public class FFmpeg {

    static {
        // Runs once, when the class is first initialized, with native-lib loaded last. A library
        // that cannot be found throws UnsatisfiedLinkError, and every native method of this class
        // is then unusable.
        System.loadLibrary("avutil");
        System.loadLibrary("swresample");
        System.loadLibrary("avcodec");
        System.loadLibrary("avformat");
        System.loadLibrary("swscale");
        System.loadLibrary("avfilter");

        System.loadLibrary("native-lib");
    }


    public native boolean initializeHWAccel(Surface surface, int encodeMode, int width, int height);


    public native boolean initializeSW(int encodeMode, int width, int height);

    public native boolean draw(Bitmap bm, int w, int h);
    public native boolean drawSurface();
    public native boolean sendPacket(int sequence, byte[] data, int offset, int length);
    public native boolean getYUV420(ByteBuffer y, ByteBuffer u, ByteBuffer v);
    public native void finale();

    public native int getDelayedRenderCount();
    public native void decreaseDelayedFrameCount();
    public native void increaseDelayedFrameCount();
    public native int getDelayedFrameCount();
    public native void resetDelayedFrameCount();
    public native void setExtraData(int length, byte[] data, int offset);
}
