/*
 * Plain holder for one HID item. DisplayInfo fills five of these, each from 28 bytes.
 */
package device.protocol.model;

public class HidItem {
  /** USB HID usage page */
   public Integer usagePage;
    /** USB HID usage */
    public Integer usage;
    /** USB HID logical min */
    public Integer logicalMin;
    /** USB HID logical max */
    public Integer logicalMax;
    /** USB HID physical min */
    public Integer physicalMin;
    /** USB HID report count */
    public Short reportCount;
    /** USB HID report size */
    public Short reportSize;
    /** USB HID unit */
    public Integer unit;
}
