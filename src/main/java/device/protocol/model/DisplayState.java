/*
 * Display power states, with codes 0 to 2. DisplayReport resolves its first little-endian short
 * through byCode, and unlisted codes give null.
 */
package device.protocol.model;

import android.util.SparseArray;

/**
 * Display states.
 */
public enum DisplayState {
    BYPD_DISPLAY_STATE_OFF (0),       ///< Display is off
    BYPD_DISPLAY_STATE_ON (1),        ///< Display is on
    BYPD_DISPLAY_STATE_DIMMED (2);    ///< Display is dimmed

    public Short code;
    public static SparseArray<DisplayState> byCode = new SparseArray<>();
    static {
        for (DisplayState reqAction: DisplayState.values()) {
            byCode.append(reqAction.code, reqAction);
        }
    }

    DisplayState(int code) {
        this.code = (short) code;
    }
}
