/*
 * Exposes a DataPipe as a blocking InputStream. The constructor turns on the pipe's lock and
 * registers a ReadWaiter; each read first waits there until the pipe holds data or is closed, then
 * takes at most the buffered bytes. Closing this stream only stops further reads and leaves the
 * pipe open.
 */
package com.alvefen.core.data.pipe;

import java.io.IOException;
import java.io.InputStream;

import org.checkerframework.checker.nullness.qual.NonNull;

public class DataPipeInputStream extends InputStream {
	private final @NonNull DataPipe buffer;
	private final DataPipe.@NonNull ReadWaiter waiter;
	private boolean closed = false;
	
	public DataPipeInputStream(
		final @NonNull DataPipe buffer
	) {
		this.buffer = buffer;
		this.buffer.useSemaphore();
		this.waiter = buffer.newReadWaiter();
	}
	
	private int waitForMoreData()
	throws IOException {
		if (this.closed)
			throw new IOException("InputStream is closed");
		return this.waiter.waitForMoreData();
	}
	
	/**
	 * Reports -1 instead of a count once this stream is closed, or the pipe is closed and drained.
	 */
	@Override public int available() throws IOException {
		int avail = this.buffer.size();
		if ((0 == avail && this.buffer.isClosed()) || this.closed)
			return -1;
		return avail;
	}

	@Override public void close()
	throws IOException {
		this.closed = true;
	}

	@Override public int read()
	throws IOException {
		int avail = waitForMoreData();
		
		if (avail > 0)
			return this.buffer.get();
		else
			return -1;
	}
	
	@Override public int read(
		final byte[] b,
		final int off,
		int len
	) throws IOException {
		int avail = waitForMoreData();
		if (avail > 0) {
			// Cutting len to the buffered count lets get() find enough bytes without calling the
			// refill hook.
			len = Math.min(avail,len);
			return this.buffer.get(b,off,len);
		}
		else
			return -1;
	}

	@Override public int read(
		final byte[] b
	) throws IOException {
		return read(b,0,b.length);
	}

	/**
	 * Waits for data before each step and stops at the end of the pipe; the cast stays in range
	 * because avail is an int.
	 */
	@Override public long skip(long n) throws IOException {
		long skipped = 0;
		while (n > 0) {
			int avail = waitForMoreData();
			if (avail <= 0)
				break;
			int skippedNow = this.buffer.skip((int) Math.min(avail, n));
			skipped += skippedNow;
			n -= skippedNow;
		}
		return skipped;
	} 
}
