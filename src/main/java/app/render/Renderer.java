/*
 * Common controls for video renderers, each shown through a SurfaceView.
 */
package app.render;

import android.view.SurfaceView;

public interface Renderer {
    void stop();

    void start();

    SurfaceView getView();

    enum RenderType {HWACCEL, GLES, BITMAP}

    RenderType getRenderType();

    void setVisible(int visibility);
}
