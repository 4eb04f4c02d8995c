/*
 * Writes protocol messages byte by byte in little-endian order, as the PC sends them, and checks
 * that each model class reads every field back. The messages covered are message and response
 * headers (with ProtocolManager turning a response's last int into an error text), the display
 * report, device strings, contact range and frame header. It also checks which display Session
 * then selects, the attribute bits TouchEvent sets per phase, and TouchEvent's pooled,
 * reference-counted reuse. Finally it checks the three sizes, and their mark, that DisplayScaler
 * adds for a screen.
 */
package device.protocol.model;

import static device.protocol.model.TouchPhase.*;
import static org.junit.Assert.*;

import android.graphics.Point;

import app.engine.Session;
import app.protocol.ProtocolManager;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Decoding what the PC writes (little-endian), touch events, virtual display sizes. */
@RunWith(RobolectricTestRunner.class)
public class ProtocolModelTest {
    private static ByteBuffer le(int size) {
        return ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
    }

    /** The bytes as the socket hands them on: default byte order, at the write position. */
    private static ByteBuffer received(ByteBuffer b) {
        // The copy is in the default big-endian order with its position at the end, like a buffer
        // just filled from the socket. These tests therefore pass only if the decoders set
        // little-endian order and read from the start themselves.
        return ByteBuffer.allocate(b.capacity()).put(b.array());
    }

    /**
     * Writes exactly count UTF-16 chars (2 * count bytes), padding with zero chars and cutting
     * longer strings. For example, "Disp0" with 256 gives 5 letters followed by 251 zeros.
     */
    private static void chars(ByteBuffer b, String s, int count) {
        for (int i = 0; i < count; i++) {
            b.putChar(i < s.length() ? s.charAt(i) : 0);
        }
    }

    @Test
    public void headersDecodeAndResponseCodeIsTheLastInt() throws Exception {
        // The 20 bytes are: int magic 13, short id 104 (expected as CURSOR_EVENT), short type 3
        // (DATA), int sequence, int length 70000 and int flags 5. 70000 does not fit in a short,
        // so the length must be read as a full int.
        byte[] wire = le(20).putInt(13).putShort((short) 104).putShort((short) 3).putInt(0x1020304).putInt(70000).putInt(5).array();
        MessageHeader m = new MessageHeader(wire);
        assertEquals(List.of(13, MessageId.BYPD_MESSAGE_ID_CURSOR_EVENT, MessageType.BYPD_MESSAGE_TYPE_DATA, 0x1020304, 70000, 5),
                List.of(m.magic, m.messageId, m.messageType, m.sequence, m.length, m.flags));
        // DataMessage gives back the same 20 bytes, even from a buffer whose position is already
        // at its end.
        assertArrayEquals(wire, new DataMessage(ByteBuffer.allocate(20).put(wire)).toByteArray());

        // the error code is the last int; other listed codes get the generic text
        ProtocolManager manager = new ProtocolManager();
        // Code 0 passes; 31 gives S0066, 11 gives S0046, 12 gives S0045, and 1 gives S0043.
        int[] codes = {0, 31, 11, 12, 1};
        String[] texts = {null, "S0066", "S0046", "S0045", "S0043"};
        for (int i = 0; i < codes.length; i++) {
            ResponseHeader r = new ResponseHeader(received(le(20).putInt(13).putShort((short) 6).putShort((short) 1).putInt(9)
                    .putInt(1247).putInt(codes[i])));
            assertEquals(List.of(MessageId.BYPD_MESSAGE_ID_GET_DISPLAY_LIST, 1247), List.of(r.messageId, r.length));
            if (texts[i] == null) {
                manager.checkResponseCode(r);
            } else {
                // The message is compared with Session.translate of the key, so the test holds
                // whichever language table is loaded.
                assertEquals(Session.translate(texts[i]), assertThrows(IOException.class, () -> manager.checkResponseCode(r)).getMessage());
            }
        }
        // Quits the manager's thread so it does not run on into later tests.
        manager.thread.quit();
    }

