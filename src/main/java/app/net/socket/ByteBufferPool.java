package app.net.socket;

import b.h.j.d_2;

import java.nio.ByteBuffer;

public class ByteBufferPool {
	public static final d_2<ByteBuffer> POOL = new d_2<>(256);
	
	public static ByteBuffer allocate(int needs) {
		ByteBuffer got = ByteBuffer.allocate(needs);
		
		j.a.a_2.d.a("ByteBuffer allocated", new Object[0]);
		
		return got;
	}
	
	/**
	 * The returned buffer has position 0 and limit needs. New capacity is rounded up to whole 64
	 * KiB chunks, so needs 70000 gives 131072.
	 */
	public static ByteBuffer acquire(int needs) {
		ByteBuffer acquired = null;
		
		do {
			acquired = POOL.a();
			
			if (acquired == null) {
				// round the capacity up to whole 64 KiB chunks
				int chunk = needs / (64 * 1024);
				chunk += (needs % (64 * 1024) == 0 ? 0 : 1);
				acquired = ByteBuffer.allocate(chunk * (64 * 1024));
				
				j.a.a_2.d.a("ByteBuffer allocated", new Object[0]);
			} else if (acquired.capacity() < needs) {
				acquired = null;
			} else {
				acquired.clear();
			}
		} while (acquired == null);
		
		acquired.limit(needs);
		
		return acquired;
	}
	
	/**
	 * Null is ignored.
	 */
	public static void release(ByteBuffer buffer) {
		if (buffer == null) {
			return;
		}
		
		if (!POOL.a(buffer)) {
			j.a.a_2.d.e("failed release to pool", new Object[0]);
		}
	}
}
