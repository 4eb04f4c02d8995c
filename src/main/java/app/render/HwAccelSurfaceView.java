/*
 * Runs a polling thread that asks Session.ffmpeg to draw into this SurfaceView, pacing each pass
 * to about 8.33 ms. start launches the thread and sets started. surfaceDestroyed stops the thread,
 * and surfaceCreated relaunches it only after start has run. The first surfaceCreated also posts a
 * display check to the main looper. stop and run share renderThread and running: clearing the
 * field ends the loop, and running tells stop when it has.
 */
package app.render;

import android.content.Context;
import android.os.Handler;
import android.os.SystemClock;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.jalvalio.ntwomon.ScreenActivity;
import app.engine.Session;
import timber.log.Timber;

public class HwAccelSurfaceView extends SurfaceView implements SurfaceHolder.Callback, Runnable, Renderer {
    public volatile Thread renderThread;
    /**
     * Set only by start. surfaceCreated restarts the thread only once rendering has been started.
     */
    public boolean started = false;
    public volatile boolean running;
    public ScreenActivity activity;

    public HwAccelSurfaceView(Context context) {
        super(context);
        getHolder().addCallback(this);
        running = false;
        // The cast requires this view to be built with a ScreenActivity as its context;
        // surfaceCreated later drops the reference after using it once.
        activity = (ScreenActivity) context;
    }

    @Override
    public synchronized void stop() {
        Timber.d("enter");
        if (renderThread != null) {
            renderThread.interrupt();
            renderThread = null;
            // Polls running up to 300 times at 100 ms intervals, so the caller blocks at most
            // about 30 seconds before returning, even if the loop has not ended.
            int wait = 300;
            while (running) {
                if (wait-- <= 0) {
                    break;
                }

                SystemClock.sleep(100);
            }
        }
        Timber.d("exit");
    }

    @Override
    public void start() {
        // Ends any earlier loop before a new thread is created.
        stop();

        Timber.i("startRender");

        renderThread = new Thread(this, "HWAccelerated Render Thread");
        renderThread.start();
        started = true;
    }

    @Override
    public RenderType getRenderType() {
        return RenderType.HWACCEL;
    }

    @Override
    public void run() {
        Timber.d("enter");

        running = true;
        // The loop tests the field as well as the interrupt flag, so stop clearing renderThread
        // ends the loop on its next pass.
        while (renderThread != null && !Thread.currentThread().isInterrupted()) {
            long startTime = SystemClock.elapsedRealtime();

            try {
                int delayedRenderCount = Session.ffmpeg.getDelayedRenderCount();

                // A zero count is logged as a missed frame and skips drawSurface for this pass.
                if (delayedRenderCount == 0) {
                    Session.logger.frameMissed();
                } else {
                    Session.logger.frameReceived();

                    Session.ffmpeg.drawSurface();
                }
            } finally {
                long totalTime = SystemClock.elapsedRealtime() - startTime;
                // Frame period in milliseconds at 120 fps
                long sleepTimeMsec = (long) (8.333333F - totalTime);
                // The cast truncates toward zero: a 3 ms pass gives 5.33, which becomes a 5 ms
                // sleep, while a pass of 8 ms or more gives 0 or less and no sleep.
                if (sleepTimeMsec > 0) {
                    SystemClock.sleep(sleepTimeMsec);
                }
            }
        }
        running = false;
        Timber.d("exit");
    }

    @Override
    public void setVisible(int visibility) {
        setVisibility(visibility);
    }

    @Override
    public SurfaceView getView() {
        return this;
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        Timber.i("surfaceChanged");
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        Timber.i("surfaceCreated");

        final ScreenActivity pending = activity;

        if (pending != null) {
            // Cleared before posting, so only the first surface creation sends the start request
            // or records the missing display.
            activity = null;
            new Handler(pending.getMainLooper()).post(new Runnable() {
                public void run() {
                    if (Session.getActiveDisplay() == null) {
                        Timber.w("selected not found, do not call requestStartDisplay");
                        pending.rendererState = ScreenActivity.RendererState.RENDERER_STATE_DISPLAY_NOT_FOUND;
                    } else {
                        Session.transport.requestStartDisplay();
                        pending.rendererState = ScreenActivity.RendererState.RENDERER_STATE_DISPLAY_FOUND_BUT_NOT_INITIALIZED;
                    }
                }
            });
        }

        // Recreates the thread that surfaceDestroyed stopped, but never a second one.
        if (started && renderThread == null) {
            renderThread = new Thread(this, "HWAccelerated Render Thread");
            renderThread.start();
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        stop();
        Timber.i("surfaceDestroyed");
    }
}
