package app.protocol;

import b.h.j.d_2;

import java.nio.ByteBuffer;

public class PacketBuffer {

    public static final d_2<PacketBuffer> pool = new d_2<>(1000);

    public ByteBuffer header;
    public ByteBuffer payload;

    public PacketBuffer(ByteBuffer header, ByteBuffer payload) {
        this.setHeader(header);
        this.payload = payload;
        System.currentTimeMillis();
    }

    public static PacketBuffer obtain(ByteBuffer header, ByteBuffer payload) {
        PacketBuffer buf = PacketBuffer.pool.a();
        if (buf != null) {
            buf.setHeader(header);
            buf.payload = payload;
            System.currentTimeMillis();
        }
        else {
            buf = new PacketBuffer(header, payload);
            j.a.a_2.d.a("Protocol Packet allocated", new Object[0]);
        }
        return buf;
    }

    public final void setHeader(ByteBuffer header) {
        if (header == null) {
            this.header = null;
        }
        else {
            if (header.position() != 0) {
                header.flip();
            }
            ByteBuffer copy = ByteBuffer.allocate(header.capacity());
            copy.put(header);
            this.header = copy;
        }
    }
}
