/*
 * Turns up to two pointers of this view's touch gestures into remote touch contacts and streams
 * them over the session's data socket. onTouchEvent runs on the UI thread and writes each pointer
 * into a slot of touchPoints, with a phase and coordinates scaled to Session.contactRange.
 * TouchSender runs on a Timer every 20 ms: it snapshots the occupied slots into a TouchReport,
 * posts the report to the data socket's write handler, and then advances each slot's phase through
 * updateTouches. Both threads change touchPoints, activeTouchCount and touchTimer under touchLock,
 * and the timer stops itself once nothing is left to send.
 */
package com.jalvalio.ntwomon.screen.input;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import core.common.debug.check.assertion.Assert;
import app.engine.Session;
import app.net.socket.SocketThread;
import app.protocol.ProtocolManager;
import device.protocol.model.TouchEvent;
import device.protocol.model.TouchPhase;
import device.protocol.model.TouchReport;

import java.util.Timer;
import java.util.TimerTask;
import timber.log.Timber;

/**
 * 터치 이벤트를 처리한다.
 */
public class FrameLayoutEx extends FrameLayout {

    /**
     * Null while no sender is running. ACTION_DOWN sets it under touchLock, and TouchSender.run
     * clears it when it stops itself.
     */
    public Timer touchTimer;
    /**
     * When true, onTouchEvent hands events to FrameLayout, and a sent MOVED touch is turned into
     * STATIONARY so that held touches drain out over the following ticks.
     */
    public boolean suspended;
    /**
     * Counts occupied slots. ACTION_DOWN sets it to the pointer count capped at 2,
     * ACTION_POINTER_DOWN raises it, and updateTouches lowers it once an ENDED touch has been
     * sent.
     */
    public int activeTouchCount = 0;
    public byte maxTouches;
    final public Object touchLock = new Object();
    /**
     * Indexed by slot rather than by pointer id, and null marks a free slot. A pointer is found
     * again by contactId, which is its pointer id plus one.
     */
    public TouchEvent touchPoints[];

    public FrameLayoutEx(final Context context) {
        super(context);
        initTouchState();
    }

    public class TouchSender extends TimerTask {
        /**
         * Per-tick copies of touchPoints with the same indexes, so that updateTouches can map each
         * sent entry back to its slot.
         */
        public TouchEvent[] pendingTouches;
        public int pendingCount;

        /**
         * Moves each touch forward one phase after a report has been sent: BEGAN becomes MOVED,
         * STATIONARY becomes ENDED, and ENDED frees the slot and lowers activeTouchCount. The
         * index in toUpdate is the same as the slot in touchPoints. A sent BEGAN touch becomes
         * MOVED only while the live one is still BEGAN, so a lift since the snapshot is kept.
         */
        public final void updateTouches(TouchEvent[] toUpdate) {
            synchronized (touchLock) {
                for (int i = 0; i < toUpdate.length; i++) {
                    if (toUpdate[i] == null)
                        continue;

                    if (toUpdate[i].phase == TouchPhase.BYPD_TOUCH_BEGAN
                            && touchPoints[i].phase == TouchPhase.BYPD_TOUCH_BEGAN) {
                        touchPoints[i].setPhase(TouchPhase.BYPD_TOUCH_MOVED);
                    } else if (toUpdate[i].phase == TouchPhase.BYPD_TOUCH_STATIONARY) {
                        touchPoints[i].setPhase(TouchPhase.BYPD_TOUCH_ENDED);
                    } else if (toUpdate[i].phase == TouchPhase.BYPD_TOUCH_ENDED) {
                        touchPoints[i].release();
                        touchPoints[i] = null;
                        activeTouchCount--;
                    } else if (toUpdate[i].phase == TouchPhase.BYPD_TOUCH_MOVED) {
                        // A sent MOVED touch stays MOVED and is resent every tick with its latest
                        // position until it is lifted. While suspended it goes MOVED, STATIONARY,
                        // ENDED, freed over three more ticks.
                        if (suspended) {
                            touchPoints[i].setPhase(TouchPhase.BYPD_TOUCH_STATIONARY);
                        }
                    }
                    // Releases the snapshot copy retained in run. The live touch in touchPoints is
                    // released separately, in the ENDED branch.
                    toUpdate[i].release();
                    toUpdate[i] = null;
                }
            }
        }

