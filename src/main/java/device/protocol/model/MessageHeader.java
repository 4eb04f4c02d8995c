/*
 * Builds and parses the 20-byte header that comes before a message body. The outgoing constructor
 * takes its magic from ServerConfig.protocolVersion, takes the next value of the static sequence
 * counter and sets the flags to zero; encode then writes the six fields in little-endian order.
 * The two parsing constructors read the same layout back from a byte array or a ByteBuffer,
 * turning the id and type codes back into constants through fromValue.
 */
package device.protocol.model;

import app.engine.config.ServerConfig;
import app.util.MessageBuilder;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Fixed 20-byte little-endian header: magic int, id short, type short, sequence int, length int,
 * flags int.
 */
public class MessageHeader {
    /**
     * Shared by all subclasses; each outgoing header takes the current value and advances it, so
     * sequences follow construction order.
     */
    public static int sequenceCounter = 0;

    public Integer magic;

    public MessageId messageId;

    public MessageType messageType;

    public Integer sequence;

    /**
     * The count of body bytes after the header; 0 for a header-only message such as a keep-alive.
     */
    public Integer length;
    public Integer flags;

    public MessageHeader(MessageId messageId, MessageType messageType, Integer length) {
        this.magic = ServerConfig.protocolVersion;
        this.messageId = messageId;
        this.messageType = messageType;
        // The counter is a plain int, so after 2147483647 headers it wraps to Integer.MIN_VALUE.
        this.sequence = sequenceCounter;
        this.length = length;
        this.flags = 0;
        sequenceCounter++;
    }

    public ByteBuffer encode() {
        // 4 + 2 + 2 + 4 + 4 + 4 = 20 bytes, exactly filled.
        ByteBuffer allocate = ByteBuffer.allocate(20);
        // Each put follows the little-endian order set on the buffer: magic 1 becomes the bytes 01
        // 00 00 00.
        allocate.order(ByteOrder.LITTLE_ENDIAN).putInt(this.magic);
        // getValue yields the 16-bit code; the id sits at offset 4 and the type at offset 6.
        allocate.order(ByteOrder.LITTLE_ENDIAN).putShort(this.messageId.getValue());
        allocate.order(ByteOrder.LITTLE_ENDIAN).putShort(this.messageType.getValue());
        // The sequence goes at offset 8, the length at 12 and the flags at 16.
        allocate.order(ByteOrder.LITTLE_ENDIAN).putInt(this.sequence);
        allocate.order(ByteOrder.LITTLE_ENDIAN).putInt(this.length);
        allocate.order(ByteOrder.LITTLE_ENDIAN).putInt(this.flags);
        return allocate;
    }

    public byte[] toByteArray() {
        // array() returns the whole backing array, so all 20 bytes come out even though position
        // sits at the end.
        return encode().array();
    }

    public MessageHeader(byte[] message) {
        // The fields are read at the offsets encode wrote them to: 0, 4, 6, 8, 12, 16.
        ByteBuffer source = ByteBuffer.wrap(message);
        this.magic = MessageBuilder.readInt(source, ByteOrder.LITTLE_ENDIAN);
        // An id that no MessageId constant has decodes to null here.
        this.messageId = MessageId.fromValue(source.order(ByteOrder.LITTLE_ENDIAN).getShort());
        this.messageType = MessageType.fromValue(source.order(ByteOrder.LITTLE_ENDIAN).getShort());
        this.sequence = MessageBuilder.readInt(source, ByteOrder.LITTLE_ENDIAN);
        this.length = MessageBuilder.readInt(source, ByteOrder.LITTLE_ENDIAN);
        this.flags = MessageBuilder.readInt(source, ByteOrder.LITTLE_ENDIAN);
    }

    public MessageHeader(ByteBuffer source) {
        // A buffer left at its write position is flipped so reading starts at byte 0; one already
        // at position 0 is read as is.
        if(source.position()!=0) {
            ((Buffer) source).flip();
        }
        this.magic = MessageBuilder.readInt(source, ByteOrder.LITTLE_ENDIAN);
        this.messageId = MessageId.fromValue(source.order(ByteOrder.LITTLE_ENDIAN).getShort());
        this.messageType = MessageType.fromValue(source.order(ByteOrder.LITTLE_ENDIAN).getShort());
        this.sequence = MessageBuilder.readInt(source, ByteOrder.LITTLE_ENDIAN);
        this.length = MessageBuilder.readInt(source, ByteOrder.LITTLE_ENDIAN);
        this.flags = MessageBuilder.readInt(source, ByteOrder.LITTLE_ENDIAN);
    }
}
