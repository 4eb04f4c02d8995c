/*
 * Sends cursor events through Session.transport.handleData, as the data port would, and checks
 * ScreenActivity's cursor overlay view. One 1920x1080 display rotated 90 degrees is selected, so
 * the overlay is scaled by the frame's 1/6 ratio and counter-rotated. Colour images arrive as BGRA
 * and are stored as RGBA; mono images arrive as AND and XOR bit planes. A short image is refused
 * and leaves the overlay as it was, a position-only update moves the view, and any type but 1
 * hides it.
 */
package com.jalvalio.ntwomon;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.FrameLayout;

import app.engine.Session;

import device.protocol.model.ContactRange;
import device.protocol.model.DataMessage;
import device.protocol.model.DisplayReport;
import device.protocol.model.MessageId;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

/** Cursor events from the data port, through ProtocolManager.handleData, drawn by ScreenActivity. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.LEGACY)
public class CursorOverlayTest {
    private ScreenActivity screen;

    private static ByteBuffer le(int size) {
        return ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
    }

    /** Sends a cursor event as the PC does: visible flag, payload size, width, height, mono flag, x, y, new-image flag, image. */
    private void cursor(int type, int width, int height, int mono, int x, int y, int newImage, byte[] image) {
        // The body layout is a type byte, two zero bytes, then seven little-endian ints (image
        // length, width, height, mono, x, y, new-image flag) and the image: 3 + 7 * 4 = 31 bytes
        // before the image.
        ByteBuffer body = le(31 + image.length).put((byte) type).put((byte) 0).put((byte) 0).putInt(image.length)
                .putInt(width).putInt(height).putInt(mono).putInt(x).putInt(y).putInt(newImage).put(image);
        // The header carries the body's length, so handleData reads exactly this body.
        ByteBuffer header = new DataMessage(MessageId.BYPD_MESSAGE_ID_CURSOR_EVENT, body.capacity()).encode();
        Session.transport.handleData(new DataMessage(header), body);
        // Idling lets work posted to the main looper reach the screen before the checks.
        ShadowLooper.idleMainLooper();
    }

    private Bitmap overlay() {
        return ((BitmapDrawable) screen.frameView.getDrawable()).getBitmap();
    }

    /** The bitmap's bytes before rotation, in memory order. */
    private static byte[] source(Bitmap rotated) {
        // Robolectric records the bitmap that the rotated one was made from; its pixels are the
        // stored, unrotated bytes.
        Bitmap bitmap = shadowOf(rotated).getCreatedFromBitmap();
        ByteBuffer bytes = ByteBuffer.allocate(bitmap.getByteCount());
        bitmap.copyPixelsToBuffer(bytes);
        return bytes.array();
    }

    private void assertPlaced(int width, int height, int left, int top) {
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) screen.frameView.getLayoutParams();
        assertEquals(List.of(width, height, left, top),
                List.of(params.width, params.height, params.leftMargin, params.topMargin));
    }

    @Test
    public void cursorEventsDrawScaledRotatedOverlayAndRefuseShortImages() throws Exception {
        TestSupport.writeOverride(TestSupport.offline());
        ActivityController<MainActivity> main = TestSupport.launch();
        Session.contactRange = new ContactRange(le(12));
        // one 1920x1080 display, rotated 90 degrees, selected
        ByteBuffer report = le(5 + 1242).putShort((short) 1).put((byte) 0).put((byte) 1).put((byte) 1);
        report.putInt(0).putInt(0).putInt(1920).putInt(1080).putInt(7).putShort((short) 1).putInt(1920).putInt(1080);
        report.putInt(5 + 1074, 1);
        // The buffer is rewound so DisplayReport parses it from the first byte.
        Session.displays = new DisplayReport(report.rewind());
        // A display must be selected before ScreenActivity is built.
        assertTrue(Session.selectDisplay());
        ActivityController<ScreenActivity> controller = Robolectric.buildActivity(ScreenActivity.class).setup();
        ShadowLooper.idleMainLooper();
        screen = controller.get();
        // the frame is fitted to 16:9, so remote pixels scale by 1/6
        assertEquals(List.of(320, 180), List.of(screen.surfaceFrame.getWidth(), screen.surfaceFrame.getHeight()));

        // colour 48x24, BGRA from the PC: stored RGBA, counter-rotated by 270 degrees
        byte[] bgra = new byte[48 * 24 * 4];
        for (int i = 0; i < bgra.length; i += 4) {
            bgra[i] = 0x11; bgra[i + 1] = 0x22; bgra[i + 2] = 0x33; bgra[i + 3] = (byte) 0xff;
        }
        // A colour cursor at 600, 540 on the remote screen: 600 / 6 = 100 and 540 / 6 = 90 give
        // the margins, and 48 / 6 = 8 and 24 / 6 = 4 give the size.
        cursor(1, 48, 24, 0, 600, 540, 1, bgra);
        Bitmap colour = overlay();
        assertEquals(View.VISIBLE, screen.frameView.getVisibility());
        // The turn makes the bitmap 24 wide and 48 tall, and its matrix maps the point (1, 0) to
        // (0, -1), a 270-degree rotation.
        assertEquals(List.of(24, 48), List.of(colour.getWidth(), colour.getHeight()));
        float[] point = {1, 0};
        shadowOf(colour).getCreatedFromMatrix().mapPoints(point);
        assertArrayEquals(new float[]{0, -1}, point, 1e-4f);
        // The first pixel's bytes 33 22 11 ff are the PC's blue and red swapped into RGBA order,
        // with alpha kept.
        assertArrayEquals(new byte[]{0x33, 0x22, 0x11, (byte) 0xff}, Arrays.copyOf(source(colour), 4));
        assertPlaced(8, 4, 100, 90);

        // position only; then an image 4 bytes short is refused and nothing moves
        cursor(1, 48, 24, 0, 1200, 270, 0, new byte[0]);
        // The position-only update moves the view to 1200 / 6 = 200 and 270 / 6 = 45 and keeps the
        // size.
        assertPlaced(8, 4, 200, 45);
        // 4 bytes short of 48 * 24 * 4 = 4608: the same bitmap stays, and the view does not move
        // to 60, 60.
        cursor(1, 48, 24, 0, 60, 60, 1, Arrays.copyOf(bgra, bgra.length - 4));
        assertSame(colour, overlay());
        assertPlaced(8, 4, 200, 45);

        // any type but 1 hides the cursor
        cursor(0, 48, 24, 0, 60, 60, 0, new byte[0]);
        assertEquals(View.GONE, screen.frameView.getVisibility());

        // mono 48x48: two 6x24-byte planes, AND then XOR; one byte too few is refused
        byte[] mono = new byte[288];
        // The AND plane is all ones except its first byte, 0xf0; the XOR plane is zero except its
        // first byte, 0x3c.
        Arrays.fill(mono, 0, 144, (byte) 0xff);
        mono[0] = (byte) 0xf0;
        mono[144] = 0x3c;
        // Traced over the first byte of each plane, AND bits 11110000 with XOR bits 00111100 give
        // pixels clear, clear, black, black, white, white, black, black, which are the 32 RGBA
        // bytes checked below.
        cursor(1, 48, 48, 1, 0, 0, 1, mono);
        assertEquals(View.VISIBLE, screen.frameView.getVisibility());
        assertPlaced(8, 8, 0, 0);
        // AND 1 XOR 0: clear; 1 1: black; 0 1: white; 0 0: black
        assertArrayEquals(new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, -1, 0, 0, 0, -1, -1, -1, -1, -1, -1, -1, -1, -1,
                0, 0, 0, -1, 0, 0, 0, -1}, Arrays.copyOf(source(overlay()), 32));
        Bitmap shown = overlay();
        // 287 bytes, one short of 288, is refused and the shown bitmap stays.
        cursor(1, 48, 48, 1, 0, 0, 1, Arrays.copyOf(mono, 287));
        assertSame(shown, overlay());

        controller.pause().stop().destroy();
        // Session.state is static, so it is cleared for the tests that run later.
        Session.state = null;
        TestSupport.close(main);
    }
}
