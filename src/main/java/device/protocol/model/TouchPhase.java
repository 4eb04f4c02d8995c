/*
 * Touch phases with codes 0 to 5. The code is written as a little-endian short in
 * TouchReport.toBytes. UNKNOWN, code 0, marks an empty padded contact and makes setPhase log.
 */
package device.protocol.model;

import android.util.SparseArray;

/**
 * Enumeration of phases for touch events.
 */
public enum TouchPhase {
    /** Unknown touch phase (invalid). */
    BYPD_TOUCH_UNKNOWN (0x00),
    /** Touch started. */
    BYPD_TOUCH_BEGAN (0x01),
    /** Touch moved. */
    BYPD_TOUCH_MOVED (0x02),
    /** Touch stationary. */
    BYPD_TOUCH_STATIONARY (0x03),
    /** Touch ended. */
    BYPD_TOUCH_ENDED (0x04),
    /** Touch cancelled. */
    BYPD_TOUCH_CANCELLED (0x05);

    public Short code;
    public static SparseArray<TouchPhase> byCode = new SparseArray<>();
    static {
        for (TouchPhase reqAction: TouchPhase.values()) {
            byCode.append(reqAction.code, reqAction);
        }
    }

    TouchPhase(int code) {
        this.code = (short) code;
    }
}
