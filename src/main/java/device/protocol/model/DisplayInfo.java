/*
 * Describes one display: position, size, rotation, physical size, flags, fixed 256-char name and
 * description, and five HID items. The byte-array constructor walks a fixed little-endian layout
 * of 1242 bytes. Fields that are not kept are still read, so that later offsets stay aligned.
 */
package device.protocol.model;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;

public class DisplayInfo {

    public Integer x;
    public Integer y;
    public Integer width;
    public Integer height;
    public DisplayRotation rotation;
    public Integer physicalWidth;
    public Integer physicalHeight;
    public Integer primary;
    public Integer nameLength;
    public char[] name = new char[256];
    public Integer selected;
    public char[] description = new char[256];
    public HidItem[] hidItems = new HidItem[5];

    public DisplayInfo() {
        this.x = this.y = this.width = this.height = 0;
        this.rotation = DisplayRotation.BYPD_DISPLAY_ROTATION_0;
        this.physicalHeight = this.physicalWidth = 0;
        this.primary = this.nameLength = this.selected = 0;
    }

    /**
     * Stops at the first NUL character. A description with no NUL counts all 256 chars.
     */
    public int descriptionLength() {
        for (int i = 0; i < description.length; ++i) {
            if (description[i] == '\0')
                return i;
        }
        return description.length;
    }

    /**
     * The layout is 1094 bytes of fixed fields, then 5 × 28 HID bytes, then a trailing int and
     * float: 1242 in all. A shorter array throws BufferUnderflowException.
     */
    public DisplayInfo(byte[] bytes) {

        ByteBuffer bb = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
        x = bb.getInt();
        y = bb.getInt();
        width = bb.getInt();
        height = bb.getInt();
        // Read only to advance past 4 bytes; idx is reused the same way further down.
        int idx = bb.getInt();
        short rotationVal = bb.getShort();
        // A code that is not in DisplayRotation leaves rotation null.
        rotation = DisplayRotation.byCode.get(rotationVal);
        physicalWidth = bb.getInt();
        physicalHeight = bb.getInt();
        bb.getInt();
        bb.getInt();
        primary = bb.getInt();
        nameLength = bb.getInt();
        // 256 UTF-16LE code units take 512 bytes. The name length is kept separately in
        // nameLength, not found by a terminator.
        byte[] byteName = new byte[2 * 256];
        bb.get(byteName);
        char array[] = Charset.forName("UTF-16LE").decode(ByteBuffer.wrap(byteName)).array();
        // The copy is clamped to 256 chars, so a longer decoded array is cut off.
        System.arraycopy(array, 0, name, 0,
                (array.length < name.length) ? array.length : name.length);
        idx = bb.getInt();
        byte[] byteDesc = new byte[2 * 256];
        bb.get(byteDesc);

        array = Charset.forName("UTF-16LE").decode(ByteBuffer.wrap(byteDesc)).array();
        System.arraycopy(array, 0, description, 0,
                (array.length < description.length) ? array.length : description.length);
        selected = bb.getInt();
        idx = bb.getInt();
        idx = (int) bb.getLong();
        idx = bb.getInt();

        // Each item is five ints, two shorts and one int: 20 + 4 + 4 = 28 bytes.
        for (int i = 0; i < 5; ++i) {
            hidItems[i] = new HidItem();
            hidItems[i].usagePage = bb.getInt();
            hidItems[i].usage = bb.getInt();
            hidItems[i].logicalMin = bb.getInt();
            hidItems[i].logicalMax = bb.getInt();
            hidItems[i].physicalMin = bb.getInt();
            hidItems[i].reportCount = bb.getShort();
            hidItems[i].reportSize = bb.getShort();
            hidItems[i].unit = bb.getInt();
        }
        idx = bb.getInt();
        float time = bb.getFloat();
    }
}
