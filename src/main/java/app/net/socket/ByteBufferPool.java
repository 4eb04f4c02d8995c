/*
 * Keeps up to 256 reusable heap ByteBuffers: acquire hands out a pooled buffer large enough for
 * the request, or a fresh one, with its limit set to the requested size, and release returns a
 * buffer to the pool.
 */
package app.net.socket;


import java.nio.ByteBuffer;
import androidx.core.util.Pools;
import timber.log.Timber;

public class ByteBufferPool {
	public static final Pools.SynchronizedPool<ByteBuffer> POOL = new Pools.SynchronizedPool<>(256);
	
	public static ByteBuffer allocate(int needs) {
		ByteBuffer got = ByteBuffer.allocate(needs);
		
		Timber.d("ByteBuffer allocated", new Object[0]);
		
		return got;
	}
	
	public static ByteBuffer acquire(int needs) {
		ByteBuffer acquired = null;
		
		do {
			acquired = POOL.acquire();
			
			if (acquired == null) {
				// round the capacity up to whole 64 KiB chunks
				int chunk = needs / (64 * 1024);
				// Example: needs 100000 is one whole chunk plus a remainder, so two chunks give
				// capacity 131072, and the limit set below is 100000.
				chunk += (needs % (64 * 1024) == 0 ? 0 : 1);
				acquired = ByteBuffer.allocate(chunk * (64 * 1024));
				
				Timber.d("ByteBuffer allocated", new Object[0]);
			} else if (acquired.capacity() < needs) {
				acquired = null;
			} else {
				acquired.clear();
			}
		} while (acquired == null);
		
		acquired.limit(needs);
		
		return acquired;
	}
	
	public static void release(ByteBuffer buffer) {
		if (buffer == null) {
			return;
		}
		
		if (!POOL.release(buffer)) {
			Timber.w("failed release to pool", new Object[0]);
		}
	}
}
