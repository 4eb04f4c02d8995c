/*
 * An FpsLogger in which every method does nothing, so events can be reported without effect: no
 * counting, no timer and no EventBus post.
 */
package app.diag;

import app.logging.FpsLogger;
import app.render.Renderer;

/**
 * Release mode shows no statistics, so every event is ignored.
 */
public class ReleaseLogger implements FpsLogger {
    @Override
    public void close() {}

    @Override
    public void setRenderType(Renderer.RenderType renderType) {}

    @Override
    public void tick() {}

    @Override
    public void onFrame() {}

    @Override
    public void frameReceived() {}

    @Override
    public void frameMissed() {}

    @Override
    public void drawStarted() {}

    @Override
    public void drawFinished() {}
}
