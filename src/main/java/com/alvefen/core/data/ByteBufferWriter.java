/*
 * Writes primitives and byte ranges into a java.nio ByteBuffer at its position. Each write checks
 * remaining space first, so a short buffer fails with IllegalStateException before anything is
 * written. Multi-byte values follow the buffer's byte order. flush and close do nothing.
 */
package com.alvefen.core.data;

import java.io.IOException;

import org.checkerframework.checker.nullness.qual.NonNull;

public class ByteBufferWriter implements ByteWriterStream {
	protected final java.nio.@NonNull ByteBuffer byteBuffer;
	/**
	 * Added only to the offset that getOffset reports, since seek takes raw buffer positions. With
	 * startingOffset 100 and position 4, getOffset gives 104, but seek(104) moves to buffer index
	 * 104.
	 */
	protected final long startingOffset;

	public ByteBufferWriter(java.nio.@NonNull ByteBuffer byteBuffer) {
		this(byteBuffer, 0);
	}

	public ByteBufferWriter(java.nio.@NonNull ByteBuffer byteBuffer,
			long startingOffset) {
		this.byteBuffer = byteBuffer;
		this.startingOffset = startingOffset;
	}

	/**
	 * Throws unless len fits in remaining(), so a failed write leaves the buffer unchanged.
	 */
	protected void assertBytesAvailable(int len) {
		var remaining = remaining();
		if (len > remaining) {
			if (len == 1) {
				throw new IllegalStateException("Operation requires at least one byte to be available.");
			}
			throw new IllegalStateException("Operation requires " + len + " bytes, " + "only " + remaining
					+ " available.");
		}
	}

	public int remaining() {
		return byteBuffer.remaining();
	}

	public boolean hasRemaining() {
		return byteBuffer.hasRemaining();
	}

	@Override
	public void writeFixedSizeByte(int value) {
		assertBytesAvailable(1);
		byteBuffer.put((byte) value);
	}

	@Override
	public void writeFixedSizeShort(short value) {
		assertBytesAvailable(Short.BYTES);
		byteBuffer.putShort(value);
	}

	@Override
	public void writeFixedSizeInt(int value) {
		assertBytesAvailable(Integer.BYTES);
		byteBuffer.putInt(value);
	}

	@Override
	public void writeFixedSizeLong(long value) {
		assertBytesAvailable(Long.BYTES);
		byteBuffer.putLong(value);
	}

	@Override
	public void writeFixedSizeFloat(float value) {
		assertBytesAvailable(Float.BYTES);
		byteBuffer.putFloat(value);
	}

	@Override
	public void writeFixedSizeDouble(double value) {
		assertBytesAvailable(Double.BYTES);
		byteBuffer.putDouble(value);
	}

	@Override
	public void write(int b) throws IOException {
		assertBytesAvailable(1);
		byteBuffer.put((byte) b);
	}

	@Override
	public void write(byte[] b, int offset, int len) throws IOException {
		// Only len is checked here. ByteBuffer.put rejects an offset and len that fall outside b
		// with IndexOutOfBoundsException.
		assertBytesAvailable(len);
		byteBuffer.put(b, offset, len);
	}

	@Override
	public long getOffset() {
		return byteBuffer.position() + startingOffset;
	}

	public void seek(int position) {
		// Buffer.position throws IllegalArgumentException for a negative position or one past the
		// limit.
		byteBuffer.position(position);
	}

	@Override
	public void seek(long position) throws IOException {
		if (position > Integer.MAX_VALUE) {
			throw new IOException("Cannot seek beyond " + Integer.MAX_VALUE);
		}
		seek((int) position);
	}

	@Override
	public void flush() {
	}

	@Override
	public void close() throws IOException {
	}
}
