/*
 * Decodes six fixed-width UTF-16LE text fields, each followed by a little-endian int, into char
 * arrays plus those ints; readString handles one field and the constructor calls it in wire order.
 */
package device.protocol.model;

import app.util.MessageBuilder;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;

public class DeviceStrings {

    public char[] osVersion = new char[128];
    public char[] osLanguage = new char[85];
    public char[] programVersion = new char[64];
    public char[] cpu = new char[128];
    public char[] memory = new char[32];
    public char[] serverId = new char[37];

    public Integer osVersionLength;
    public Integer osLanguageLength;
    public Integer programVersionLength;
    public Integer cpuLength;
    public Integer memoryLength;
    public Integer serverIdLength;

    public DeviceStrings(ByteBuffer data) {
        if(data.position()!=0){
            ((Buffer) data).flip();
        }

        // Together the fields take (128+85+64+128+32+37)*2 = 948 bytes of text plus six 4-byte
        // ints, 972 bytes in all.
        this.osVersionLength = readString(data, 128, this.osVersion);
        this.osLanguageLength = readString(data, 85, this.osLanguage);
        this.programVersionLength = readString(data, 64, this.programVersion);
        this.cpuLength = readString(data, 128, this.cpu);
        this.memoryLength = readString(data, 32, this.memory);
        this.serverIdLength = readString(data, 37, this.serverId);
    }

    public final Integer readString(ByteBuffer data, int bufferBytes, char[] result) {
        // Each slot holds bufferBytes UTF-16 units at two bytes each, so cpu takes 256 bytes; too
        // few remaining bytes make data.get throw BufferUnderflowException.
        byte[] buffer = new byte[bufferBytes * 2];

        data.get(buffer);
        char[] locArr = Charset.forName("UTF-16LE").decode(ByteBuffer.wrap(buffer)).array();

        System.arraycopy(locArr, 0, result, 0, locArr.length < result.length ? locArr.length : result.length);
        return MessageBuilder.readInt(data, ByteOrder.LITTLE_ENDIAN);
    }
}