        public void run() {
            int touchCount = 0;

            // A fresh array is built each tick because the report keeps a reference to it after
            // being posted.
            pendingTouches = new TouchEvent[touchPoints.length];

            for (int i = 0; i < touchPoints.length; i++) {
                if (touchPoints[i] == null) {
                    pendingTouches[i] = null;
                } else {
                    // The copy fixes this tick's phase and position while the UI thread keeps
                    // changing touchPoints. Each retain here is matched by the release in
                    // updateTouches.
                    pendingTouches[i] = TouchEvent.copyOf(touchPoints[i]);
                    pendingTouches[i].retain();
                    touchCount++;
                    Assert.isTrue("to send : " + pendingTouches[i].toString()
                                    + ", last event : " + touchPoints[i].toString(),
                            touchPoints[i].phase != TouchPhase.BYPD_TOUCH_UNKNOWN
                    );
                }
            }

            // Zero means no slot is occupied, so no report is built and no phase is advanced.
            pendingCount = touchCount;
            if (pendingCount != 0) {
                ProtocolManager transport = Session.transport;
                // The pool yields null when it is empty, and only then is a new report allocated.
                TouchReport report = TouchReport.pool.acquire();
                if (report == null) {
                    report = new TouchReport(pendingTouches);
                    Timber.d("DATA_TOUCH_EVENT allocated");
                } else {
                    report.initialize(pendingTouches);
                }
                if (transport.dataSocket != null) {
                    Timber.v(report.toString());
                    SocketThread socket = transport.dataSocket;
                    boolean sent = false;
                    // While the socket is not connected, queued reports are dropped and this one
                    // is released. updateTouches still runs afterwards, so the touches advance and
                    // the lost phases are never resent.
                    if (socket.status != SocketThread.SocketStatus.STATUS_CONNECTED) {
                        socket.writeHandler.removeCallbacksAndMessages(null);
                    } else {
                        // hand the report over to the data socket thread
                        Message message = Message.obtain();
                        message.what = 1;
                        // The write handler receives the report in obj and its message id in arg1.
                        // From this point the handler owns the report, so it is not released here.
                        message.arg1 = report.header.messageId.getValue();
                        message.obj = report;
                        socket.writeHandler.sendMessage(message);
                        sent = true;
                    }
                    if (!sent) {
                        report.release();
                    }
                } else {
                    Timber.w("data socket is not initialized. (or already de-initialized)");
                    report.release();
                }
                updateTouches(pendingTouches);
            }
            // The timer stops itself once a tick finds nothing to send and no touches are active.
            // The next ACTION_DOWN starts a new timer. The lock keeps an ACTION_DOWN from finding
            // this timer just before it stops.
            synchronized (touchLock) {
                if (pendingCount == 0 && activeTouchCount == 0 && touchTimer != null) {
                    touchTimer.cancel();
                    touchTimer.purge();
                    touchTimer = null;
                }
            }
        }
    }

    public FrameLayoutEx(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        initTouchState();
    }

    public FrameLayoutEx(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        initTouchState();
    }

    public FrameLayoutEx(final Context context, final AttributeSet attrs, final int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initTouchState();
    }

    /**
     * The slot count comes from Session.contactRange.activeContactCountMax.
     */
    public final void initTouchState() {
        // Called by every constructor, so Session.contactRange must already be set when the view
        // is created. The byte count bounds how many slots exist.
        maxTouches = Session.contactRange.activeContactCountMax;
        touchPoints = new TouchEvent[maxTouches];
        suspended = false;
    }

    public void suspend() {
        suspended = true;
        Timber.d(" enter");
    }


