/*
 * Builds or parses a MessageHeader whose type is fixed to notification, passing id and payload
 * length through.
 */
package device.protocol.model;

import java.nio.ByteBuffer;

public class NotificationMessage extends MessageHeader {
    public NotificationMessage(MessageId messageId, Integer length) {
        super(messageId, MessageType.BYPD_MESSAGE_TYPE_NOTIFICATION, length);
    }

    public NotificationMessage(ByteBuffer message) {
        super(message);
    }
}
