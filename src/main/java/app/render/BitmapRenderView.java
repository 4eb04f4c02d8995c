/*
 * Renders decoded video frames onto a SurfaceView from a dedicated thread at up to about 60 frames
 * per second, drawing each frame into a new bitmap and posting it to the surface. The surface
 * callbacks control the thread's lifetime: creation starts it if none is running, destruction
 * stops it, and start() restarts it. The renderThread field also serves as the loop's stop signal,
 * while the running flag lets stop() wait until the loop has actually exited.
 */
package app.render;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.os.SystemClock;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import app.engine.Session;
import timber.log.Timber;

public class BitmapRenderView extends SurfaceView implements SurfaceHolder.Callback, Runnable, Renderer {

    public final SurfaceHolder holder;
    /**
     * Setting this to null ends the render loop even if the interrupt flag is cleared.
     */
    public volatile Thread renderThread;
    public volatile boolean running = false;
    /**
     * Taken from the view's transform in surfaceCreated and applied to every drawn frame.
     */
    public Matrix matrix;


    public BitmapRenderView(Context context) {
        super(context);
        holder = getHolder();
        holder.addCallback(this);
    }

    @Override
    public synchronized void stop() {
        if (null != renderThread) {
            renderThread.interrupt();
            // Clearing the reference makes the loop condition fail and lets surfaceCreated or
            // start create a new thread.
            renderThread = null;

            // wait up to 30 seconds for the render loop to finish
            int wait_for_exit = 300;
            while (running && wait_for_exit-- > 0)
                SystemClock.sleep(100);
        }
    }

    @Override
    public void start() {
        // Stopping first waits for any earlier loop, so two loops do not normally draw to the
        // surface at once.
        stop();
        Timber.w("startRender");
        renderThread = new Thread(this, "Bitmap Render Thread");
        renderThread.start();
    }

    @Override
    public Renderer.RenderType getRenderType() {
        return Renderer.RenderType.BITMAP;
    }

    @Override
    public void run() {
        Bitmap bmp;

        long start_video_time;
        long remain_time = 0L;

        running = true;
        while (null != renderThread && !Thread.currentThread().isInterrupted()) {
            start_video_time = SystemClock.elapsedRealtime();
            try {
                // Until layout gives the view a size there is no bitmap to draw into.
                if (0 == Session.ffmpeg.getDelayedRenderCount() || 0 == getWidth() || 0 == getHeight()) {
                    Session.logger.frameMissed();
                    // continue still runs the finally block, so a skipped frame waits out the
                    // frame interval instead of spinning.
                    continue;
                } else
                    Session.logger.frameReceived();

                // A new ARGB_8888 bitmap at the view's current size is created and recycled every
                // frame, so a resize takes effect on the next frame.
                bmp = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
                boolean video_valid = Session.ffmpeg.draw(bmp, bmp.getWidth(), bmp.getHeight());
                if (video_valid) {
                    Canvas canvas = holder.lockCanvas(null);
                    if (canvas != null) {
                        canvas.drawBitmap(bmp, matrix, null);
                        holder.unlockCanvasAndPost(canvas);
                    } else
                        Timber.wtf("lockCanvas failed");
                }
                bmp.recycle();
            } finally {
                // keep the loop at about 60 frames per second
                remain_time = (long) (1000.0F / 60.0F - (SystemClock.elapsedRealtime() - start_video_time));
                // 1000/60 is about 16.67 ms. A frame that took 5 ms leaves 11.67 ms, which
                // truncates to an 11 ms sleep; a frame over budget does not sleep.
                if (remain_time > 0)
                    SystemClock.sleep(remain_time);
            }
        }
        // Cleared only after the loop has ended, which is the condition stop() polls for.
        running = false;
    }

    @Override
    public void setVisible(int visibility) {
        setVisibility(visibility);
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        Timber.i("surfaceChanged");
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        Timber.i("surfaceCreated");
        matrix = this.getMatrix();
        if (null == renderThread) {
            renderThread = new Thread(this, "Bitmap Render Thread");
            renderThread.start();
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Stopping here waits for the loop to exit before the surface is released, so no frame is
        // drawn to a destroyed surface.
        stop();
        Timber.i("surfaceDestroyed");
    }

    @Override
    public SurfaceView getView() {
        return this;
    }

}