    /**
     * 뷰 좌표를 0 에서 원격 좌표 최대값 사이의 위치로 변환
     */
    public final short toRemoteX(float x) {
        // Layout params must hold a fixed pixel width and height, because the view size is read
        // from them rather than measured. A width of 0 would throw ArithmeticException.
        ViewGroup.LayoutParams params = getLayoutParams();
        Assert.isTrue(null, params.height != LayoutParams.MATCH_PARENT);
        Assert.isTrue(null, params.height != LayoutParams.WRAP_CONTENT);
        Assert.isTrue(null, params.width != LayoutParams.MATCH_PARENT);
        Assert.isTrue(null, params.width != LayoutParams.WRAP_CONTENT);

        // Example with xPosMax 4095 and width 1080: x 540.4 rounds to 540, and 540*4095/1080 gives
        // 2047. A touch left of the view yields a negative value, which clamps to 0, and one past
        // the right edge clamps to xPosMax.
        int ret = Math.round(x) * Session.contactRange.xPosMax / params.width;

        if (ret < 0) {
            return 0;
        } else if (ret > Session.contactRange.xPosMax) {
            return Session.contactRange.xPosMax;
        } else {
            return (short) ret;
        }
    }

    public final short toRemoteY(float y) {
        ViewGroup.LayoutParams params = getLayoutParams();
        Assert.isTrue(null, params.height != LayoutParams.MATCH_PARENT);
        Assert.isTrue(null, params.height != LayoutParams.WRAP_CONTENT);
        Assert.isTrue(null, params.width != LayoutParams.MATCH_PARENT);
        Assert.isTrue(null, params.width != LayoutParams.WRAP_CONTENT);

        // Same scaling on the vertical axis, dividing by params.height and clamping to yPosMax.
        int ret = Math.round(y) * Session.contactRange.yPosMax / params.height;
        if (ret < 0) {
            return 0;
        } else if (ret > Session.contactRange.yPosMax) {
            return Session.contactRange.yPosMax;
        } else {
            return (short) ret;
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // No touch is tracked while suspended, and the slots already held drain through the timer.
        if (suspended) {
            return super.onTouchEvent(ev);
        }

        int action = ev.getActionMasked();
        int actionIndex = ev.getActionIndex();

        switch (action & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                Timber.d(" ACTION_DOWN CID %d", ev.getPointerId(actionIndex) + 1);

                // Only the first two pointers are tracked. Contact ids are the pointer id plus
                // one, so pointer 0 is sent as 1. The count and the timer are set under the lock
                // that the timer thread holds when it lowers the count or stops itself.
                synchronized (touchLock) {
                    // Slots from index 0 up are overwritten with BEGAN touches. More than two
                    // pointers are cut down to two.
                    activeTouchCount = ev.getPointerCount();

                    if (activeTouchCount > 2) {
                        activeTouchCount = 2;
                    }

                    for (int i = 0; i < activeTouchCount; i++) {
                        touchPoints[i] = TouchEvent.obtain(TouchPhase.BYPD_TOUCH_BEGAN,
                                (byte) (ev.getPointerId(i) + 1),
                                toRemoteX(ev.getX(i)),
                                toRemoteY(ev.getY(i)));
                    }

                    // A running timer is reused. A new one sends its first report at once and then
                    // repeats every 20 ms.
                    if (touchTimer == null) {
                        touchTimer = new Timer();
                        touchTimer.schedule(new TouchSender(), 0, 20L);
                    }
                }
                break;
            case MotionEvent.ACTION_MOVE:
                synchronized (touchLock) {
                    // Every slot whose contactId matches the pointer takes its new position as
                    // MOVED. Slots in UNKNOWN are skipped.
                    for (int i = 0; i < ev.getPointerCount(); i++) {
                        for (int j = 0; j < maxTouches; j++) {
                            if ((touchPoints[j] == null)
                                    || touchPoints[j].phase == TouchPhase.BYPD_TOUCH_UNKNOWN
                                    || touchPoints[j].contactId != ev.getPointerId(i) + 1) {
                                continue;
                            }

                            touchPoints[j].set(TouchPhase.BYPD_TOUCH_MOVED,
                                    touchPoints[j].contactId,
                                    toRemoteX(ev.getX(i)),
                                    toRemoteY(ev.getY(i)));
                        }
                    }
                }
                break;
            // Trace of a tap: DOWN puts slot 0 in BEGAN, a tick sends BEGAN and sets MOVED, and UP
            // sets STATIONARY. The next tick sends STATIONARY and sets ENDED, the one after sends
            // ENDED and frees the slot, and the following tick finds nothing and stops the timer.
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                synchronized (touchLock) {
                    for (int i = 0; i < ev.getPointerCount(); i++) {
                        Timber.d(" ACTION_UP CID %d", ev.getPointerId(i) + 1);
                        for (int j = 0; j < maxTouches; j++) {
                            if ((touchPoints[j] == null)
                                    || touchPoints[j].contactId != ev.getPointerId(i) + 1) {
                                continue;
                            }
                            // A touch already lifting or in UNKNOWN keeps its phase and is only
                            // logged.
                            if (touchPoints[j].phase != TouchPhase.BYPD_TOUCH_UNKNOWN
                                    && touchPoints[j].phase != TouchPhase.BYPD_TOUCH_STATIONARY
                                    && touchPoints[j].phase != TouchPhase.BYPD_TOUCH_ENDED) {
                                touchPoints[j].set(TouchPhase.BYPD_TOUCH_STATIONARY,
                                        touchPoints[j].contactId,
                                        toRemoteX(ev.getX(i)),
                                        toRemoteY(ev.getY(i)));
                            } else {
                                Timber.i("TouchID (%d) Invalid Phase (%s)",
                                        touchPoints[j].contactId, touchPoints[j].phase);
                            }
                        }
                    }
                }
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                Timber.d(" ACTION_POINTER_DOWN CID %d", ev.getPointerId(actionIndex) + 1);
                // A third pointer is dropped. Its later moves and lifts match no slot, because its
                // contactId was never stored.
                if (activeTouchCount >= 2) {
                    Timber.w("can not handle more than 2 touch");
                    break;
                } else {
                    // A count of 0 means no gesture is being tracked, so there is no slot state to
                    // add to.
                    if (activeTouchCount == 0) {
                        Timber.wtf("should call ACTION_DOWN first!");
                        break;
                    }
                }

                synchronized (touchLock) {
                    // The first free slot gets the new pointer as a BEGAN touch.
                    for (int i = 0; i < maxTouches; i++) {
                        if (touchPoints[i] != null) {
                            continue;
                        }
                        touchPoints[i] = TouchEvent.obtain(TouchPhase.BYPD_TOUCH_BEGAN,
                                (byte) (ev.getPointerId(actionIndex) + 1),
                                toRemoteX(ev.getX(actionIndex)),
                                toRemoteY(ev.getY(actionIndex)));
                        // When every slot is occupied, nothing is stored and the count stays as it
                        // was.
                        activeTouchCount++;
                        break;
                    }
                }
                break;
            case MotionEvent.ACTION_POINTER_UP: {
                // Only the lifted pointer at actionIndex is marked STATIONARY, and the remaining
                // pointers keep their phases.
                Timber.d(" ACTION_POINTER_UP CID %d", ev.getPointerId(actionIndex) + 1);
                synchronized (touchLock) {
                    for (int i = 0; i < maxTouches; i++) {
                        if (touchPoints[i] == null) {
                            continue;
                        }
                        if (touchPoints[i].contactId != ev.getPointerId(actionIndex) + 1) {
                            continue;
                        }
                        if (touchPoints[i].phase != TouchPhase.BYPD_TOUCH_UNKNOWN
                                && touchPoints[i].phase != TouchPhase.BYPD_TOUCH_STATIONARY
                                && touchPoints[i].phase != TouchPhase.BYPD_TOUCH_ENDED) {
                            touchPoints[i].set(TouchPhase.BYPD_TOUCH_STATIONARY,
                                    touchPoints[i].contactId,
                                    toRemoteX(ev.getX(actionIndex)),
                                    toRemoteY(ev.getY(actionIndex)));
                        } else {
                            Timber.i("TouchID (%d) Invalid Phase (%s)",
                                    touchPoints[i].contactId, touchPoints[i].phase);
                        }
                    }
                }
                break;
            }
            default:
                // Unhandled actions go to FrameLayout. Handled ones return true, which keeps the
                // rest of the gesture coming to this view.
                return super.onTouchEvent(ev);
        }
        return true;
    }

    /**
     * Only delegates to FrameLayout, and onTouchEvent never calls it.
     */
    @Override
    public boolean performClick() {
        return super.performClick();
    }

}
