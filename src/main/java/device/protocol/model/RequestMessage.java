/*
 * Builds or parses a MessageHeader with the type set to request; encode only defers to the
 * MessageHeader version.
 */
package device.protocol.model;

import java.nio.ByteBuffer;

public class RequestMessage extends MessageHeader {
    public RequestMessage(MessageId id, Integer length) {
        super(id, MessageType.BYPD_MESSAGE_TYPE_REQUEST, length);
    }

    @Override
    public ByteBuffer encode() {
        return super.encode();
    }

    public RequestMessage(ByteBuffer message) {
        super(message);
    }
}
