/*
 * Shows a remote display's video stream full screen inside surfaceFrame, with a cursor overlay and
 * an optional status text, driven by StateEvents from EventBus. Events arrive on the main thread,
 * and only while the activity is started. The first-display event initializes the decoder through
 * Session.ffmpeg, picks a renderer view and attaches it. Display-change events stop the stream and
 * ask Session.transport for it again. rendererState records how far setup has got and gates both
 * event handling and the pause/resume path. Connected time is summed over resumed periods and sent
 * to the tracker when the activity finishes, and two back presses within three seconds ask the
 * core to disconnect.
 */
package com.jalvalio.ntwomon;

import android.app.ActivityManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Surface;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import app.monitor.ServiceState;
import app.engine.Session;
import device.protocol.model.DisplayInfo;
import device.protocol.model.DisplayReport;
import device.protocol.model.DisplayState;
import device.protocol.model.FrameHeader;
import device.protocol.model.MessageId;
import device.protocol.model.RequestMessage;
import app.net.socket2.SocketState;
import app.net.socket2.StateEvent;
import app.net.status.ProtocolResult;
import app.render.BitmapRenderView;
import app.render.HwAccelSurfaceView;
import app.render.Renderer;
import app.render.YuvSurfaceView;

import com.google.android.gms.analytics.HitBuilders;

import com.jalvalio.ntwomon.huawei.R;
import com.jalvalio.ntwomon.screen.input.FrameLayoutEx;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.NoSuchElementException;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import timber.log.Timber;
import core.common.debug.check.assertion.Assert;
import androidx.core.content.ContextCompat;

public class ScreenActivity extends AppCompatActivity {

    /**
     * Setup progress of the renderer, compared by onMessageEvent, onPause and onResume; in this
     * class only the first-display event moves it forward, to FOUND_AND_INITIALIZED.
     */
    public enum RendererState {
        RENDERER_STATE_UNKNOWN,
        RENDERER_STATE_DISPLAY_NOT_FOUND,
        RENDERER_STATE_DISPLAY_FOUND_BUT_NOT_INITIALIZED,
        RENDERER_STATE_DISPLAY_FOUND_AND_INITIALIZED
    }

    /**
     * Holds the renderer view and the cursor overlay; fitSurface sizes it to keep the remote
     * display's aspect ratio inside rootLayout.
     */
    public FrameLayoutEx surfaceFrame;
    /**
     * True between onResume and onPause; a display change restarts the stream only while this is
     * set.
     */
    public boolean resumed;
    public Renderer renderer;
    public FrameLayout rootLayout;
    public RendererState rendererState = RendererState.RENDERER_STATE_UNKNOWN;
    public TextView fpsView = null;
    public ImageView frameView = null;
    /**
     * Wall-clock time of the last onResume, in milliseconds; onPause adds the time since then to
     * connectedTime.
     */
    public long resumedAt;
    /**
     * Sum of resumed periods in milliseconds, reset in onCreate and reported only once the
     * activity is finishing.
     */
    public long connectedTime;
    /**
     * Created on the first back press; the second press cancels its pending reset to RUNNING.
     */
    public Handler handler;

    /**
     * Only the hardware view gives a surface for the decoder to draw into; with a bitmap or YUV
     * view this returns null, so the media-codec path in the first-display event does not start.
     */
    public Surface getSurface() {
        final SurfaceView surfaceView = renderer.getView();
        if ((surfaceView != null) && (surfaceView instanceof HwAccelSurfaceView)) {
            return surfaceView.getHolder().getSurface();
        }
        return null;
    }

    /**
     * Fits the largest box of the given aspect ratio into rootLayout and centres it. Root 2000 by
     * 1000 with a 1920 by 1080 display: height 1000, width 1777, which fits. Root 1000 by 1000:
     * width would be 1777, so it is capped at 1000 and height becomes 562.
     */
    public final void fitSurface(Integer width, Integer height) {
        final float displayWidth = rootLayout.getRight();
        final float displayHeight = rootLayout.getBottom();
        float viewHeight = displayHeight;
        float viewWidth = viewHeight * ((float) width / (float) height);
        if (viewWidth > displayWidth) {
            viewWidth = displayWidth;
            viewHeight = displayWidth * ((float) height / (float) width);
        }
        final FrameLayout.LayoutParams params = new FrameLayout.LayoutParams((int) viewWidth, (int) viewHeight, Gravity.CENTER);
        surfaceFrame.setLayoutParams(params);
    }

