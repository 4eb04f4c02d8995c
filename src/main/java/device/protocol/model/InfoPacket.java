/*
 * Serializes a frame-queue-count notification, a 20-byte header followed by four little-endian
 * ints, into a reused 36-byte buffer; instances can be shared through a synchronized pool of up to
 * 100.
 */
package device.protocol.model;

import app.engine.Session;
import app.engine.config.ServerConfig;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import androidx.core.util.Pools;
import timber.log.Timber;

public class InfoPacket {

    public static final Pools.SynchronizedPool<InfoPacket> POOL = new Pools.SynchronizedPool<>(100);

    /**
     * Sized for the 20-byte header plus the 16-byte payload the header's length declares.
     */
    public ByteBuffer buffer = ByteBuffer.allocate(4 * 9);
    public NotificationMessage header = new NotificationMessage(MessageId.BYPD_MESSAGE_ID_FRAME_QUEUE_COUNT, 4 * 4);

    public Integer firstValue;
    public Integer secondValue;
    public Integer thirdValue;
    public Integer fourthValue;

    public InfoPacket(int val1, int val2, int val3, int val4) {
        firstValue = val1;
        secondValue = val2;
        thirdValue = val3;
        fourthValue = val4;
    }

    public byte[] encode() {
        ((Buffer) buffer).clear();

        // Already little-endian from MessageHeader.encode.
        buffer.put(header.toByteArray());
        buffer.order(ByteOrder.LITTLE_ENDIAN).putInt(this.firstValue);
        buffer.order(ByteOrder.LITTLE_ENDIAN).putInt(this.secondValue);
        buffer.order(ByteOrder.LITTLE_ENDIAN).putInt(this.thirdValue);
        buffer.order(ByteOrder.LITTLE_ENDIAN).putInt(this.fourthValue);

        if (Session.display.buildMode == ServerConfig.BuildMode.DEBUG) {
            Object[] params = {Arrays.toString(buffer.array())};
            Timber.v("byte : %s", params);
        }

        // This is the buffer's own backing array, so the next encode on this instance overwrites
        // the bytes a caller got earlier.
        return buffer.array();
    }
}
