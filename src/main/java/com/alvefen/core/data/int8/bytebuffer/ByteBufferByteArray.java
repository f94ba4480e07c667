/*
 * Presents the unread part of a NIO ByteBuffer as a ByteArray whose reads and writes go straight
 * to the shared buffer. Every index is counted from the buffer's current position, so size() and
 * get() change whenever that position moves. Readers keep their own offset and use absolute gets,
 * leaving the position alone. The writer uses relative puts that advance the position, so each
 * byte it writes drops out of this view.
 */
package com.alvefen.core.data.int8.bytebuffer;

import com.alvefen.core.data.InsufficientDataRemaining;
import com.alvefen.core.data.int8.ByteArray;
import com.alvefen.core.data.int8.ByteReader;
import com.alvefen.core.data.int8.ByteWriter;
import com.alvefen.core.data.int8.PeekableByteReader;
import com.alvefen.core.data.int8.array.ImmutableByteArray;

import java.nio.ByteBuffer;

import org.checkerframework.checker.index.qual.NonNegative;
import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * Wraps a ByteBuffer without copying. size() is the buffer's remaining count and index 0 is the
 * buffer position, so the view shrinks as relative puts advance the buffer position.
 */
public class ByteBufferByteArray implements ByteArray {

	private final @NonNull ByteBuffer data;
	
	public ByteBufferByteArray(@NonNull ByteBuffer data) {
		this.data = data;
	}
	
	public @NonNull ByteBuffer buffer() {
		return data;
	}
	
	public int position() {
		return data.position();
	}
	
	public int limit() {
		return data.limit();
	}
	
	/**
	 * Moving the position also moves index 0 and changes size() for this array, its open readers
	 * and any slice taken afterwards.
	 */
	public void position(int position) {
		data.position(position);
	}
	
	@Override
	public int size() {
		return data.remaining();
	}

	@Override
	public byte get(@NonNegative int idx) {
		// Absolute get: idx 0 is the current position, and an index at or past the limit makes
		// ByteBuffer throw IndexOutOfBoundsException.
		return data.get(data.position()+idx);
	}
	
	@Override
	public void write(int dataOffset, @NonNull byte[] buffer, int bufferOffset, int len) {
		// Absolute get: it copies from dataOffset without moving the buffer position.
		data.get(data.position()+dataOffset,buffer, bufferOffset, len);
	}

	@Override
	public void write(@NonNull ByteWriter out) {
		// Copies the remaining bytes first, so out receives a snapshot taken at the time of the
		// call.
		toStableForm().write(out);
	}
	
	@Override
	public @NonNull ByteArray toStableForm() {
		byte[] copy = new byte[size()];
		// The absolute bulk get copies every remaining byte without moving the position, so later
		// puts leave the copy unchanged.
		data.get(data.position(),copy);
		return new ImmutableByteArray(copy);
	}
	
	@Override
	public @NonNull ByteArray slice(@NonNegative int offset, @NonNegative int len) {
		// The absolute slice shares content but has its own position and limit, so it does not
		// shift when this buffer's position moves.
		return new ByteBufferByteArray(data.slice(data.position()+offset,len));
	}
	
	
	@Override
	public @NonNull ByteReader openReader() {
		return new Reader();
	}
	
	public @NonNull ByteWriter openWriter() {
		return new Writer();
	}
	
	private final void assertCapacity(@NonNegative int offset, @NonNegative int len) {
		// Example: with size() 10, offset 8 and len 3, the check is 11 > 10, so it throws and
		// reports 2 bytes remaining.
		if (offset+len > size())
			throw new InsufficientDataRemaining(toString(), offset, len, size()-offset);
	}

	private class Reader implements PeekableByteReader {

		/**
		 * Offset from the buffer position at the time of each call, starting at 0.
		 */
		private @NonNegative int position;
		
		@Override
		public @NonNegative int position() {
			return position;
		}

		
		@Override
		public @NonNegative int available() {
			return size() - position;
		}

		@Override
		public boolean hasMore() {
			return size() > position;
		}

		@Override
		public byte read() {
			// There is no capacity check here; only ByteBuffer's bounds check applies. The
			// post-increment advances the offset after the read.
			return data.get(data.position()+position++);
		}

		@Override
		public int peek() {
			return data.get(data.position()+position);
		}

		@Override
		public void skip(int count) {
			// The check runs before the offset moves, so a failed skip leaves the reader where it
			// was.
			assertCapacity(position,count);
			position += count;
		}
		
		@Override
		public void read(@NonNull byte[] buffer, int bufferOffset, int len) {
			assertCapacity(position,len);
			data.get(data.position()+position, buffer, bufferOffset, len);
			// The offset advances only after the copy has succeeded.
			position += len;
		}

		@Override
		public void close() {
		}
		
	}
	
	private class Writer implements ByteWriter {

		@Override
		public void write(byte value) {
			// The relative put throws BufferOverflowException once no space remains.
			data.put(value);
		}

		@Override
		public void write(@NonNull byte[] values, int offset, int len) {
			data.put(values, offset, len);
		}

		@Override
		public void close() {
		}
		
	}
}
