/*
 * Holds one received packet as a header plus a payload buffer, with a shared pool of up to 1000
 * instances. obtain reuses a pooled instance or allocates a new one. setHeader always stores its
 * own copy of the header bytes, so the caller's header buffer can be reused afterwards.
 */
package app.protocol;


import java.nio.ByteBuffer;
import androidx.core.util.Pools;
import timber.log.Timber;

public class PacketBuffer {

    public static final Pools.SynchronizedPool<PacketBuffer> pool = new Pools.SynchronizedPool<>(1000);

    public ByteBuffer header;
    public ByteBuffer payload;

    public PacketBuffer(ByteBuffer header, ByteBuffer payload) {
        this.setHeader(header);
        this.payload = payload;
    }

    public static PacketBuffer obtain(ByteBuffer header, ByteBuffer payload) {
        PacketBuffer buf = PacketBuffer.pool.acquire();
        if (buf != null) {
            buf.setHeader(header);
            buf.payload = payload;
        }
        else {
            buf = new PacketBuffer(header, payload);
            Timber.d("Protocol Packet allocated", new Object[0]);
        }
        return buf;
    }

    public final void setHeader(ByteBuffer header) {
        if (header == null) {
            this.header = null;
        }
        else {
            // A header that was just written still has its position at the end, so it is flipped
            // to read from 0. For example, 12 bytes written into a 32-byte buffer give position
            // 12, and flipping makes 0..12 readable. The copy keeps the source capacity and is
            // left with its position after the copied bytes, not flipped.
            if (header.position() != 0) {
                header.flip();
            }
            ByteBuffer copy = ByteBuffer.allocate(header.capacity());
            copy.put(header);
            this.header = copy;
        }
    }
}
