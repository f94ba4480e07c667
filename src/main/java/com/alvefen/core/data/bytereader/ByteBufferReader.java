package com.alvefen.core.data.bytereader;

import java.io.IOException;

import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * Reads from the NIO buffer's current position up to its limit. Reader twin of ByteBufferWriter.
 */
public class ByteBufferReader implements ByteReaderStream {
	protected final java.nio.@NonNull ByteBuffer byteBuffer;
	/**
	 * Added to the buffer position so that getOffset reports a position in a larger stream, e.g.
	 * position 10 with startingOffset 100 reports 110.
	 */
	protected final long startingOffset;

	public ByteBufferReader(java.nio.@NonNull ByteBuffer byteBuffer,
			long startingOffset) {
		this.byteBuffer = byteBuffer;
		this.startingOffset = startingOffset;
	}

	@Override
	public long getOffset() {
		return byteBuffer.position() + startingOffset;
	}

	/**
	 * The byte as 0..255, or -1 at the limit.
	 */
	@Override
	public int read() {
		if (!byteBuffer.hasRemaining())
			return -1;
		return byteBuffer.get() & 0xff;
	}

	/**
	 * Copies at most what remains and returns the count; -1 when nothing remains.
	 */
	@Override
	public int read(byte[] data, int offset, int len) {
		if (len > 0 && !byteBuffer.hasRemaining())
			return -1;
		len = Math.min(len, byteBuffer.remaining());
		byteBuffer.get(data, offset, len);
		return len;
	}

	/**
	 * Stops at the limit and returns the count skipped.
	 */
	@Override
	public long skip(long count) {
		int toSkip = (int) Math.max(0, Math.min(count, byteBuffer.remaining()));
		byteBuffer.position(byteBuffer.position() + toSkip);
		return toSkip;
	}

	/**
	 * Does nothing, and the buffer stays usable afterwards.
	 */
	@Override
	public void close() throws IOException {
	}
}
