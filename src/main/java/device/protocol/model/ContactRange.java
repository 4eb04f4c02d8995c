/*
 * Decodes a 12-byte little-endian record of minimum and maximum bounds for contact ids, x and y
 * positions and active contact counts, reading every field in the constructor and giving a
 * labelled text form for logging.
 */
package device.protocol.model;

import app.util.MessageBuilder;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class ContactRange {
    public byte contactIdMin;
    public byte contactIdMax;
    
    public Short xPosMin;
    public Short xPosMax;
    public Short yPosMin;
    public Short yPosMax;
    public byte activeContactCountMin;
    public byte activeContactCountMax;
    
    public ContactRange(ByteBuffer data) {
        // A nonzero position is taken to mean the buffer was just filled, so flip moves it back to
        // 0 and caps the limit at the bytes written; a buffer already at 0 is read from there as
        // it stands.
        if(data.position()!=0)
            ((Buffer) data).flip();
        // Reads are strictly sequential (two bytes, four shorts, two bytes); byte values above 127
        // come back negative.
        contactIdMin = data.order(ByteOrder.LITTLE_ENDIAN).get();
        contactIdMax = data.order(ByteOrder.LITTLE_ENDIAN).get();
        xPosMin = data.order(ByteOrder.LITTLE_ENDIAN).getShort();
        xPosMax = data.order(ByteOrder.LITTLE_ENDIAN).getShort();
        yPosMin = data.order(ByteOrder.LITTLE_ENDIAN).getShort();
        yPosMax = data.order(ByteOrder.LITTLE_ENDIAN).getShort();
        activeContactCountMin = data.order(ByteOrder.LITTLE_ENDIAN).get();
        activeContactCountMax = data.order(ByteOrder.LITTLE_ENDIAN).get();
    }
    
    @Override
    public final String toString(){
        return MessageBuilder.newBuilder("contact_id_min : ")
            .append(contactIdMin).append(", contact_id_max : ")
            .append(contactIdMax).append(", x_pos_min : ")
            .append(xPosMin).append(", x_pox_max : ")
            .append(xPosMax).append(", y_pos_min : ")
            .append(yPosMin).append(", y_pos_max : ")
            .append(yPosMax).append(", active_contact_count_min : ")
            .append(activeContactCountMin).append(", active_contact_count max : ")
            .append(activeContactCountMax).toString();
    }
}
