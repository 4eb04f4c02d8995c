/*
 * Header for data-type messages, either built for sending from an id and payload length or parsed
 * from a received buffer.
 */
package device.protocol.model;

import java.nio.ByteBuffer;

public class DataMessage extends MessageHeader{

    public DataMessage(MessageId messageId, Integer payloadLength) {
        super(messageId, MessageType.BYPD_MESSAGE_TYPE_DATA, payloadLength);
    }
    public DataMessage(ByteBuffer byteBuffer) {
        super(byteBuffer);
    }
}
