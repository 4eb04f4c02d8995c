/*
 * One touch contact: an id and x/y coordinates, decoded from three consecutive little-endian ints.
 */
package device.protocol.model;

import app.util.MessageBuilder;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class Contact {
    public Integer contactId = 0;
    /** X-coordinate */
    public Integer xCoordinate = 0;
    /** Y-coordinate */
    public Integer yCoordinate = 0;

    public Contact() {}

    /**
     * The fields are read in wire order: id, then x, then y.
     */
    public Contact(byte[] byteArr) {
        ByteBuffer byteBuffer = ByteBuffer
                                .wrap(byteArr)
                                .order(ByteOrder.LITTLE_ENDIAN);
        this.contactId  = MessageBuilder.readInt(byteBuffer, ByteOrder.LITTLE_ENDIAN);
        this.xCoordinate = MessageBuilder.readInt(byteBuffer, ByteOrder.LITTLE_ENDIAN);
        this.yCoordinate = MessageBuilder.readInt(byteBuffer, ByteOrder.LITTLE_ENDIAN);
    }

    /**
     * @return size of Contact in bytes
     */
    public static Integer byteSize() {
        // Three 4-byte ints give 12 bytes, matching the three reads in the byte-array constructor.
        int size= 0;
        size += Integer.BYTES;
        size += Integer.BYTES;
        size += Integer.BYTES;
        return size;
    }
}
