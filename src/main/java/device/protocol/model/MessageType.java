/*
 * Maps the four message type codes, 0 to 3, to constants and back through a SparseArray; fromValue
 * returns null for any other code.
 */
package device.protocol.model;

import android.util.SparseArray;

public enum MessageType {
    BYPD_MESSAGE_TYPE_REQUEST(0),
    BYPD_MESSAGE_TYPE_RESPONSE(1),
    BYPD_MESSAGE_TYPE_NOTIFICATION(2),
    BYPD_MESSAGE_TYPE_DATA(3);

    public static SparseArray<MessageType> BY_VALUE = new SparseArray<>();
    public Short value;

    static {

        for(MessageType messageType : values()) {
            // The Short field unboxes and widens to the int key.
            BY_VALUE.append(messageType.value, messageType);
        }
    }

    MessageType(int value) {
        this.value = (short) value;
    }

    public static MessageType fromValue(int value) {
        return BY_VALUE.get(value);
    }

    public short getValue() {
        return value;
    }
}
