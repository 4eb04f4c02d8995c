/*
 * Runs SocketThread's control-port parsing directly: readHeader and readBody are called in a loop
 * over an in-memory stream until one returns a negative count, and each packet the thread posts to
 * readHandler is recorded as its what code and its PacketBuffer. The stream hands out at most 7
 * bytes a read, so 20-byte headers and large bodies arrive in pieces and must be put together
 * across calls. The checks cover the split into packets, a trailing partial header and the range
 * of body lengths that is accepted.
 */
package app.net.socket;

import static device.protocol.model.MessageId.*;
import static device.protocol.model.MessageType.*;
import static org.junit.Assert.*;

import android.os.Handler;
import android.os.Looper;

import app.engine.Session;
import app.engine.config.ServerConfig;
import app.protocol.PacketBuffer;

import device.protocol.model.MessageHeader;
import device.protocol.model.MessageId;
import device.protocol.model.MessageType;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** The control port's stream splitting (readHeader/readBody), fed from bytes instead of a socket. */
@RunWith(RobolectricTestRunner.class)
public class SocketThreadTest {
    /**
     * The what codes posted by the thread, in order; packets holds the matching PacketBuffer at
     * the same index.
     */
    private final List<Integer> types = new ArrayList<>();
    private final List<PacketBuffer> packets = new ArrayList<>();

    private static byte[] header(MessageId id, MessageType type, int length) {
        return new MessageHeader(id, type, length).toByteArray();
    }

    /** Runs the control-port read loop of SocketThread.run over the bytes, at most 7 bytes a read. */
    private SocketThread feed(byte[]... parts) throws IOException {
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            all.writeBytes(part);
        }
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(all.toByteArray()) {
            @Override
            public synchronized int read(byte[] b, int off, int len) {
                // Capping every read at 7 bytes makes a 20-byte header take three reads (7, 7 and
                // 6), so the thread's partial-read bookkeeping is exercised.
                return super.read(b, off, Math.min(len, 7));
            }
        });
        SocketThread thread = new SocketThread(51112, "test", SocketThread.SocketRole.CONTROL);
        // add returns true, so the callback reports each message as handled, and the two lists
        // grow together.
        thread.readHandler = new Handler(Looper.getMainLooper(), msg -> types.add(msg.what) && packets.add((PacketBuffer) msg.obj));
        // The starting state for the first header: expecting a header, with an empty 20-byte
        // buffer to fill.
        thread.expectingHeader = true;
        thread.headerBuffer = java.nio.ByteBuffer.allocate(20);
        // The loop ends at the first negative result, which comes once the input is used up.
        while ((thread.expectingHeader ? thread.readHeader(in) : thread.readBody(thread.headerBuffer, in)) >= 0) {
        }
        // Posted messages wait on the main looper; idling it delivers them into types and packets
        // before the asserts run.
        ShadowLooper.idleMainLooper();
        return thread;
    }

    @Test
    public void controlStreamSplitsIntoHeaderAndBodyPacketsWithinBodyBounds() throws Exception {
        Session.display = new ServerConfig(RuntimeEnvironment.getApplication());
        // The body is 128 * 1024 + 5 = 131077 bytes, with marker bytes at both ends to show it
        // arrives whole and in order across many 7-byte reads.
        byte[] body = new byte[128 * 1024 + 5];
        body[0] = 1;
        body[body.length - 1] = 2;
        // The stream holds a keep-alive header with no body, a response with the large body, a
        // cursor data packet with a 3-byte body, and then 5 stray bytes.
        SocketThread thread = feed(header(BYPD_MESSAGE_ID_KEEP_ALIVE_PACKET, BYPD_MESSAGE_TYPE_NOTIFICATION, 0),
                header(BYPD_MESSAGE_ID_GET_DISPLAY_LIST, BYPD_MESSAGE_TYPE_RESPONSE, body.length), body,
                header(BYPD_MESSAGE_ID_CURSOR_EVENT, BYPD_MESSAGE_TYPE_DATA, 3), new byte[]{7, 8, 9}, new byte[5]);

        // The three packets post what codes 2, 1 and 3, one for each message type in stream order.
        assertEquals(List.of(2, 1, 3), types);
        assertEquals(BYPD_MESSAGE_ID_KEEP_ALIVE_PACKET, new MessageHeader(packets.get(0).header).messageId);
        // A zero-length body gives a null payload, not an empty buffer.
        assertNull(packets.get(0).payload);
        MessageHeader response = new MessageHeader(packets.get(1).header);
        assertEquals(List.of(BYPD_MESSAGE_ID_GET_DISPLAY_LIST, body.length), List.of(response.messageId, response.length));
        assertEquals(List.of(body.length, (byte) 1, (byte) 2),
                List.of(packets.get(1).payload.limit(), packets.get(1).payload.get(0), packets.get(1).payload.get(body.length - 1)));
        assertEquals(List.of(3, (byte) 9), List.of(packets.get(2).payload.limit(), packets.get(2).payload.get(2)));
        // a partial header waits for the next read
        assertTrue(thread.expectingHeader);
        // The 5 trailing bytes sit in the header buffer, 15 short of a full header, so no fourth
        // packet is posted.
        assertEquals(5, thread.bytesRead);

        // body lengths 0 to 5 MiB are taken
        int max = 5 * 1024 * 1024;
        // A length of exactly 5 * 1024 * 1024 = 5242880 is accepted: the body buffer is sized from
        // the header alone, even though no body bytes follow.
        assertEquals(max, feed(header(BYPD_MESSAGE_ID_START_DISPLAY, BYPD_MESSAGE_TYPE_RESPONSE, max)).bodyBuffer.limit());
        // One byte over that limit, and a negative length, both make the read throw an IOException
        // whose message names the length.
        for (int length : new int[]{max + 1, -1}) {
            assertEquals("invalid packet body length: " + length, assertThrows(IOException.class,
                    () -> feed(header(BYPD_MESSAGE_ID_START_DISPLAY, BYPD_MESSAGE_TYPE_RESPONSE, length))).getMessage());
        }
    }
}
