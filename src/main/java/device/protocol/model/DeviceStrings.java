package device.protocol.model;

import app.util.MessageBuilder;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;

/**
 * Six fixed-width UTF-16LE fields, each followed by a 4-byte little-endian int: 474 chars * 2 + 6
 * * 4 = 972 bytes.
 */
public class DeviceStrings {

    public char[] productName = new char[128];
    public char[] serialNumber = new char[85];
    public char[] manufacturer = new char[64];
    public char[] model = new char[128];
    public char[] revision = new char[32];
    public char[] firmwareVersion = new char[37];

    public Integer productNameCode;
    public Integer serialNumberCode;
    public Integer manufacturerCode;
    public Integer modelCode;
    public Integer revisionCode;
    public Integer firmwareCode;

    public DeviceStrings(ByteBuffer data) {
        if(data.position()!=0){
            ((Buffer) data).flip();
        }

        this.productNameCode = readString(data, 128, this.productName);
        this.serialNumberCode = readString(data, 85, this.serialNumber);
        this.manufacturerCode = readString(data, 64, this.manufacturer);
        this.modelCode = readString(data, 128, this.model);
        this.revisionCode = readString(data, 32, this.revision);
        this.firmwareCode = readString(data, 37, this.firmwareVersion);
    }

    public final Integer readString(ByteBuffer data, int bufferBytes, char[] result) {
        // bufferBytes is a character count; 128 chars take 256 bytes.
        byte[] buffer = new byte[bufferBytes * 2];

        data.get(buffer);
        char[] locArr = Charset.forName("UTF-16LE").decode(ByteBuffer.wrap(buffer)).array();

        // Copy is capped at the result length; padding NULs stay in as '\0' chars.
        System.arraycopy(locArr, 0, result, 0, locArr.length < result.length ? locArr.length : result.length);
        // The int after each string is read here, so each field advances 2 * bufferBytes + 4
        // bytes.
        return MessageBuilder.readInt(data, ByteOrder.LITTLE_ENDIAN);
    }
}
