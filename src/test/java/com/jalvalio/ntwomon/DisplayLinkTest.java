package com.jalvalio.ntwomon;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ConfigurationInfo;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import app.diag.DebugLogger;
import app.diag.ReleaseLogger;
import app.engine.Session;
import app.engine.config.ServerConfig;
import app.net.socket.SocketThread;
import app.net.socket2.SocketState;
import app.net.socket2.SocketState.SocketSubState;
import app.protocol.ProtocolManager;
import app.render.BitmapRenderView;
import app.render.HwAccelSurfaceView;
import app.render.YuvSurfaceView;
import app.render.yuv.YuvGlRenderer;

import com.jalvalio.ntwomon.MainActivity.ConfirmationStates.ConfirmState;
import com.jalvalio.ntwomon.ScreenActivity.RendererState;
import com.jalvalio.ntwomon.huawei.R;
import com.jalvalio.ntwomon.jni.FFmpeg;
import com.jalvalio.ntwomon.screen.input.FrameLayoutEx;

import device.protocol.model.ContactRange;
import device.protocol.model.DisplayState;
import device.protocol.model.ResponseHeader;
import device.protocol.model.TouchEvent;
import device.protocol.model.TouchPhase;

import java.io.IOException;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;
import java.util.List;
import java.util.Timer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowSurfaceView.FakeSurfaceHolder;
import org.robolectric.shadows.ShadowToast;

import pcserver.DisplayServer;

/**
 * The link to the PC-side display server (the stand-in in stubs/) and the screen it feeds. Each
 * test starts where the app does once every start-up requirement is met: Session.initialize().
 */
@RunWith(RobolectricTestRunner.class)
public class DisplayLinkTest {
    /**
     * Controllers and the server are kept in fields rather than locals, so tearDown can close
     * whatever a test left open, even after a failed assertion.
     */
    private ActivityController<MainActivity> main;
    private ActivityController<ScreenActivity> screen;
    private DisplayServer server;

    @After
    public void tearDown() throws Exception {
        // Closes the screen before the MainActivity beneath it, then stops the server. Each is
        // null when the test never created it.
        if (screen != null) {
            screen.close();
        }
        if (main != null) {
            main.close();
        }
        if (server != null) {
            server.stop();
        }
        // socketState is static in Session and would carry into the next test in the shared
        // sandbox, so it is put back to NONE here.
        Session.socketState = SocketState.NONE;
    }

    /** Launches MainActivity offline with these settings and starts listening. */
    private MainActivity listen(String... settings) throws Exception {
        // Settings are JSON members appended after the offline ones. For example, listen("\"show
        // fps view\": true") writes offline() + ", \"show fps view\": true".
        String members = TestSupport.offline();
        for (String setting : settings) {
            members += ", " + setting;
        }
        TestSupport.writeOverride(members);
        main = TestSupport.launch();
        // Size and texture limit are fixed before initialize(). The 1280 width exceeds the 1024
        // limit, which later selects the bitmap renderer, and 1280x800 is the mode the handshake
        // reports back.
        Session.size = new Point(1280, 800);
        Session.maxTextureSize = 1024;
        assertTrue(Session.initialize());
        return main.get();
    }

    /** A PC with one 1280x800 display, not started yet. */
    private DisplayServer pc() {
        // Port 51112 is also the port the silent-socket case dials by hand. The server is kept in
        // the field for count() and tearDown.
        server = new DisplayServer("127.0.0.1", 51112, 1280, 800, "Stand-in Display");
        return server;
    }

    /** Opens the screen that connect-complete starts, over MainActivity, and creates its surface. */
    private ScreenActivity screen() throws Exception {
        // peek leaves the intent queued; get then removes it, so the screen is launched from it
        // exactly once.
        TestSupport.waitFor(() -> shadowOf(main.get()).peekNextStartedActivity() != null);
        Intent intent = shadowOf(main.get()).getNextStartedActivity();
        // MainActivity is paused and stopped, as it would be when covered, before the screen is
        // built from the same intent.
        main.pause().stop();
        screen = Robolectric.buildActivity(ScreenActivity.class, intent).setup();
        // The fake holder creates no surface on its own, so every registered callback is called by
        // hand. Without this the renderer never receives a surface.
        FakeSurfaceHolder holder = (FakeSurfaceHolder) screen.get().renderer.getView().getHolder();
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        return screen.get();
    }

