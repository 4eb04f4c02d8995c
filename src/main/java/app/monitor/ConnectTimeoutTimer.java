/*
 * Countdown used as a connect timeout: ticks only log, and when time runs out it stops the
 * session's frame tracker, resets the keep-alive monitor and the pipeline, then swaps the progress
 * indicator for a connection failure dialog.
 */
package app.monitor;

import android.os.CountDownTimer;

import app.engine.Session;
import app.net.socket2.FrameTracker;
import app.net.socket2.KeepAliveMonitor;

import com.jalvalio.ntwomon.MainActivity;
import timber.log.Timber;

public class ConnectTimeoutTimer extends CountDownTimer
  {
    public final MainActivity activity;

    public ConnectTimeoutTimer(final MainActivity activity, final long millisInFuture, final long countDownInterval)
      {
        // Both times are in milliseconds; onFinish runs once after millisInFuture unless the timer
        // is cancelled first.
        super(millisInFuture, countDownInterval);
        this.activity = activity;
      }

    @Override
    public void onFinish()
      {
        Timber.i("connect timeout, will show connection failure alert", new Object[0]);
        /* Stop the FrameTracker timer */
    	FrameTracker frameTracker = Session.frameTracker;
    	if( frameTracker != null ){
    		frameTracker.stopTimer();
    	}
    	final KeepAliveMonitor keepAliveMonitor = Session.keepAliveMonitor;
        if (keepAliveMonitor != null) 
          {
            keepAliveMonitor.reset();
          }
        // Cleared after the reset so that the next connect complete broadcast builds a fresh
        // monitor.
        Session.keepAliveMonitor = null;
        Session.pipeline.stop();
        this.activity.hideConnectingProgress();
        this.activity.showConnectionDialog(Session.translate("S0041"), Session.translate("S0043"), Session.translate("S0004"));
      }

    @Override
    public void onTick(long millisUntilFinished) {
        Timber.v("ticking", new Object[0]);
    }
}
