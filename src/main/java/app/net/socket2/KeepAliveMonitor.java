/*
 * Shared state for the keep-alive check. A received flag and a count of missed checks are read and
 * updated by KeepAliveTask; the retry limit and timeout come from Session.display at construction.
 */
package app.net.socket2;

import app.engine.Session;

import java.util.Timer;
import core.common.debug.check.assertion.Assert;

public class KeepAliveMonitor {

    public final int maxMissed;
    public final int timeoutMillis;

    public int missedCount;
    public boolean received;
    public Timer timer;

    public KeepAliveMonitor() {
        Assert.isTrue(null, Session.display != null);
        maxMissed = Session.display.keepAliveRetries;
        timeoutMillis = Session.display.keepAliveTimeout;
    }

    /**
     * Cancels any timer and clears both counters, so the next check starts from zero misses.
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
