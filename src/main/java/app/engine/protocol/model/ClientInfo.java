/*
 * Gives the byte size of the client info payload: 2 + 256 + 4 + 512 = 774 bytes.
 */
package app.engine.protocol.model;

/**
 * SET_CLIENT_INFO payload: client type, UUID, model length and model.
 */
public class ClientInfo {
    /**
     * @return 2-byte type, 128 UTF-16 chars, 4-byte length and 256 UTF-16 chars, in bytes
     */
    public static int size() {
        return 2 + 128 * 2 + 4 + 256 * 2;
    }
}
