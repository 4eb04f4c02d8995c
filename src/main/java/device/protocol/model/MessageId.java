/*
 * Lists the protocol's message ids, each stored as a 16-bit value, and keeps a reverse table so a
 * numeric id read from the wire maps back to its constant.
 */
package device.protocol.model;

import android.util.SparseArray;

public enum MessageId {
    /**
     * Codes are grouped by range and not contiguous: 11, 15 to 19, 22 and 23, among others, have
     * no constant.
     */
    BYPD_MESSAGE_ID_UNKNOWN(0),
    BYPD_MESSAGE_ID_CONNECT_PORT(1),
    BYPD_MESSAGE_ID_SET_CLIENT_INFO(2),
    BYPD_MESSAGE_ID_SET_STYLUS_INFO(3),
    BYPD_MESSAGE_ID_GET_STYLUS_BOUNDARY_INFO(4),
    BYPD_MESSAGE_ID_GET_TOUCH_BOUNDARY_INFO(5),
    BYPD_MESSAGE_ID_GET_DISPLAY_LIST(6),
    BYPD_MESSAGE_ID_START_DISPLAY(7),
    BYPD_MESSAGE_ID_KEEP_ALIVE_PACKET(8),
    BYPD_MESSAGE_ID_CONNECT_COMPLETE(9),
    BYPD_MESSAGE_ID_DISPLAY_CHANGED(10),
    BYPD_MESSAGE_ID_FRAME_QUEUE_COUNT(12),
    BYPD_MESSAGE_ID_SERVER_ENV_INFO(13),
    BYPD_MESSAGE_ID_ANALYTICS(14),

    BYPD_MESSAGE_ID_GET_ENCODE_MODE(20),
    BYPD_MESSAGE_ID_SET_ENCODE_MODE(21),
    BYPD_MESSAGE_ID_STOP_DISPLAY(24),
    BYPD_MESSAGE_ID_GET_VIRTUAL_DISPLAY(25),
    BYPD_MESSAGE_ID_SET_VIRTUAL_DISPLAY(26),

    BYPD_MESSAGE_ID_STYLUS_EVENT(100),
    BYPD_MESSAGE_ID_TOUCH_EVENT(101),
    BYPD_MESSAGE_ID_SCREEN_EVENT(102),
    BYPD_MESSAGE_ID_CURSOR_EVENT(104),

    BYPD_MESSAGE_ID_AGENT_CONNECT_STATUS(200),
    BYPD_MESSAGE_ID_AGENT_START(201),
    BYPD_MESSAGE_ID_AGENT_EXIT(202),
    BYPD_MESSAGE_ID_AGENT_GET_CLIENT_INFO(203),
    BYPD_MESSAGE_ID_AGENT_SET_CLIENT_INFO(204),
    BYPD_MESSAGE_ID_AGENT_AMDS_STATE(205),
    BYPD_MESSAGE_ID_AGENT_SET_DISPLAY(206),
    BYPD_MESSAGE_ID_AGENT_SET_DISPLAY_SCALING(207),

    BYPD_MESSAGE_ID_PROC_DISPLAY_CHANGED(300),
    BYPD_MESSAGE_ID_PROC_SET_DISPLAY_MAPPING(301),

    BYPD_MESSAGE_ID_DISPLAY_CAPTURE_GET_DISPLAY_INFO(310),
    BYPD_MESSAGE_ID_DISPLAY_CAPTURE_GET_DISPLAY_LIST(311),
    BYPD_MESSAGE_ID_DISPLAY_CAPTURE_GET_DISPLAY_BUFFER(314),
    BYPD_MESSAGE_ID_DISPLAY_CAPTURE_START_CAPTURE(317),
    BYPD_MESSAGE_ID_DISPLAY_CAPTURE_STOP_CAPTURE(318),

    // boundary
    BYPD_MESSAGE_ID_MAX(32767);

    public Short value;
    public static SparseArray<MessageId> BY_VALUE = new SparseArray<>();

    static {
        // Constants are declared in ascending order, so each append adds at the end of the
        // SparseArray's sorted keys.
        for(MessageId messageId : values()) {
            BY_VALUE.append(messageId.getValue(),messageId);
        }
    }

    MessageId(int value) { this.value = (short) value; }

    /**
     * Returns null for any value without a constant, since SparseArray.get yields null on a
     * missing key; callers must handle that.
     */
    public static MessageId fromValue(int value) {
        return BY_VALUE.get(value);
    }

    public short getValue() {
        return value;
    }
}
