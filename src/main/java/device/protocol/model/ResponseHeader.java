/*
 * Parses a response header from a little-endian buffer, keeping the message id, payload length and
 * result code, and maps that code to a BypdError.
 */
package device.protocol.model;

import app.net.status.BypdError;
import app.util.MessageBuilder;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Reads the same 20-byte layout as MessageHeader, taking the fourth and fifth int slots as length
 * and resultCode.
 */
public class ResponseHeader {
    public MessageId messageId;
    public Integer length;
    public Integer resultCode;

    public ResponseHeader(ByteBuffer message){
        if(message.position()!=0) {
            ((Buffer) message).flip();
        }
        // Magic, type and sequence are read only to step past them in order; their values are not
        // kept.
        int magic = message.order(ByteOrder.LITTLE_ENDIAN).getInt();
        // An id with no MessageId constant leaves messageId null.
        this.messageId = MessageId.fromValue(message.order(ByteOrder.LITTLE_ENDIAN).getShort());
        MessageType.fromValue(message.order(ByteOrder.LITTLE_ENDIAN).getShort());
        int sequence = message.order(ByteOrder.LITTLE_ENDIAN).getInt();
        this.length = MessageBuilder.readInt(message, ByteOrder.LITTLE_ENDIAN);
        this.resultCode = MessageBuilder.readInt(message, ByteOrder.LITTLE_ENDIAN);
    }

    public final BypdError getResult() {
        return BypdError.BY_CODE.get(resultCode);
    }
}
