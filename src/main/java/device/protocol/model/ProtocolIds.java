/*
 * Supplies the fixed message code 0x306 through a static accessor.
 */
package device.protocol.model;

public class ProtocolIds {
    public static Integer messageCode() {return 0x306;}
}