    @Test
    public void displayReportReadsEveryDisplayAndTheFlaggedOneIsSelected() {
        // The 5-byte report header is: short state 1 (ON), byte topology mode 4, byte path count 2
        // and byte display count 2. Each display then takes a 1242-byte record.
        ByteBuffer b = le(5 + 2 * 1242).putShort((short) 1).put((byte) 4).put((byte) 2).put((byte) 2);
        for (int i = 0; i < 2; i++) {
            // Each record holds ints x, y, width and height, an int i, and a short i + 2 (3 reads
            // as ROTATION_270). Then come physical width and height, two zero ints, primary 1 - i
            // and name length 5, followed by 256 name chars, description length 5, 256 description
            // chars and an int i. The rest of the record stays zero.
            b.putInt(1920 * i).putInt(-10).putInt(1600 + i).putInt(900 + i).putInt(i).putShort((short) (i + 2))
                    .putInt(3840 + i).putInt(2160 + i).putInt(0).putInt(0).putInt(1 - i).putInt(5);
            chars(b, "Disp" + i, 256);
            b.putInt(5);
            chars(b, "GPU " + i, 256);
            // position() jumps to where the next record starts (1247, then 2489), skipping the
            // record's unwritten tail.
            b.putInt(i).position(5 + 1242 * (i + 1));
        }
        DisplayReport report = new DisplayReport(received(b));
        Session.displays = report;
        assertEquals(List.of(DisplayState.BYPD_DISPLAY_STATE_ON, (byte) 4, (byte) 2, (byte) 2),
                List.of(report.state, report.topologyMode, report.topologyPathCount, report.displayCount));
        DisplayInfo d = report.displays[1];
        assertEquals(List.of(1920, -10, 1601, 901, DisplayRotation.BYPD_DISPLAY_ROTATION_270, 3841, 2161, 0, 5, 1),
                List.of(d.x, d.y, d.width, d.height, d.rotation, d.physicalWidth, d.physicalHeight, d.primary,
                        d.nameLength, d.selected));
        assertEquals("Disp1", new String(d.name, 0, d.nameLength));
        assertEquals("GPU 1", new String(d.description, 0, d.descriptionLength()));
        // Display 0 is primary, and a third entry exists with width 0, so the array is longer than
        // displayCount.
        assertEquals(List.of(1, 0), List.of(report.displays[0].primary, report.displays[2].width));
        // Display 1 is chosen even though display 0 is primary, so its selected flag decides, not
        // primary.
        assertTrue(Session.selectDisplay());
        assertSame(d, Session.getActiveDisplay());
    }

    @Test
    public void deviceStringsContactRangeAndCursorHeaderDecode() {
        String[] values = {"Windows 11", "en-US", "Server 2.1", "8 cores", "32 GB", "id-42"};
        // Sizes are in chars: 474 chars make 948 bytes, and the six int lengths add 24, filling
        // the 972-byte buffer.
        int[] sizes = {128, 85, 64, 128, 32, 37};
        ByteBuffer b = le(972);
        for (int i = 0; i < 6; i++) {
            chars(b, values[i], sizes[i]);
            b.putInt(values[i].length());
        }
        DeviceStrings s = new DeviceStrings(received(b));
        char[][] fields = {s.osVersion, s.osLanguage, s.programVersion, s.cpu, s.memory, s.serverId};
        Integer[] lengths = {s.osVersionLength, s.osLanguageLength, s.programVersionLength, s.cpuLength, s.memoryLength, s.serverIdLength};
        for (int i = 0; i < 6; i++) {
            // Each field is a char array of its full size; only the first length chars are text.
            assertEquals(values[i], String.valueOf(fields[i], 0, lengths[i]));
        }

        // The 12 bytes are two bytes, four shorts and two bytes. 32767, the largest short, must
        // come back unchanged.
        ContactRange r = new ContactRange(received(le(12).put((byte) 1).put((byte) 10).putShort((short) 2).putShort((short) 32767)
                .putShort((short) 3).putShort((short) 20000).put((byte) 1).put((byte) 5)));
        assertEquals(List.of((byte) 1, (byte) 10, (short) 2, (short) 32767, (short) 3, (short) 20000, (byte) 1, (byte) 5),
                List.of(r.contactIdMin, r.contactIdMax, r.xPosMin, r.xPosMax, r.yPosMin, r.yPosMax,
                        r.activeContactCountMin, r.activeContactCountMax));

        // The 35 bytes are: byte type 1, two bytes 9 (not checked), seven ints (payload size 4,
        // width, height, monochrome, x = -5, y, new image), then the 4 payload bytes.
        byte[] f = le(35).put((byte) 1).put((byte) 9).put((byte) 9).putInt(4).putInt(0x1020).putInt(0x2030).putInt(1).putInt(-5)
                .putInt(0x7f000001).putInt(1).put(new byte[]{5, 6, 7, 8}).array();
        FrameHeader h = new FrameHeader(f);
        // The payload holds the last payloadSize bytes: limit 4, with 8 at index 3.
        assertEquals(List.of(1, 4, 0x1020, 0x2030, 1, -5, 0x7f000001, 1, 4, 8),
                List.of((int) h.type, h.payloadSize, h.width, h.height, h.monochrome, h.x, h.y, h.newImage,
                        h.payload.limit(), (int) h.payload.get(3)));
        // Byte 3 is the low byte of the little-endian payload size, so the size drops from 4 to 0
        // and no payload is made.
        f[3] = 0;
        assertNull(new FrameHeader(f).payload);
    }

