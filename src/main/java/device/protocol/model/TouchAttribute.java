/*
 * Names touch attribute bits as powers of two, with a lookup keyed by each single value; a
 * combined mask such as 3 has no entry.
 */
package device.protocol.model;

import android.util.SparseArray;

public enum TouchAttribute {
    BYPD_TOUCH_ATTRIB_NONE(0),
    BYPD_TOUCH_ATTRIB_TIP_SWITCH(1),
    BYPD_TOUCH_ATTRIB_IN_RANGE(2),
    BYPD_TOUCH_ATTRIB_CONFIDENCE(4);

    public short value;
    public static SparseArray<TouchAttribute> BY_VALUE = new SparseArray<>();

    static {
        for (TouchAttribute touchType : values())
            BY_VALUE.append(touchType.value, touchType);
    }

    TouchAttribute(int value) {
        this.value = (short) value;
    }
}
