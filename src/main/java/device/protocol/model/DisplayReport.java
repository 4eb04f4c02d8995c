/*
 * Parses a display report: a little-endian short state, three single-byte topology fields, then
 * displayCount serialized DisplayInfo blocks. The displays array always has ten slots. toString
 * prints only the reported displays.
 */
package device.protocol.model;

import app.util.MessageBuilder;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class DisplayReport {

    public DisplayState state;
    public byte topologyMode;
    public byte topologyPathCount;
    public byte displayCount;
    public DisplayInfo[] displays;

    public DisplayReport(ByteBuffer bytes) {
        // A buffer that was just written is flipped so parsing starts at byte 0.
        if (bytes.position() != 0) {
            bytes.flip();
        }
        displays = new DisplayInfo[10];
        // This sets the caller's buffer to little-endian as a side effect. An unknown state code
        // leaves state null.
        short stateValue = bytes.order(ByteOrder.LITTLE_ENDIAN).getShort();
        state = DisplayState.byCode.get(stateValue);
        topologyMode = bytes.get();
        topologyPathCount = bytes.get();
        displayCount = bytes.get();
        // serialized DisplayInfo: five HID items, fixed fields, trailing int and float
        int payloadSize = 28 * 5 + 1094 + 4 + 4;
        // displayCount is a signed byte. Values above 10 still parse only ten blocks, and values
        // of 0x80 or more are negative, so no block is parsed. Unparsed slots get default
        // DisplayInfo objects, so no slot is null.
        for (int i = 0; i < displays.length; ++i) {
            if (i < displayCount) {
                byte[] displaysBytes = new byte[payloadSize];
                bytes.get(displaysBytes);
                displays[i] = new DisplayInfo(displaysBytes);
            } else {
                displays[i] = new DisplayInfo();
            }
        }
    }

    @Override
    public String toString() {

        StringBuilder sb = new StringBuilder(MessageBuilder.newBuilder("display_state : ")
                .append(state)
                .append(", display_info_count : ")
                .append(displayCount));
        sb.append(MessageBuilder.newBuilder(", topology_mode: ").append(topologyMode));
        sb.append(", topology_path_count: " + topologyPathCount);
        for (int i = 0; i < displayCount; i++) {
            sb.append("\n px : ").append(displays[i].x);
            sb.append(", py : ").append(displays[i].y);
            sb.append(", w : ").append(displays[i].width);
            sb.append(", h : ").append(displays[i].height);
            // The name is cut at nameLength. The description is cut at its first NUL.
            sb.append(", display_name : ").append(new String(displays[i].name, 0, displays[i].nameLength));
            sb.append(", primary : ").append(displays[i].primary);
            sb.append(", selected : ").append(displays[i].selected == 1);
            sb.append(", rotation : ").append(displays[i].rotation);
            sb.append(", display_desc : ").append(new String(displays[i].description, 0, displays[i].descriptionLength()));
        }
        return sb.toString();
    }
}
