/*
 * Encoder choices, each a single bit from 0x0001 to 0x0400, so several modes can be OR-ed into one
 * int and tested with &. For example, MPEG4 | H264_X264 = 0x0002 | 0x0008 = 0x000A.
 */
package device.protocol.model;

public enum EncodeMode {
    /** MPEG2 video */
    BYPD_ENCODE_MODE_STREAM_MPEG2 (0x0001),
    /** MPEG4 video */
    BYPD_ENCODE_MODE_STREAM_MPEG4 (0x0002),
    /** H.264 video (openh264) */
    BYPD_ENCODE_MODE_STREAM_H264_OPENH264 (0x0004),
    /** H.264 video (x264) */
    BYPD_ENCODE_MODE_STREAM_H264_X264 (0x0008),
    /** H.264 video (qsv) */
    BYPD_ENCODE_MODE_STREAM_H264_QSV (0x0010),
    /** H.264 video (nvenc) */
    BYPD_ENCODE_MODE_STREAM_H264_NVENC (0x0020),
    /** H.264 video (amf) */
    BYPD_ENCODE_MODE_STREAM_H264_AMF (0x0040),
    /** HEVC (x265) */
    BYPD_ENCODE_MODE_STREAM_HEVC_X265 (0x0080),
    /** HEVC (qsv) */
    BYPD_ENCODE_MODE_STREAM_HEVC_QSV (0x0100),
    /** HEVC (nvenc) */
    BYPD_ENCODE_MODE_STREAM_HEVC_NVENC (0x0200),
    /** HEVC (amf) */
    BYPD_ENCODE_MODE_STREAM_HEVC_AMF (0x0400);



    EncodeMode(int mask) {
        this.mask = mask;
    }
    final public int mask;

    /**
     * Returns a fixed 4; it is not derived from values(), which holds eleven constants.
     */
    public static int modeCount() {
        return 4;
    }
}
