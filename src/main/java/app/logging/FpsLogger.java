/*
 * The calls stream events are counted through; DebugLogger tallies them and posts the counts each
 * second while a render type is set, and ReleaseLogger ignores them.
 */
package app.logging;

import app.render.Renderer;

/**
 * Frame statistics of the stream: the socket, the decoder and the renderers report their events here.
 */
public interface FpsLogger {
    void close();

    void setRenderType(Renderer.RenderType renderType);

    /** A data packet body was read from the socket. */
    void tick();

    /** A frame packet was handed on to the decoder. */
    void onFrame();

    void frameReceived();

    void frameMissed();

    void drawStarted();

    void drawFinished();
}