    /** The screen once its stream is open and its renderer started. */
    private ScreenActivity openScreen() throws Exception {
        ScreenActivity activity = screen();
        TestSupport.waitFor(() -> activity.rendererState == RendererState.RENDERER_STATE_DISPLAY_FOUND_AND_INITIALIZED);
        return activity;
    }

    private int count(int id) {
        int n = 0;
        // Every occurrence counts, so each repeated START_DISPLAY adds one.
        for (int received : server.received) {
            n += received == id ? 1 : 0;
        }
        return n;
    }

    /** Runs the main looper for this long. */
    private static void idle(long ms) throws Exception {
        // The deadline is wall-clock time, polled through waitFor, so background socket threads
        // run in real time while the looper is serviced.
        long end = System.currentTimeMillis() + ms;
        TestSupport.waitFor(() -> System.currentTimeMillis() > end);
    }

    private static void touch(View view, int action, float x, float y) {
        // Builds a single-pointer event with pointer id 0, downTime 0 and metaState 0.
        MotionEvent event = MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    /** A touch event of several pointers, each given as id, x and y. */
    private static void touches(View view, int action, int... pointers) {
        // Values are read in triples, so values left over past a multiple of three are ignored.
        // For example, 0,80,50,1,240,150 gives pointer 0 at (80,50) and pointer 1 at (240,150).
        int count = pointers.length / 3;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = pointers[3 * i];
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = pointers[3 * i + 1];
            coords[i].y = pointers[3 * i + 2];
        }
        // After coords come metaState 0, buttonState 0, precision 1 by 1, deviceId 0, edgeFlags 0,
        // source 0 and flags 0.
        MotionEvent event = MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, count, properties,
                coords, 0, 0, 1, 1, 0, 0, 0, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    @Test
    public void connectCompletesHandshakeAndOpensScreen() throws Exception {
        MainActivity activity = listen();
        LinearLayout hidden = activity.findViewById(R.id.hiddenElementWrapper);
        ((MainActivity.TextureSizeRenderer) hidden.getChildAt(0)).onSurfaceCreated(null, null);
        Point size = Session.size;
        // Four modes are offered. 0x0020 is expected back because it ranks first in the order that
        // encodeModePrefersNvencThenOpenH264ThenQsvThenMpeg4 checks.
        pc().encodeModes = 0x0020 | 0x0010 | 0x0004 | 0x0002;
        server.start();
        TestSupport.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        assertEquals(ScreenActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertEquals(SocketState.SOCKET_CONNECT_COMPLETE, Session.socketState);
        assertTrue(server.received.contains(DisplayServer.CONNECT_COMPLETE));
        // The UUID the client sent is the one saved in prefs, and the second launch below must
        // send it again.
        String uuid = server.clientUuid;
        assertEquals(uuid, Session.display.prefs.getString("UUID", null));
        assertEquals(0x0020, server.chosenEncodeMode);
        assertEquals(size.x, server.chosenModes.get(0)[0]);
        assertEquals(size.y, server.chosenModes.get(0)[1]);
        // Closing both lets the second launch start from a fresh activity and a fresh server.
        main.close();
        server.stop();

        // The overrides replace negotiation. Mode 2 is sent even though 0x0020 is offered, and
        // 1920x1200 replaces the 1280x800 device size, with 0 as the third field.
        MainActivity again = listen("\"force set encode mode\": 2",
                "\"virtual display resolution\": {\"width\": 1920, \"height\": 1200}");
        pc().start();
        TestSupport.waitFor(() -> shadowOf(again).peekNextStartedActivity() != null);
        assertEquals(uuid, server.clientUuid);
        assertEquals(2, server.chosenEncodeMode);
        assertArrayEquals(new int[] {1920, 1200, 0}, server.chosenModes.get(0));
    }

    @Test
    public void screenStreamsSelectedDisplayAndFollowsItsState() throws Exception {
        listen("\"show fps view\": true");
        // screenEvents keeps frames coming for the whole test, and bodyDelayMs holds each body
        // back 20 ms after its header.
        pc().screenEvents = 100000;
        server.bodyDelayMs = 20;
        server.start();
        ScreenActivity activity = openScreen();
        assertEquals("Stand-in Display", server.startDisplayName);
        // software decoding; the 1280x800 display is beyond the 1024 texture limit
        assertTrue(activity.renderer instanceof BitmapRenderView);
        DebugLogger logger = (DebugLogger) Session.logger;
        // Waits until the debug logger has counted at least one received packet before looking at
        // queue reports.
        TestSupport.waitFor(() -> logger.received.get() > 0);
        // each body comes 20 ms after its header: the frame-queue report measures that delay
        TestSupport.waitFor(() -> {
            // Each poll moves the shadowed clock 5 ms, so the app's measured delay can rise above
            // zero. report[2] is the field where that delay appears.
            ShadowSystemClock.advanceBy(Duration.ofMillis(5));
            return server.frameQueueReports.stream().anyMatch(report -> report[2] > 0);
        });

        // State 2 gives DIMMED: the picture stays visible with no overlay.
        server.displayChanged(2);
        TestSupport.waitFor(() -> Session.displays.state == DisplayState.BYPD_DISPLAY_STATE_DIMMED);
        assertNull(activity.surfaceFrame.getForeground());
        assertEquals(View.VISIBLE, activity.renderer.getView().getVisibility());
        // State 0 covers the frame with an opaque black foreground (alpha 0xFF), hides the
        // renderer and sends no new START_DISPLAY.
        server.displayChanged(0);
        TestSupport.waitFor(() -> activity.surfaceFrame.getForeground() != null);
        assertEquals(0xFF000000, ((ColorDrawable) activity.surfaceFrame.getForeground()).getColor());
        assertEquals(View.GONE, activity.renderer.getView().getVisibility());
        assertEquals(1, count(DisplayServer.START_DISPLAY));
        // State 1 restarts the stream, so START_DISPLAY is sent a second time and the overlay is
        // cleared.
        server.displayChanged(1);
        TestSupport.waitFor(() -> count(DisplayServer.START_DISPLAY) == 2);
        TestSupport.waitFor(() -> activity.renderer.getView().getVisibility() == View.VISIBLE);
        assertNull(activity.surfaceFrame.getForeground());

        // Pausing sends STOP_DISPLAY, and resuming starts the display a third time.
        screen.pause();
        TestSupport.waitFor(() -> count(DisplayServer.STOP_DISPLAY) == 1);
        screen.resume();
        TestSupport.waitFor(() -> count(DisplayServer.START_DISPLAY) == 3);
    }

    @Test
    public void touchesReachServerInContactRange() throws Exception {
        listen();
        pc().touchContacts = 5;
        server.start();
        View frame = openScreen().surfaceFrame;
        // a 1280x800 display fits the 320x470 screen as 320x200; the PC's range is 0 to 32767
        assertEquals(320, frame.getLayoutParams().width);
        // 320/1280 is a quarter, and 800 times a quarter is 200, which is under 470. So the width
        // is the limiting side.
        assertEquals(200, frame.getLayoutParams().height);
        List<List<DisplayServer.Touch>> reports = server.touchReports;
        // Worked mapping: 80 of 320 and 50 of 200 are both a quarter, and a quarter of 32767
        // truncates to 8191. 240 and 150 give three quarters, 24575; 160 and 100 give half, 16383.
        touch(frame, MotionEvent.ACTION_DOWN, 80, 50);
        TestSupport.waitFor(() -> !reports.isEmpty());
        touch(frame, MotionEvent.ACTION_MOVE, 240, 150);
        // Waits on the x of the latest report, because reports still showing the down may arrive
        // before the move.
        TestSupport.waitFor(() -> reports.get(reports.size() - 1).get(0).x == 24575);
        touch(frame, MotionEvent.ACTION_UP, 160, 100);
        TestSupport.waitFor(() -> reports.get(reports.size() - 1).get(0).phase == 4);
        // Lets any trailing reports arrive before indices are taken from the end of the list.
        idle(100);
        int last = reports.size() - 1;
        // The lift produces two reports: phase 3 at the lift point, then phase 4 with attrib 0.
        // Pointer id 0 appears as contact id 1.
        assertEquals("[phase 1 attrib 7 id 1 at 8191,8191]", reports.get(0).toString());
        assertEquals("[phase 2 attrib 7 id 1 at 24575,24575]", reports.get(last - 2).toString());
        assertEquals("[phase 3 attrib 6 id 1 at 16383,16383]", reports.get(last - 1).toString());
        assertEquals("[phase 4 attrib 0 id 1 at 16383,16383]", reports.get(last).toString());

        // a second finger, then the first lifts and a third comes down: two contacts at most
        int second = MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        touches(frame, MotionEvent.ACTION_DOWN, 0, 80, 50);
        touches(frame, second, 0, 80, 50, 1, 240, 150);
        TestSupport.waitFor(() -> reports.get(reports.size() - 1).size() == 2);
        touches(frame, MotionEvent.ACTION_POINTER_UP, 0, 80, 50, 1, 240, 150);
        TestSupport.waitFor(() -> reports.get(reports.size() - 1).size() == 1);
        // Pointer ids 1 and 2 appear as contact ids 2 and 3. The new finger is in phase 1 at the
        // centre, and the held one is in phase 2 at three quarters.
        touches(frame, second, 1, 240, 150, 2, 160, 100);
        String both = "[phase 1 attrib 7 id 3 at 16383,16383, phase 2 attrib 7 id 2 at 24575,24575]";
        TestSupport.waitFor(() -> reports.stream().anyMatch(report -> both.equals(report.toString())));
    }

    @Test
    public void liftBetweenReportAndPhaseUpdateStillEndsTouch() {
        // The contact range is set directly so no server is needed, and the frame gets the same
        // 320x200 size as the screen's.
        Session.contactRange = new ContactRange(ByteBuffer.wrap(new byte[] {1, 2, 0, 0, -1, 127, 0, 0, -1, 127, 0, 2}));
        FrameLayoutEx frame = new FrameLayoutEx(TestSupport.app());
        frame.setLayoutParams(new FrameLayout.LayoutParams(320, 200));
        // a timer with no task: this test runs the sender's step itself
        frame.touchTimer = new Timer();
        touch(frame, MotionEvent.ACTION_DOWN, 80, 50);
        // Takes a snapshot of the contact as it stood while down. The second slot is null for the
        // unused contact.
        TouchEvent[] sent = {TouchEvent.copyOf(frame.touchPoints[0]), null};
        // The lift happens after the snapshot but before the sender applies it.
        touch(frame, MotionEvent.ACTION_UP, 80, 50);
        // After the stale snapshot is applied, the live contact must read STATIONARY.
        frame.new TouchSender().updateTouches(sent);
        assertEquals(TouchPhase.BYPD_TOUCH_STATIONARY, frame.touchPoints[0].phase);
        // A Timer keeps a non-daemon thread alive until it is cancelled.
        frame.touchTimer.cancel();
    }

    @Test
    public void hardwareViewStartedBeforeItsSurfaceKeepsOneRenderThread() {
        // The ffmpeg and logger fields are set directly because this view is built without
        // Session.initialize().
        Session.ffmpeg = new FFmpeg();
        Session.logger = new ReleaseLogger();
        // The activity is only created, not set up, since the view needs just a context.
        HwAccelSurfaceView view = new HwAccelSurfaceView(Robolectric.buildActivity(ScreenActivity.class).get());
        // start() runs before surfaceCreated. The assertion requires the later surface to reuse
        // this thread rather than start a second one.
        view.start();
        Thread first = view.renderThread;
        view.surfaceCreated(view.getHolder());
        assertSame(first, view.renderThread);
        view.stop();
    }

    @Test
    public void keepAlivesHoldLinkFrameReportsFollowPeriodSilenceDisconnects() throws Exception {
        // A 40 ms report period gives about 25 reports a second. The 15 to 35 window allows for
        // scheduling jitter.
        listen("\"keep alive check timeout\": 100", "\"keep alive check max retry count\": 2",
                "\"frame queue count period in ms\": 40");
        // With keep-alives every 30 ms, the link must still be connected after the 1 s idle.
        pc().keepAliveMs = 30;
        server.start();
        TestSupport.waitFor(() -> Session.socketState == SocketState.SOCKET_CONNECT_COMPLETE);
        int before = server.frameQueueReports.size();
        idle(1000);
        assertEquals(SocketState.SOCKET_CONNECT_COMPLETE, Session.socketState);
        assertNull(server.endReason);
        int reports = server.frameQueueReports.size() - before;
        assertTrue("frame reports in 1 s: " + reports, reports >= 15 && reports <= 35);

        // Setting keepAliveMs to zero stops the server's keep-alives. Once the retries run out,
        // the link drops with KEEPALIVE_TIMEOUT.
        server.keepAliveMs = 0;
        TestSupport.waitFor(() -> Session.socketState == SocketState.SOCKET_DISCONNECTED);
        assertEquals(SocketSubState.KEEPALIVE_TIMEOUT, Session.socketState.subState);
        // The server side must also see the link end, within 5 s.
        assertTrue(server.awaitEnd(5000));
        // MainActivity is in front, so it listens again
        SocketThread control = Session.pipeline.controlThread;
        TestSupport.waitFor(() -> control.serverSocket != null && control.serverSocket.isBound());
    }

    @Test
    public void failedConnectsShowDialogWhoseButtonListensAgain() throws Exception {
        MainActivity activity = listen();
        MainActivity.ConfirmationStates states = activity.confirmStates;
        // All four confirmation states are set, so the dialog's button can go straight back to
        // listening.
        states.textureState = states.licenseState = states.adbState = states.noticeState = ConfirmState.CONFIRMED;
        // error code, message, title
        String[][] failures = {{"31", "S0066", "S0041"}, {"11", "S0046", "S0044"}, {"12", "S0045", "S0044"},
                {"1", "S0043", "S0041"}};
        // Each pass dismisses the previous dialog with its positive button, waits for it to close
        // and stops the old server. A new server with the next error code then connects.
        for (String[] failure : failures) {
            if (activity.connectionDialog != null) {
                activity.connectionDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
                TestSupport.waitFor(() -> !activity.connectionDialog.isShowing());
                server.stop();
            }
            // The error code is returned for SET_CLIENT_INFO, so the handshake fails at that step.
            pc().errorCodes.put(DisplayServer.SET_CLIENT_INFO, Integer.valueOf(failure[0]));
            server.start();
            TestSupport.waitFor(() -> activity.connectionDialog != null && activity.connectionDialog.isShowing());
            ShadowAlertDialog dialog = shadowOf(activity.connectionDialog);
            assertEquals(Session.translate(failure[2]), dialog.getTitle());
            assertEquals(Session.translate(failure[1]), dialog.getMessage());
        }

        // a PC that connects and then answers nothing
        activity.connectionDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The socket is held in an array so the lambda can set it. Connecting is retried until the
        // app listens on port 51112 again.
        Socket[] silent = new Socket[1];
        TestSupport.waitFor(() -> {
            try {
                silent[0] = new Socket("127.0.0.1", 51112);
                return true;
            } catch (IOException e) {
                return false;
            }
        });
        // A bare socket that sends no replies leaves the app in its connecting state.
        TestSupport.waitFor(() -> activity.findViewById(R.id.connectingProgressView).getVisibility() == View.VISIBLE);
        assertFalse(activity.connectionDialog.isShowing());
        // Running the looper for exactly connectionTimeout fires the timeout. The dialog then
        // shows the same title and message as error code 1 in the table above.
        shadowOf(activity.getMainLooper()).idleFor(Duration.ofMillis(Session.display.connectionTimeout));
        assertTrue(activity.connectionDialog.isShowing());
        assertEquals(Session.translate("S0041"), shadowOf(activity.connectionDialog).getTitle());
        assertEquals(Session.translate("S0043"), shadowOf(activity.connectionDialog).getMessage());
        silent[0].close();
    }

    @Test
    public void backTwiceTerminatesFromScreenAndExitsMain() throws Exception {
        listen();
        pc().start();
        ScreenActivity activity = openScreen();
        // The first back shows toast S0055 and keeps the activity. The second back finishes it and
        // asks the link to terminate.
        activity.onBackPressed();
        assertEquals(Session.translate("S0055"), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        TestSupport.waitFor(activity::isFinishing);
        assertEquals(SocketSubState.TERMINATE_ASKED, Session.socketState.subState);
        screen.pause();
        // the PC answers the pause's STOP_DISPLAY and keeps the link
        assertTrue(server.awaitMessage(DisplayServer.STOP_DISPLAY, 5000));
        // Lets the link settle before MainActivity comes back to the front.
        idle(200);
        // After a terminate request, MainActivity finishes itself when it returns.
        main.restart().resume();
        assertTrue(main.get().isFinishing());

        main.close();
        // A fresh MainActivity with no link follows the same two-press rule.
        main = TestSupport.launch();
        main.get().onBackPressed();
        assertEquals(Session.translate("S0055"), ShadowToast.getTextOfLatestToast());
        assertFalse(main.get().isFinishing());
        main.get().onBackPressed();
        assertTrue(main.get().isFinishing());
    }

    @Test
    public void fpsViewShowsLoggerStatistics() throws Exception {
        listen("\"show fps view\": true");
        // A steady stream keeps the per-second counters above zero.
        pc().screenEvents = 100000;
        server.start();
        ScreenActivity activity = openScreen();
        // The fps view must be a direct child of rootLayout.
        assertSame(activity.rootLayout, activity.fpsView.getParent());
        // The pattern needs a receive rate that does not start with 0 and a decode figure starting
        // 1 to 9. (.|\n)* lets the rest of the text span lines.
        TestSupport.waitFor(() -> activity.fpsView.getText().toString()
                .matches("BITMAP\\nrecv [1-9][0-9]* pkt/s, decode [1-9](.|\\n)*"));
    }

    @Test
    public void rendererFollowsTextureLimitAndMediaCodecSetting() throws Exception {
        // reqGlEsVersion holds the major version in its high 16 bits, so 0x20000 makes the device
        // report GLES 2.0.
        ConfigurationInfo gles2 = new ConfigurationInfo();
        gles2.reqGlEsVersion = 0x20000;
        ActivityManager manager = (ActivityManager) TestSupport.app().getSystemService(Context.ACTIVITY_SERVICE);
        shadowOf(manager).setDeviceConfigurationInfo(gles2);
        listen();
        // Raising the limit to 1280 after initialize lets the 1280-wide display fit, so the YUV
        // renderer is chosen instead of the bitmap one.
        Session.maxTextureSize = 1280;
        pc().start();
        ScreenActivity yuvScreen = openScreen();
        assertTrue(yuvScreen.renderer instanceof YuvSurfaceView);
        // the Y plane shows the PC's last frame of 30: grey, with the white block at macroblock 29
        // of the middle row (25 of 50)
        ByteBuffer y = ((YuvGlRenderer) ((YuvSurfaceView) yuvScreen.renderer).renderer).yBuffer;
        // Rows of 16-pixel macroblocks: 25*16*1280 = 512000 bytes down plus 29*16 = 464 across
        // gives block = 512464, the top-left luma byte of the block.
        int block = 25 * 16 * 1280 + 29 * 16;
        // Checks the block's bottom-right byte, 15 rows and 15 columns in, once all 30 frames are
        // sent.
        TestSupport.waitFor(() -> server.screenEventsSent == 30 && (y.get(block + 15 * 1280 + 15) & 0xFF) == 235);
        // The block's top-left byte is 235. The byte one to its left, the byte 16 to its right and
        // the frame origin stay at 128.
        assertEquals(235, y.get(block) & 0xFF);
        assertEquals(128, y.get(block - 1) & 0xFF);
        assertEquals(128, y.get(block + 16) & 0xFF);
        assertEquals(128, y.get(0) & 0xFF);
        // screen is set to null so tearDown does not close it a second time.
        screen.close();
        screen = null;
        main.close();
        server.stop();

        // hardware decoding has no software fallback: beyond the GPU's texture limit the link fails
        listen("\"force use mediacodec\": true");
        pc().start();
        ScreenActivity activity = screen();
        TestSupport.waitFor(activity::isFinishing);
        assertEquals(SocketSubState.INVALID_PROTOCOL, Session.socketState.subState);
    }

    @Test
    public void encodeModePrefersNvencThenOpenH264ThenQsvThenMpeg4() throws Exception {
        // Only the config is built; no activity or socket is involved.
        TestSupport.writeOverride(TestSupport.offline());
        Session.display = new ServerConfig(TestSupport.app());
        ProtocolManager protocol = new ProtocolManager();
        // offered modes, chosen mode
        int[][] offers = {{0x3F, 0x20}, {0x1F, 0x04}, {0x1B, 0x10}, {0x0B, 0x02}};
        for (int[] offer : offers) {
            // The little-endian header fills exactly 20 bytes (one int, two shorts, three ints),
            // with GET_ENCODE_MODE as the command.
            ByteBuffer header = ByteBuffer.allocate(20).order(ByteOrder.LITTLE_ENDIAN).putInt(13)
                    .putShort((short) DisplayServer.GET_ENCODE_MODE).putShort((short) 1).putInt(0).putInt(4).putInt(0);
            // The payload is the offered bitmask, as one little-endian int.
            ByteBuffer payload = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(offer[0]);
            protocol.handleResponse(new ResponseHeader(header), payload);
            // Traced: 0x3F holds 0x20. 0x1F lacks 0x20 but holds 0x04. 0x1B lacks both but holds
            // 0x10. 0x0B holds only 0x02 of the four.
            assertEquals(offer[1], (int) Session.encodeLevel);
        }
        // Quits the manager's thread so it does not outlive the test.
        protocol.thread.quit();
    }
}
