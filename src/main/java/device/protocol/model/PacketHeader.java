package device.protocol.model;

public class PacketHeader {
    public Integer messageId;
    public Integer flags;
    public Integer payloadLength;

    public PacketHeader(Integer messageId, int flags, Integer payloadLength) {
        this.messageId = messageId;
        this.flags = flags;
        this.payloadLength = payloadLength;
    }

    /**
     * @return size of PacketHeader in bytes
     */
    public static Integer headerSize(){
        return Integer.BYTES + Integer.BYTES + Integer.BYTES;
    }
}
