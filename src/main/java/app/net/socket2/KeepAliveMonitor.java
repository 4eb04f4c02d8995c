package app.net.socket2;

import app.engine.Session;

import java.util.Timer;

public class KeepAliveMonitor {

    public final int maxMissed;
    public final int timeoutMillis;

    public int missedCount;
    public boolean received;
    public Timer timer;

    /**
     * Limits are read once from Session.display and stay fixed for this monitor's life.
     */
    public KeepAliveMonitor() {
        c.d.e.b.a.a_2.a(Session.display);
        maxMissed = Session.display.keepAliveRetries;
        timeoutMillis = Session.display.keepAliveTimeout;
    }

    /**
     * This leaves timer null, so a new Timer is needed to restart.
     */
    public synchronized void reset() {
        if (timer != null) {
            timer.purge();
            timer.cancel();
            timer = null;
        }
        missedCount = 0;
        received = false;
    }
}