    /**
     * Leaves view as the only child of surfaceFrame: every other child is removed, and view is
     * added only if it was not already there.
     */
    public final void attachRendererView(SurfaceView view) {
        boolean attached = false;
        for (int i = 0; i < surfaceFrame.getChildCount(); ++i) {
            final View child = surfaceFrame.getChildAt(i);
            if (child != view) {
                // The index steps back, so the child that moves into this place is checked too.
                surfaceFrame.removeViewAt(i--);
                continue;
            }
            attached = true;
        }
        if (!attached)
            surfaceFrame.addView(view);
    }

    /**
     * Handles state events on the main thread.
     *
     * @param event state event
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(final StateEvent event) {
        // Cases are matched by the enum's ordinal, which follows the order its constants are
        // declared in, so these numbers must track that order.
        switch (event.event.ordinal()) {
            case 4: {
                // display state changed
                Timber.i("enter id : %s", event.event);

                // Checks that MAIN thread mode delivered this event on the UI thread, which the
                // view changes below require.
                Assert.isTrue(null, Looper.myLooper() == Looper.getMainLooper());

                final DisplayReport report = event.report;

                Timber.d("mRendererState: %s", rendererState);
                // Reports are dropped while setup is part done; they are not stored for later.
                if (rendererState == RendererState.RENDERER_STATE_DISPLAY_FOUND_BUT_NOT_INITIALIZED) {
                    Timber.i("can not handle display change yet.");
                    return;
                }

                // Stored before the early returns below, so a report for an off or dimmed display,
                // or one that arrives before setup, still leaves Session holding the latest
                // report.
                Session.displays = report;
                Timber.i(report.toString());

                if (report.state == DisplayState.BYPD_DISPLAY_STATE_OFF) {
                    Timber.i("display off state. render blank frame");
                    blankScreen();
                    return;
                }

                if (report.state == DisplayState.BYPD_DISPLAY_STATE_DIMMED) {
                    Timber.i("display dimmed state. do nothing.");
                    return;
                }

                // Chooses the display to stream from the report just stored; false means none was
                // chosen, so the frame is also suspended and stays black.
                final boolean hasSelected = Session.selectDisplay();
                if (!hasSelected) {
                    Timber.i("selected not found, render blank frame");
                    blankScreen();
                    surfaceFrame.suspend();
                    return;
                }

                Timber.i("enter");

                // A report that arrives before any display has been set up is kept but does not
                // start the stream.
                if (rendererState == RendererState.RENDERER_STATE_UNKNOWN) {
                    Timber.w("not turned-on screen yet");
                    return;
                }

                // While paused nothing restarts here; onResume asks for the stream again if the
                // renderer is initialized.
                if (resumed) {
                    // The renderer stops and the decoder is released because the next
                    // first-display event initializes it again for the new size. The view stays
                    // hidden until that event makes it visible.
                    renderer.stop();
                    Session.ffmpeg.finale();
                    Timber.i("ffmpeg de-initialized");
                    renderer.setVisible(View.GONE);

                    // After the returns above only these two states can reach this point, so this
                    // branch always runs. The surface is refitted to the new active display before
                    // the stream is requested, and the black foreground from blankScreen is
                    // removed.
                    if (rendererState == RendererState.RENDERER_STATE_DISPLAY_NOT_FOUND ||
                            rendererState == RendererState.RENDERER_STATE_DISPLAY_FOUND_AND_INITIALIZED) {

                        final DisplayInfo info = Session.getActiveDisplay();
                        if (info != null) {
                            fitSurface(info.physicalWidth, info.physicalHeight);
                        }
                        Session.transport.requestStartDisplay();
                        surfaceFrame.setForeground(null);
                    }
                }
            }
            break;
            case 3: {
                // first display found
                Timber.i("enter id : %s", event.event);

                Assert.isTrue(null, Looper.myLooper() == Looper.getMainLooper());
                boolean hwAccelEnabled = false;
                boolean started = false;

                final DisplayInfo info = Session.getActiveDisplay();
                int width = info.physicalWidth;
                int height = info.physicalHeight;
                int encodeLevel = Session.encodeLevel;
                // Both dimensions must be at most Session.maxTextureSize to use GPU rendering.
                boolean useGpu = (height <= Session.maxTextureSize) && (width <= Session.maxTextureSize);

                // With media codec on, the decoder renders straight into the hardware view's
                // surface. That needs GPU-sized dimensions and the hardware view as the current
                // renderer; otherwise started stays false. With it off, software decoding is used.
                if (Session.display.useMediaCodec) {
                    if (useGpu && getSurface() != null) {
                        started = Session.ffmpeg.initializeHWAccel(getSurface(), encodeLevel, width, height);
                        hwAccelEnabled = true;
                    }
                } else {
                    started = Session.ffmpeg.initializeSW(encodeLevel, width, height);
                }

                // On failure the core is told to disconnect with an invalid-protocol sub state and
                // rendererState stays as it was. The IOException carries the translated message,
                // and its cause holds a text with the encode level and sizes that were tried.
                if (!started) {
                    Timber.wtf("initialize ffmpeg with HW / SW decoding failure.");
                    final String reason = ProtocolResult.FFMPEG_INITIALIZE_FAILURE + " > encode mode : " + encodeLevel
                            + ", actual width : " + width
                            + ", actual height : " + height
                            + ", use gpu : " + useGpu
                            + ", hw accel : false"
                            + ", sw decode : false";
                    final IOException e = new IOException(Session.translate("S0043"), new Throwable(reason));
                    Session.bus.sendBroadcast(
                            new Intent("com.jalvalio.ntwomon.CORE_STATE")
                                    .putExtra("STATE", SocketState.SOCKET_DISCONNECTED)
                                    .putExtra("SUB_STATE", SocketState.SocketSubState.INVALID_PROTOCOL)
                                    .putExtra("IOException", e)
                    );
                } else {
                    Timber.i("ffmpeg initialized");

                    // Only the first setup builds a renderer. When the hardware path started, the
                    // HwAccelSurfaceView from onCreate is kept, because the decoder is bound to
                    // its surface.
                    if (rendererState == RendererState.RENDERER_STATE_DISPLAY_NOT_FOUND || rendererState == RendererState.RENDERER_STATE_DISPLAY_FOUND_BUT_NOT_INITIALIZED) {
                        if (!hwAccelEnabled) {
                            renderer = null;
                            // Without GPU rendering the bitmap view is used. With it, a YUV view
                            // is used when the device reports OpenGL ES 2.0 or later;
                            // reqGlEsVersion keeps the major version in its upper 16 bits, so
                            // 0x20000 means 2.0.
                            if (!useGpu) {
                                renderer = new BitmapRenderView(this);
                            } else {
                                final ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
                                final boolean supportsEs2 = am != null
                                        && am.getDeviceConfigurationInfo().reqGlEsVersion >= 0x20000;
                                if (supportsEs2) {
                                    renderer = new YuvSurfaceView(this);
                                } else {
                                    renderer = new BitmapRenderView(this);
                                }
                            }
                        }

                        // Attaching first lets the new view replace any other child of
                        // surfaceFrame; the frame is then un-suspended, rendering started and the
                        // FPS view added before the state is marked initialized.
                        attachRendererView(renderer.getView());
                        surfaceFrame.suspended = false;
                        renderer.start();
                        showFpsInfo();

                        rendererState = RendererState.RENDERER_STATE_DISPLAY_FOUND_AND_INITIALIZED;
                    } else {
                        // Already initialized: after a display change the surface is only
                        // refitted, and the view that the change event hid is shown again.
                        Timber.d("renderer is already initialized");
                        Timber.i("enter");
                        final DisplayInfo displayInfo = Session.getActiveDisplay();
                        if (displayInfo != null) {
                            fitSurface(displayInfo.physicalWidth, displayInfo.physicalHeight);
                            renderer.setVisible(View.VISIBLE);
                            surfaceFrame.suspended = false;
                        }
                    }
                }

                // Analytics go out only for a started decoder: the resolution as, for example,
                // 1920x1080, and the display's description text when there is one.
                if (started) {
                    final HitBuilders.EventBuilder resolutionEvent = new HitBuilders.EventBuilder();
                    resolutionEvent.set("&ec", "SCREEN");
                    resolutionEvent.set("&ea", "주 사용 해상도");
                    resolutionEvent.set("&el", width + "x" + height);
                    Session.tracker.send(resolutionEvent.build());

                    if (info.description != null) {
                        // Only the first descriptionLength bytes are decoded, using the platform
                        // default charset.
                        final String desc = new String(info.description, 0, info.descriptionLength());

                        final HitBuilders.EventBuilder cardEvent = new HitBuilders.EventBuilder();
                        cardEvent.set("&ec", "SCREEN");
                        cardEvent.set("&ea", "그래픽 카드");
                        cardEvent.set("&el", desc);
                        Session.tracker.send(cardEvent.build());
                    }
                }
            }
            break;
            case 2: {
                // exit
                Timber.i("enter id : %s", event.event);
                Assert.isTrue(null, Looper.myLooper() == Looper.getMainLooper());

                // Closing the activity runs onPause, which stops the stream and, since the
                // activity is finishing, reports the connected time.
                finish();
            }
            break;
            case 5: {
                // status text
                if (fpsView != null) {
                    fpsView.setText(event.message);
                }
            }
            break;
            case 6: {
                // overlay frame
                if (frameView == null) {
                    // The overlay view is made on first use and added to surfaceFrame after the
                    // renderer view, so it draws on top.
                    frameView = new ImageView(this);
                    surfaceFrame.addView(frameView);
                }
                if (frameView != null) {
                    final FrameHeader frame = event.payload;
                    // A type of 1 shows the cursor and anything else hides it. Within type 1, a
                    // newImage of 1 carries a new image, otherwise only the position moves.
                    if (frame.type == 1) {
                        if (frame.newImage == 1) {
                            if (!frameView.isShown()) {
                                frameView.setVisibility(View.VISIBLE);
                            }
                            float degree = 0;
                            final int rotation = Session.getActiveDisplay().rotation.ordinal();
                            // Rotation ordinals 1, 2 and 3 turn the cursor image by 270, 180 and
                            // 90 degrees; any other value leaves it at 0.
                            switch (rotation) {
                                case 1: {
                                    degree = 270;
                                }
                                break;
                                case 2: {
                                    degree = 180;
                                }
                                break;
                                case 3: {
                                    degree = 90;
                                }
                                break;
                            }
                            final int dlWidth = surfaceFrame.getWidth();
                            final int dlHeight = surfaceFrame.getHeight();
                            final float dpWidth = (float) Session.getActiveDisplay().physicalWidth;
                            final float dpHeight = (float) Session.getActiveDisplay().physicalHeight;
                            // Scales the cursor from display pixels to frame pixels: a cursor 32
                            // wide on a 1920-wide display, shown in a 960-wide frame, becomes 16
                            // wide.
                            final int viewWidth = (int) ((float) frame.width * (dlWidth / dpWidth));
                            final int viewHeight = (int) ((float) frame.height * (dlHeight / dpHeight));
                            byte[] payload = frame.payload.array();
                            final int frameWidth = frame.width;
                            final int frameHeight = frame.height;
                            // Rejects empty sizes and any size whose RGBA byte count would pass
                            // Integer.MAX_VALUE, before arrays of that size are made.
                            if (frameWidth <= 0 || frameHeight <= 0
                                    || (long) frameWidth * frameHeight * 4 > Integer.MAX_VALUE) {
                                Timber.wtf("invalid cursor frame size");
                                return;
                            }
                            if (frame.monochrome == 1) {
                                // expand the two 1-bit masks into RGBA pixels
                                final byte[] mono = frame.payload.array();
                                // The payload holds two planes of width/8 by height/2 bytes, one
                                // after the other; maxMonoIndex is the last index the loop reads
                                // in the second plane. For 32 by 32 each plane is 4 by 16 bytes,
                                // so 64 + 15*4 + 3 = 127 and at least 128 bytes are needed.
                                final long monoChrWidth = frameWidth / 8;
                                final long monoChrHeight = frameHeight / 2;
                                final long maxMonoIndex = (monoChrWidth * monoChrHeight)
                                        + (((frameHeight - 1) / 2) * monoChrWidth) + ((frameWidth - 1) / 8);
                                if (mono.length <= maxMonoIndex) {
                                    Timber.wtf("invalid cursor frame size");
                                    return;
                                }
                                payload = new byte[(frame.width * frame.height * 4)];
                                Arrays.fill(payload, (byte) 0);
                                // mask steps from bit 128 down to bit 1, one bit per pixel along
                                // the row, then starts again at 128.
                                int mask = 128;
                                final int width = frame.width;
                                final int height = frame.height;
                                for (int y = 0; y < height; y++) {
                                    for (int x = 0; x < width; x++) {
                                        final int bx = x / 8;
                                        final int by = y / 2;
                                        final int chrWidth = width / 8;
                                        final int chrHeight = height / 2;
                                        // isBgi indexes the first plane; isPoi is the same
                                        // position in the second plane, one plane size further on.
                                        final int isBgi = (by * chrWidth) + bx;
                                        final int isPoi = (chrWidth * chrHeight) + isBgi;
                                        int isBgc = 1;
                                        int isPoc = 0;
                                        final byte poi = mono[isBgi];
                                        if ((poi & mask) == 0) {
                                            isBgc = 0;
                                        }
                                        final byte poc = mono[isPoi];
                                        if ((poc & mask) != 0) {
                                            isPoc = 1;
                                        }
                                        // Bit pairs (first plane, second plane) become: (0,1)
                                        // opaque white, (1,0) transparent, and (0,0) or (1,1)
                                        // opaque black.
                                        payload[x * 4 + width * 4 * by + 0] = (byte) ((isBgc == 0) && (isPoc == 1) ? 0xff : 0x00);
                                        payload[x * 4 + width * 4 * by + 1] = (byte) ((isBgc == 0) && (isPoc == 1) ? 0xff : 0x00);
                                        payload[x * 4 + width * 4 * by + 2] = (byte) ((isBgc == 0) && (isPoc == 1) ? 0xff : 0x00);
                                        payload[x * 4 + width * 4 * by + 3] = (byte) ((isBgc == 1) && (isPoc == 0) ? 0x00 : 0xff);

                                        if ((mask & 1) == 1) {
                                            mask = 128;
                                        } else {
                                            mask = mask >> 1;
                                        }
                                    }
                                }
                            }
                            // Checks payloads that are not monochrome, which are used as received
                            // and must hold four bytes per pixel.
                            if (payload.length < (long) frameWidth * frameHeight * 4) {
                                Timber.wtf("invalid cursor frame size");
                                return;
                            }
                            // The buffer wraps the same array, so copyPixelsFromBuffer sees the
                            // byte swap below; rewind sets its position to zero, where copying
                            // starts.
                            final ByteBuffer rgbBuf = ByteBuffer.wrap(payload);
                            rgbBuf.rewind();
                            final int width = frame.width;
                            final int height = frame.height;
                            // Swaps the first and third byte of every four-byte pixel; the second
                            // byte and alpha stay in place.
                            for (int y = 0; y < height; y++) {
                                for (int x = 0; x < width; x++) {
                                    byte r = payload[x * 4 + y * width * 4 + 0];
                                    byte g = payload[x * 4 + y * width * 4 + 1];
                                    byte b = payload[x * 4 + y * width * 4 + 2];
                                    byte a = payload[x * 4 + y * width * 4 + 3];
                                    payload[x * 4 + y * width * 4 + 0] = b;
                                    payload[x * 4 + y * width * 4 + 1] = g;
                                    payload[x * 4 + y * width * 4 + 2] = r;
                                    payload[x * 4 + y * width * 4 + 3] = a;
                                }
                            }
                            // The bitmap has the cursor's own size; the matrix turns it by degree,
                            // and the layout params below size the view to viewWidth by
                            // viewHeight.
                            final Bitmap bm = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                            bm.copyPixelsFromBuffer(rgbBuf);
                            final Matrix mat = new Matrix();
                            mat.postRotate(degree);
                            Bitmap rotated = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), mat, false);
                            if ((bm.getWidth() != frame.width) || (bm.getHeight() != frame.height))
                            {
                                rotated = Bitmap.createScaledBitmap(rotated, viewWidth, viewHeight, false);
                            }
                            frameView.setImageBitmap(rotated);

                            // Sizes the view, then places it by scaling the cursor's display
                            // position to the frame: x = 100 on a 1920-wide display in a 960-wide
                            // frame gives a left margin of 50.
                            frameView.getLayoutParams().width = viewWidth;
                            frameView.getLayoutParams().height = viewHeight;
                            frameView.requestLayout();
                            final FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) frameView.getLayoutParams();
                            final int leftMargin = (int) ((float) (frame.x * dlWidth) / dpWidth);
                            final int topMargin = (int) ((float) (frame.y * dlHeight) / dpHeight);
                            params.leftMargin = leftMargin;
                            params.topMargin = topMargin;
                            params.rightMargin = 0;
                            params.bottomMargin = 0;
                            frameView.setLayoutParams(params);
                        } else {
                            // Position-only update: the last image stays and only the margins are
                            // worked out again, with the same scaling.
                            if (!frameView.isShown()) {
                                frameView.setVisibility(View.VISIBLE);
                            }
                            final FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) frameView.getLayoutParams();
                            final int dlWidth = surfaceFrame.getWidth();
                            final int dlHeight = surfaceFrame.getHeight();
                            final float dpWidth = (float) Session.getActiveDisplay().physicalWidth;
                            final float dpHeight = (float) Session.getActiveDisplay().physicalHeight;
                            final int leftMargin = (int) ((float) (frame.x * dlWidth) / dpWidth);
                            final int topMargin = (int) ((float) (frame.y * dlHeight) / dpHeight);
                            params.leftMargin = leftMargin;
                            params.topMargin = topMargin;
                            params.rightMargin = 0;
                            params.bottomMargin = 0;
                            frameView.setLayoutParams(params);
                        }
                    } else {
                        // The overlay is hidden, not removed, so the next type-1 frame can show it
                        // again.
                        if (frameView.isShown()) {
                            frameView.setVisibility(View.GONE);
                        }
                    }
                }
            }
            break;
            default:
                Timber.i("id : %s", event.event);

        }
    }

    /**
     * Releases the decoder even when there is no renderer. When there is one, its view is hidden
     * and surfaceFrame gets a black foreground, which stays until a display change or onResume
     * clears it.
     */
    public void blankScreen() {
        Session.ffmpeg.finale();
        Timber.i("ffmpeg de-initialized");
        if (renderer != null) {
            final ColorDrawable black = new ColorDrawable(ContextCompat.getColor(this, R.color.pureBlack));
            renderer.setVisible(View.GONE);
            surfaceFrame.setForeground(black);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        Timber.i("onPause");
        resumed = false;

        // Only an initialized renderer has a stream to stop. The logger is closed, the FPS view
        // removed, incoming frames marked as dropped and the stop request sent, all before the
        // renderer and decoder are released.
        if (rendererState == RendererState.RENDERER_STATE_DISPLAY_FOUND_AND_INITIALIZED) {
            if (Session.logger != null) {
                Session.logger.close();
            }
            if (fpsView != null) {
                rootLayout.removeView(fpsView);
                fpsView = null;
            }

            Session.transport.frameDropped = true;
            Session.transport.sendRequest(new RequestMessage(MessageId.BYPD_MESSAGE_ID_STOP_DISPLAY, 0), null);

            renderer.stop();
            Session.ffmpeg.finale();
            Timber.i("ffmpeg de-initialized");
        }
        // Hiding and suspending happen in every state, so a setup that is not finished is also
        // hidden while paused.
        renderer.setVisible(View.GONE);
        surfaceFrame.suspend();
        // Resumed at 10,000 ms and paused at 70,000 ms adds 60,000 ms.
        connectedTime += (System.currentTimeMillis() - resumedAt);
        // Sent only when the activity is closing, so each pause and resume cycle adds to one
        // total.
        if (isFinishing() && (Session.tracker != null)) {
            final HitBuilders.TimingBuilder connectedTiming = new HitBuilders.TimingBuilder();
            connectedTiming.set("&utc", "CONNECTED TIME");
            connectedTiming.set("&utv", "연결시간");
            connectedTiming.set("&utt", Long.toString(connectedTime));
            Session.tracker.send(connectedTiming.build());
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // A dropped connection closes the screen at once, with no renderer setup or stream
        // request.
        if (Session.socketState == SocketState.SOCKET_DISCONNECTED) {
            // Stamped here too, so the onPause that follows adds no time for this resume.
            resumedAt = System.currentTimeMillis();
            finish();
            return;
        }

        // Hides the navigation and status bars, in sticky immersive mode so they hide again after
        // a swipe shows them.
        int flag = this.getWindow().getDecorView().getSystemUiVisibility();
        flag |= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        flag |= View.SYSTEM_UI_FLAG_FULLSCREEN;
        flag |= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        this.getWindow().getDecorView().setSystemUiVisibility(flag);

        resumed = true;
        // Mirrors onPause: the stream is requested again, the black foreground cleared and the FPS
        // view, removed on pause, built anew.
        if (rendererState == RendererState.RENDERER_STATE_DISPLAY_FOUND_AND_INITIALIZED) {
            Session.transport.requestStartDisplay();
            surfaceFrame.setForeground(null);
            showFpsInfo();
        }
        resumedAt = System.currentTimeMillis();
    }

    /**
     * Creates the status view at most once, and only when the display setting allows it. onPause
     * and onDestroy remove it and null the field, so the next call builds a fresh one.
     */
    public final void showFpsInfo() {
        if (!Session.display.showFpsView) {
            Timber.d("disallowed to show FPS info");
            return;
        }
        if (fpsView != null) {
            Timber.d("setup already");
            return;
        }
        fpsView = new TextView(this);
        fpsView.setPadding(10, 10, 10, 10);
        fpsView.setTextIsSelectable(false);

        // Text size follows the screen height: 2400 pixels gives 24 sp, by integer division.
        final int textSize = Session.size.y / 100;

        fpsView.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
        fpsView.setBackgroundResource(R.color.black_overlay);
        fpsView.setTextColor(Color.RED);
        fpsView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        rootLayout.addView(fpsView);

        // Tells the logger which kind of renderer draws the frames, so renderer must be set before
        // this runs.
        Session.logger.setRenderType(renderer.getRenderType());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Timber.i("onCreate");
        // The window feature has to be requested before setContentView, which comes next.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_screen);

        // Start with the hardware view so getSurface has a surface when the first display is
        // found.
        renderer = new HwAccelSurfaceView(this);
        rootLayout = (FrameLayout) findViewById(R.id.rootLayout);
        // Runs once, after the first layout gives the root its size, and then unregisters itself.
        // Without an active display, fitSurface gets the root's own size, so the frame fills the
        // root.
        rootLayout.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        rootLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                        final DisplayInfo displayInfo = Session.getActiveDisplay();
                        if (displayInfo == null) {
                            Timber.w("displayInfo == null, use default layout width and height");
                            fitSurface(rootLayout.getRight(), rootLayout.getBottom());
                        } else
                            fitSurface(displayInfo.physicalWidth, displayInfo.physicalHeight);
                        attachRendererView(renderer.getView());
                    }
                });
        // The frame stays suspended until a renderer starts in the first-display event.
        surfaceFrame = (FrameLayoutEx) findViewById(R.id.surfaceFrame);
        surfaceFrame.suspend();
        // RUNNING is the state onBackPressed starts from.
        Session.state = ServiceState.RUNNING;
        connectedTime = 0;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Timber.i("onDestroy");

