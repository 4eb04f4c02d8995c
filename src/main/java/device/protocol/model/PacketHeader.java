/*
 * Holds a port, flags and address. headerSize gives 12 bytes, four per field.
 */
package device.protocol.model;

public class PacketHeader {
    public Integer port;
    public Integer flags;
    public Integer address;

    public PacketHeader(Integer port, int flags, Integer address) {
        this.port = port;
        this.flags = flags;
        this.address = address;
    }

    /**
     * @return size of PacketHeader in bytes
     */
    public static Integer headerSize(){
        return Integer.BYTES + Integer.BYTES + Integer.BYTES;
    }
}
