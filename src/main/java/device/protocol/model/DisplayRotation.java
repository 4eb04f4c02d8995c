/*
 * Quarter-turn display rotations, with codes 0 to 3. DisplayInfo looks up the short it reads in
 * byCode, and an unlisted code gives a null rotation.
 */
package device.protocol.model;

import android.util.SparseArray;

/**
 * Display rotation.
 */
public enum DisplayRotation {
    BYPD_DISPLAY_ROTATION_0 (0x00),     ///< Display rotated 0 degrees (default)
    BYPD_DISPLAY_ROTATION_90 (0x01),    ///< Display rotated 90 degrees
    BYPD_DISPLAY_ROTATION_180 (0x02),   ///< Display rotated 180 degrees
    BYPD_DISPLAY_ROTATION_270 (0x03);   ///< Display rotated 270 degrees

    public Short code;
    public static SparseArray<DisplayRotation> byCode = new SparseArray<>();
    static {
        for (DisplayRotation reqAction: DisplayRotation.values()) {
            byCode.append(reqAction.code, reqAction);
        }
    }

    DisplayRotation(int code) {
        this.code = (short) code;
    }
}