        // Closes the logger and drops the FPS view again, since onPause does this only for an
        // initialized renderer.
        if (Session.logger != null) {
            Session.logger.close();
        }
        if (fpsView != null) {
            rootLayout.removeView(fpsView);
            fpsView = null;
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        Timber.i("enter");
        // Events reach this activity only between onStart and onStop, so a stopped screen gets
        // none.
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onStart() {
        super.onStart();
        Timber.i("enter");
        EventBus.getDefault().register(this);
    }

    @Override
    public void onBackPressed() {
        Timber.i("enter");

        // Back never closes the activity directly. The first press warns and opens a three-second
        // window, a second press inside it asks the core to disconnect, and later presses are only
        // logged.
        if (Session.state == ServiceState.STOPPED) {
            Timber.wtf("can not press back button no more");
        }
        else if (Session.state == ServiceState.STOPPING) {
            // Cancels the pending reset, so the state cannot fall back to RUNNING after STOPPED is
            // set.
            handler.removeCallbacksAndMessages(null);
            try {
                Session.bus.sendBroadcast(
                        new Intent("com.jalvalio.ntwomon.CORE_STATE")
                                .putExtra("STATE", SocketState.SOCKET_DISCONNECTED)
                                .putExtra("SUB_STATE", SocketState.SocketSubState.TERMINATE_ASKED)
                );
            } catch (NoSuchElementException e) {
                // The disconnect request is skipped, yet the state still moves to STOPPED below.
                Timber.wtf("failed to get LocalBroadcastManager instance");
            }
            Session.state = ServiceState.STOPPED;
        }
        else {
            Toast.makeText(this, Session.translate("S0055"), Toast.LENGTH_SHORT).show();
            Session.state = ServiceState.STOPPING;
            handler = new Handler();
            // With no second press within three seconds, the state returns to RUNNING and the next
            // press warns again.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    Session.state = ServiceState.RUNNING;
                }
            }, 3000);
        }
    }
}
