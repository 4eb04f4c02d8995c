/*
 * Parses a frame header from raw bytes. Byte 0 is the type and bytes 1 and 2 are skipped. Bytes
 * 3..30 hold seven little-endian ints that are assembled by hand, and the payload is copied from
 * offset 31.
 */
package device.protocol.model;

import java.nio.ByteBuffer;

public class FrameHeader {

    public byte type;
    public int payloadSize;
    public int width;
    public int height;
    public int monochrome;
    public int x;
    public int y;
    public int newImage;
    public ByteBuffer payload;

    public FrameHeader(byte[] bytes) {
        type = bytes[0];
        byte reserved = bytes[1];
        byte reserved2 = bytes[2];

        // Masking with 0xff stops sign extension of each byte before shifting. For example, bytes
        // 3..6 = 0x10, 0x00, 0x00, 0x00 give 16, and 0xFF, 0xFF, 0xFF, 0xFF gives -1.
        payloadSize = 0
                | (bytes[3] & 0xff)
                | (bytes[4] & 0xff) << 8
                | (bytes[5] & 0xff) << 16
                | (bytes[6] & 0xff) << 24;

        width = 0
                | (bytes[7] & 0xff)
                | (bytes[8] & 0xff) << 8
                | (bytes[9] & 0xff) << 16
                | (bytes[10] & 0xff) << 24;

        height = 0
                | (bytes[11] & 0xff)
                | (bytes[12] & 0xff) << 8
                | (bytes[13] & 0xff) << 16
                | (bytes[14] & 0xff) << 24;

        monochrome = 0
                | (bytes[15] & 0xff)
                | (bytes[16] & 0xff) << 8
                | (bytes[17] & 0xff) << 16
                | (bytes[18] & 0xff) << 24;

        x = 0
                | (bytes[19] & 0xff)
                | (bytes[20] & 0xff) << 8
                | (bytes[21] & 0xff) << 16
                | (bytes[22] & 0xff) << 24;

        y = 0
                | (bytes[23] & 0xff)
                | (bytes[24] & 0xff) << 8
                | (bytes[25] & 0xff) << 16
                | (bytes[26] & 0xff) << 24;

        newImage = 0
                | (bytes[27] & 0xff)
                | (bytes[28] & 0xff) << 8
                | (bytes[29] & 0xff) << 16
                | (bytes[30] & 0xff) << 24;

        // With a zero or negative size, payload stays null. Otherwise the array must hold at least
        // 31 + payloadSize bytes, or arraycopy throws an index exception.
        if ( payloadSize > 0) {
            byte[] payloadBytes = new byte[payloadSize];
            System.arraycopy(bytes, 31, payloadBytes, 0, payloadSize);
            payload = ByteBuffer.wrap(payloadBytes, 0, payloadSize);
        }
    }
}
