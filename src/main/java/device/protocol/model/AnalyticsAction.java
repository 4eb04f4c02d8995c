/*
 * Lists analytics action codes. byCode maps each short code back to its constant and is filled by
 * the static block once all constants exist.
 */
package device.protocol.model;

import android.util.SparseArray;

public enum AnalyticsAction {
    BYPD_ANALYTICS_ACTION_UNKNOWN (0x00),   ///< Unknown action
    BYPD_ANALYTICS_ACTION_FRAME_RATE (0x01),   ///< Frame rate
    BYPD_ANALYTICS_ACTION_DISPLAY_SCALING (0x02),   ///< Display scaling
    BYPD_ANALYTICS_ACTION_FAQ_CLICKED (0x03);   ///< FAQ clicked

    public Short code;
    /**
     * Shared lookup table. A get for a code not listed here returns null.
     */
    public static SparseArray<AnalyticsAction> byCode = new SparseArray<>();
    static {
        for (AnalyticsAction action: AnalyticsAction.values()) {
            byCode.append(action.code, action);
        }
    }

    AnalyticsAction(int code) {
        this.code = (short) code;
    }
}
