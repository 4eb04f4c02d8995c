/*
 * Tallies stream events in atomic counters that callers bump through the FpsLogger methods. The
 * first setRenderType starts a timer thread that runs report every second, after a one-second
 * delay. report swaps each counter back to zero and posts one formatted text on the default
 * EventBus. close clears the render type and cancels the timer, so a later setRenderType starts a
 * fresh timer. While no render type is set, report returns before resetting anything, so the
 * counters keep growing until reporting resumes.
 */
package app.diag;

import android.os.SystemClock;

import app.logging.FpsLogger;
import app.net.socket2.BusEvent;
import app.net.socket2.StateEvent;
import app.render.Renderer;

import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import org.greenrobot.eventbus.EventBus;

/**
 * Counts the stream's events. While a render type is set, the counts of the last second are
 * posted once a second as an EVENT_BUS_FPS text, which the screen shows in its fps view.
 */
public class DebugLogger implements FpsLogger {
    public final AtomicInteger packets = new AtomicInteger();
    public final AtomicInteger frames = new AtomicInteger();
    public final AtomicInteger received = new AtomicInteger();
    public final AtomicInteger missed = new AtomicInteger();
    public final AtomicInteger draws = new AtomicInteger();
    public final AtomicLong drawTime = new AtomicLong();
    /**
     * Time of the latest drawStarted, in elapsedRealtime milliseconds; drawFinished measures the
     * draw's length from it.
     */
    public long drawStart;
    /**
     * Null turns reporting off; report copies it into a local once, so a close on another thread
     * cannot null it in the middle of formatting.
     */
    public Renderer.RenderType renderType;
    public Timer timer;

    @Override
    public synchronized void close() {
        renderType = null;
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    @Override
    public synchronized void setRenderType(Renderer.RenderType renderType) {
        this.renderType = renderType;
        // Only the first call after construction or close makes a timer; later calls only change
        // the type named in the text.
        if (timer == null) {
            timer = new Timer("FPS Logger");
            timer.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    report();
                }
            }, 1000, 1000);
        }
    }

    /**
     * Posts the counts since the last report and starts counting again from zero.
     */
    public void report() {
        Renderer.RenderType type = renderType;
        if (type == null) {
            return;
        }
        // draws and drawTime are taken together so the mean matches its count: 30 draws over 450
        // ms shows "draw 30 fps, 15 ms", and zero draws shows 0 ms instead of dividing by zero.
        int drawn = draws.getAndSet(0);
        long time = drawTime.getAndSet(0);
        // The values are per-second rates because report runs once a second and resets each
        // counter as it reads it.
        String text = String.format(Locale.US, "%s\nrecv %d pkt/s, decode %d fps\nrender %d fps, miss %d\ndraw %d fps, %d ms",
                type, packets.getAndSet(0), frames.getAndSet(0), received.getAndSet(0), missed.getAndSet(0),
                drawn, drawn == 0 ? 0 : time / drawn);
        EventBus.getDefault().post(new StateEvent(BusEvent.EVENT_BUS_FPS, text));
    }

    @Override
    public void tick() {
        packets.incrementAndGet();
    }

    @Override
    public void onFrame() {
        frames.incrementAndGet();
    }

    @Override
    public void frameReceived() {
        received.incrementAndGet();
    }

    @Override
    public void frameMissed() {
        missed.incrementAndGet();
    }

    @Override
    public void drawStarted() {
        drawStart = SystemClock.elapsedRealtime();
    }

    @Override
    public void drawFinished() {
        draws.incrementAndGet();
        // The elapsed milliseconds add to a running sum, which report divides by draws to get the
        // mean.
        drawTime.addAndGet(SystemClock.elapsedRealtime() - drawStart);
    }
}
