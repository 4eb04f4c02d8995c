/*
 * Runs after a connection attempt ends: it hides the progress indicator and stops the pipeline,
 * then either shows a failure dialog or restarts the pipeline. A dialog is shown only when the
 * socket state is not connect complete and an exception was given. Otherwise the pipeline starts
 * again if the activity is resumed, and nothing but a log line happens when it is not.
 */
package app.monitor;

import com.jalvalio.ntwomon.MainActivity;

import app.engine.Session;
import app.net.socket2.SocketState;

import java.io.IOException;
import timber.log.Timber;

public class ConnectionFailureRunnable implements Runnable
  {
    public final MainActivity mainActivity;
    public final IOException exception;

    public ConnectionFailureRunnable(MainActivity activity, IOException exception)
      {
        this.mainActivity = activity;
        this.exception = exception;
      }

    @Override
    public void run()
      {
        this.mainActivity.hideConnectingProgress();
        
        // The pipeline is stopped on every path, so the restart branch below always begins from a
        // stopped pipeline.
        Session.pipeline.stop();
        
            //connection is not completed and failed with an error
            if ((Session.socketState != SocketState.SOCKET_CONNECT_COMPLETE) && (this.exception != null))
              {
                Timber.d("will show connection failure alert", new Object[0]);
                String szTitle = Session.translate("S0041");
                
                String errorString = this.exception.getLocalizedMessage();
                // A case-insensitive match against S0046 or S0045 swaps the title to S0044. An
                // exception without a message keeps the S0041 title.
                if (errorString != null && (errorString.compareToIgnoreCase(Session.translate("S0046")) == 0 || errorString.compareToIgnoreCase(Session.translate("S0045")) == 0))
                	szTitle = Session.translate("S0044");
                
                // The dialog message is the exception's localized text, which may be null.
                mainActivity.showConnectionDialog(szTitle, this.exception.getLocalizedMessage(), Session.translate("S0004"));
              }
            else if (this.mainActivity.lifecycleState == MainActivity.LifecycleState.ON_RESUMED)
              {
                try
                  {
                     // A failed start is only logged; no dialog is shown and no retry is scheduled
                     // here.
                     Session.pipeline.start();
                    Timber.v("connection manager started", new Object[0]);
                  }
                catch (IOException e)
                  {
                    Timber.d(e, "failed to start connection manager", new Object[0]);
                  }
              }
            else
              {
               Timber.d("activity paused. do not start network connection", new Object[0]);
              }
      }
  }
