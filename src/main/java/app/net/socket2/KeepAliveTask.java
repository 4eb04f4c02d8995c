/*
 * Timer task that checks the keep-alive state once per run. A packet seen since the last run
 * clears the miss count. Otherwise the count rises until it reaches maxMissed, and the next silent
 * run broadcasts a keep-alive disconnect and resets the monitor. For example, with maxMissed 3,
 * the fourth silent run in a row triggers the disconnect.
 */
package app.net.socket2;

import android.content.Intent;

import app.engine.Session;

import java.util.TimerTask;
import timber.log.Timber;

public class KeepAliveTask extends TimerTask {

    public final KeepAliveMonitor monitor;

    public KeepAliveTask(KeepAliveMonitor monitor) {
        this.monitor = monitor;
    }

    @Override
    public void run() {
        KeepAliveMonitor keepAlive = this.monitor;
        if (keepAlive.received) {
            keepAlive.received = false;
            keepAlive.missedCount = 0;
            return;
        }
        if (keepAlive.missedCount < keepAlive.maxMissed) {
            Timber.v("number of missing keep alive packet : %d", ++keepAlive.missedCount);
        } else {
            if (Session.bus != null) {
                Session.bus.sendBroadcast(new Intent("com.jalvalio.ntwomon.CORE_STATE")
                        .putExtra("STATE", SocketState.SOCKET_DISCONNECTED)
                        .putExtra("SUB_STATE", SocketState.SocketSubState.KEEPALIVE_TIMEOUT));
            }
            // Cancels the monitor's timer, stopping further runs of this task until a new timer is
            // set.
            monitor.reset();
        }
    }
}
