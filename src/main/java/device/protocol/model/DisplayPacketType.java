/*
 * Packet types 0 to 3 for display data, each held as a short code. byCode maps a code back to its
 * constant and gives null for codes not listed.
 */
package device.protocol.model;

import android.util.SparseArray;

/**
 * Virtual display packet types.
 */
public enum DisplayPacketType {
    DISPCAPT_DISPLAY_PACKET_TYPE_IMAGE         (0), ///< Image
    DISPCAPT_DISPLAY_PACKET_TYPE_STREAM_MPEG2 (1), ///< Streaming MPEG2 video
    DISPCAPT_DISPLAY_PACKET_TYPE_STREAM_MPEG4 (2), ///< Streaming MPEG4 video
    DISPCAPT_DISPLAY_PACKET_TYPE_STREAM_H264  (3);  ///< Streaming H.264 video

    public Short code;
    public static SparseArray<DisplayPacketType> byCode = new SparseArray<>();
    static {
        for (DisplayPacketType reqAction: DisplayPacketType.values()) {
            byCode.append(reqAction.code, reqAction);
        }
    }

    DisplayPacketType(int code) {
        this.code = (short) code;
    }
}
