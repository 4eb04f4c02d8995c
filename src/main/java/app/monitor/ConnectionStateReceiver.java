/*
 * Broadcast receiver that turns core state intents into session state and bus events. Any
 * IOException extra is logged first, whatever the action. For the core state action it reads STATE
 * and SUB_STATE, defaulting each to NONE, and publishes the state as Session.socketState. A
 * disconnect stops the frame tracker, drops the keep-alive monitor, posts a disconnected event and
 * empties the buffer pool; a connect completion starts the keep-alive and frame report timers,
 * then posts a connect complete event.
 */
package app.monitor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import app.engine.Session;
import app.net.socket.ByteBufferPool;
import app.net.socket2.BusEvent;
import app.net.socket2.FrameReportTask;
import app.net.socket2.FrameTracker;
import app.net.socket2.KeepAliveMonitor;
import app.net.socket2.KeepAliveTask;
import app.net.socket2.SocketState;
import app.net.socket2.StateEvent;

import java.io.IOException;
import java.util.Timer;
import org.greenrobot.eventbus.EventBus;
import timber.log.Timber;
import core.common.debug.check.assertion.Assert;

/**
 * Receives notifications about connection state
 */
public class ConnectionStateReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
      {
        final String action = intent.getAction();
        if (null == action)
          {
            Timber.wtf("null Action. ignore it", new Object[0]);
            return;
          }
        final Bundle extras = intent.getExtras();
        // A missing bundle or key leaves e null, which skips the log line below and is what the
        // disconnected event then carries.
        final IOException e = extras != null ? (IOException)extras.get("IOException") : null;
        if (null != e)
          {
            final Throwable cause = e.getCause();
            Timber.e("[ %s ] %s", e.getMessage(), cause != null ? cause.getMessage() : "N/A");
          }
        // compareTo returns 0 only for an exact, case-sensitive match, so any other action is
        // ignored after the logging above.
        if (0 == action.compareTo("com.jalvalio.ntwomon.CORE_STATE"))
          {
          
            SocketState socketState = null;
          
            if (null == (socketState = (extras != null ? (SocketState)extras.get("STATE") : null)))
            	socketState = SocketState.NONE;

            SocketState.SocketSubState sub = null;

            if (null == (sub = (extras != null ? (SocketState.SocketSubState)extras.get("SUB_STATE") : null)))
            	sub = SocketState.SocketSubState.NONE;     

            // subState is written on the state constant itself, so every holder of that constant
            // sees it until the next broadcast overwrites it.
            socketState.subState = sub;
            Session.socketState = socketState;
           
            Timber.i("enter id : %s", socketState );
        
         
            // The cases use ordinal values, so they depend on the declaration order of
            // SocketState's constants; any other ordinal does nothing.
            switch (socketState.ordinal())
              {
                case 1:
                  // socket disconnected
                  final Object role = intent.getExtras().get("ROLE");

                  Timber.e("Rcv socket ( %s ) disconnected Intent (sub state : %s )", (role != null) ? role : "UNKNOWN", socketState.subState);

                  //끊어진 다음에 초기화
                  final FrameTracker frameTracker = Session.frameTracker;
                  if (frameTracker != null)
                	  frameTracker.stopTimer();
                  
                  final KeepAliveMonitor keepAliveMonitor = Session.keepAliveMonitor;
                  if (keepAliveMonitor != null)
                    {
                      keepAliveMonitor.reset();
                    }
                  
                  // Nulling the reference makes the connect complete branch build a new monitor
                  // and attach it to the transport.
                  Session.keepAliveMonitor = null;
                  final StateEvent stateEvent = new StateEvent(BusEvent.EVENT_BUS_SOCKET_DISCONNECTED, e);
                  EventBus.getDefault().post( stateEvent);
                  // drain the buffer pool
                  while (ByteBufferPool.POOL.acquire() != null)
                    {
                      
                    }
                  
                  break;
                case 2:
                  // socket connect complete
                	
                	/* Store the KeepAliveMonitor reference */
                	if (Session.keepAliveMonitor == null)
                	  {
        			    Session.keepAliveMonitor = new KeepAliveMonitor();
        			    Session.transport.keepAliveMonitor = Session.keepAliveMonitor;
                	  }
                	
                	KeepAliveMonitor monitor = Session.keepAliveMonitor;
                	// A new Timer is made on every connect complete; the first keep-alive task
                	// runs after timeoutMillis and then repeats every timeoutMillis.
                	monitor.timer = new Timer();
                	monitor.timer.schedule(new KeepAliveTask(monitor), monitor.timeoutMillis, monitor.timeoutMillis);
                	
                	FrameTracker tracker = Session.frameTracker;
                	// Session.frameTracker is dereferenced without a check and must be set before a
                	// connect completes.
                	tracker.connection = Session.pipeline.controlThread;
                	Assert.isTrue(null, tracker.connection != null);
                	/* Create a Timer object for the FrameTracker */
                	tracker.timer = new Timer();
                	// reportPeriod serves as both the first delay and the fixed period, in
                	// milliseconds.
                	tracker.timer.scheduleAtFixedRate(new FrameReportTask(tracker), tracker.reportPeriod, tracker.reportPeriod);

                	 // The connect event is posted only after both timers are scheduled.
                	 StateEvent connectEvent = new StateEvent(BusEvent.EVENT_BUS_SOCKET_CONNECT_COMPLETE);
	                 EventBus.getDefault().post( connectEvent );
	                 
	            	break;		
                default:
                  break;
              }
          }
      }
  }