    @Test
    public void touchPhasesSetAttributesAndPooledEventsCountReferences() {
        TouchEvent e = TouchEvent.obtain(BYPD_TOUCH_BEGAN, (byte) 1, (short) 10, (short) 20);
        byte[] attributes = {e.attrib, 0, 0, 0, 0};
        TouchPhase[] phases = {BYPD_TOUCH_MOVED, BYPD_TOUCH_ENDED, BYPD_TOUCH_CANCELLED, BYPD_TOUCH_STATIONARY};
        for (int i = 0; i < 4; i++) {
            e.setPhase(phases[i]);
            attributes[i + 1] = e.attrib;
        }
        // Each phase sets the attribute to: BEGAN 7, MOVED 7, ENDED 0, CANCELLED 0, STATIONARY 6.
        assertArrayEquals(new byte[]{7, 7, 0, 0, 6}, attributes);
        // The copy carries all fields and its own count of 1, leaving e's count at 1.
        TouchEvent copy = TouchEvent.copyOf(e);
        assertEquals(List.of(BYPD_TOUCH_STATIONARY, (byte) 6, (byte) 1, (short) 10, (short) 20, 1, 1),
                List.of(copy.phase, copy.attrib, copy.contactId, copy.xPos, copy.yPos, copy.refCount, e.refCount));
        // back to the pool only when the last reference goes
        e.retain();
        // The count goes from 2 back to 1, so e stays out of the pool and the next obtain gets
        // another event.
        e.release();
        assertNotSame(e, TouchEvent.obtain(BYPD_TOUCH_BEGAN, (byte) 2, (short) 0, (short) 0));
        // The count goes from 1 to 0, which returns e to the pool; the next obtain reuses it with
        // the new contact id and a count of 1.
        e.release();
        TouchEvent again = TouchEvent.obtain(BYPD_TOUCH_BEGAN, (byte) 2, (short) 0, (short) 0);
        assertSame(e, again);
        assertEquals(List.of((byte) 2, 1), List.of(again.contactId, again.refCount));
        // Releasing the copy pools it, and copyOf(null) then reuses it, reset to UNKNOWN phase,
        // zero attribute and position, and a count of 1.
        copy.release();
        TouchEvent blank = TouchEvent.copyOf(null);
        assertSame(copy, blank);
        assertEquals(List.of(BYPD_TOUCH_UNKNOWN, (byte) 0, (short) 0, 1),
                List.of(blank.phase, blank.attrib, blank.xPos, blank.refCount));
    }

    /**
     * The string starts with frameIndex, which is 3 here. Each entry then prints as contactId x
     * xCoordinate : yCoordinate, which the expected strings fill with width, height and the mark.
     */
    private static String scaled(int width, int height) {
        DisplayScaler scaler = new DisplayScaler();
        scaler.addBoundaries(new Point(width, height));
        StringBuilder text = new StringBuilder().append(scaler.entries.frameIndex);
        for (int i = 0; i < 3; i++) {
            Contact c = scaler.entries.contacts[i];
            text.append(' ').append(c.contactId).append('x').append(c.xCoordinate).append(':').append(c.yCoordinate);
        }
        return text.toString();
    }

    @Test
    public void scalerAddsFullThreeQuarterAndHalfSizesAndMarksTheSmallestFrom800x600() {
        // The entries are the full, three-quarter and half sizes, and every expected size is even,
        // so 1755 shows as 1756. The mark goes to the smallest size at least 800 wide and 600
        // high; 540 is too narrow, so 810x1756 is marked.
        assertEquals("3 1080x2340:0 810x1756:1 540x1170:0", scaled(1080, 2340));
        // The half size, 1280x800, is at least 800x600, so it takes the mark.
        assertEquals("3 2560x1600:0 1920x1200:0 1280x800:1", scaled(2560, 1600));
        // the mark tests the half size before rounding: 799 < 800
        assertEquals("3 1598x1200:0 1198x900:1 800x600:0", scaled(1598, 1200));
        // Heights 350 and 525 (shown as 526) are under 600, so only the full size is marked.
        assertEquals("3 2000x700:1 1500x526:0 1000x350:0", scaled(2000, 700));
    }
}
