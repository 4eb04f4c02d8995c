/*
 * A pooled report of exactly two touch contacts. initialize compacts the non-null events to the
 * front, pads the rest with empty copies, and builds a data header with a 17-byte payload. toBytes
 * writes the 37-byte message, and release drops one reference per contact before pooling the
 * report.
 */
package device.protocol.model;

import app.util.MessageBuilder;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import androidx.core.util.Pools;
import core.common.debug.check.assertion.Assert;

public class TouchReport{

    public TouchEvent[] contacts;
    public byte contactCount;
    public DataMessage header;

    public static final Pools.SynchronizedPool<TouchReport> pool = new Pools.SynchronizedPool<TouchReport>(100);

    public TouchReport(TouchEvent[] contacts) {
        initialize(contacts);
    }

    /**
     * Only contacts[0] and contacts[1] are read, so the array needs at least two entries. For
     * example, {null, e} gives contacts[0] = e, contactCount 1, and contacts[1] as an empty copy.
     * The passed events are stored without retain, so the report takes over the caller's
     * reference.
     */
    public final void initialize(TouchEvent[] contacts) {
        Assert.isTrue(null, contacts != null);

        // The payload is 1 count byte plus two 8-byte contacts: 17 bytes.
        this.header = new DataMessage(
                MessageId.BYPD_MESSAGE_ID_TOUCH_EVENT, 1 + 2 * TouchEvent.byteSize());
        this.contactCount = 0;
        this.contacts = new TouchEvent[2];

        for (int i = 0; i < this.contacts.length; ++i) {
            if (contacts[i] != null) {
                this.contacts[this.contactCount++] = contacts[i];
            }
        }

        for (int i = this.contactCount; i < this.contacts.length; ++i) {
            this.contacts[i] = TouchEvent.copyOf(null);
        }

        Assert.isTrue(null, this.contacts[0] != null);
        Assert.isTrue(null, this.contacts[1] != null);

    }

    /**
     * Each slot loses one reference. Padding copies were created at count 1, so they go straight
     * back to the TouchEvent pool.
     */
    public void release() {
        for (int i = 0; i < contacts.length; ++i) {
            contacts[i].release();
            contacts[i] = null;
        }
        pool.release(this);
    }

    @Override
    public final String toString() {

        return new StringBuilder(MessageBuilder.newBuilder("active_contact_count : ")
                .append(contactCount)
                .append("\n"))
                .append(contacts[0].toString())
                .append("\n")
                .append(contacts[1].toString())
                .toString();
    }

    public byte[] toBytes() {
        // 37 = 20 header bytes + 1 count byte + 2 × 8 contact bytes. A longer header would
        // overflow this buffer.
        int messageSize = 37;
        ByteBuffer byteBuffer = ByteBuffer.allocate(messageSize);

        byteBuffer.put(header.toByteArray());

        byteBuffer.put(contactCount);
        for (TouchEvent contact : contacts) {
            // Each contact is written into its own little-endian 8-byte buffer. For example, xPos
            // 0x0102 is written as the bytes 02 01.
            ByteBuffer contactByteBuffer = ByteBuffer.allocate(8);

            contactByteBuffer.order(ByteOrder.LITTLE_ENDIAN).putShort(contact.phase.code);
            contactByteBuffer.order(ByteOrder.LITTLE_ENDIAN).put(contact.attrib);
            contactByteBuffer.order(ByteOrder.LITTLE_ENDIAN).put(contact.contactId);
            contactByteBuffer.order(ByteOrder.LITTLE_ENDIAN).putShort(contact.xPos);
            contactByteBuffer.order(ByteOrder.LITTLE_ENDIAN).putShort(contact.yPos);

            byteBuffer.put(contactByteBuffer.array());
        }

        return byteBuffer.array();
    }
}
