/*
 * Wraps a region of an existing byte array, given by a start offset and a length, as a read-only
 * ByteArray view with value-based equality. Slices and readers share the same backing array
 * instead of copying it. Every index is relative to the view's start and is checked against its
 * length by assertCapacity. The inner Reader walks the view with a single read position, handing
 * out slices or bulk copies and advancing by what it consumed.
 */
package com.alvefen.core.data.int8.array;

import com.alvefen.core.data.InsufficientDataRemaining;
import com.alvefen.core.data.int8.ByteArray;
import com.alvefen.core.data.int8.ByteWriter;
import com.alvefen.core.data.int8.PeekableByteReader;
import com.alvefen.core.data.int8.codec.TextCodec;
import com.alvefen.core.text.writer.TextPrinter;

import org.checkerframework.checker.index.qual.NonNegative;
import org.checkerframework.checker.nullness.qual.EnsuresNonNullIf;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.checkerframework.dataflow.qual.Pure;
import org.checkerframework.dataflow.qual.SideEffectFree;

public final class ImmutableByteArray implements ByteArray {

	/**
	 * Shared zero-length view, returned by readers once nothing remains.
	 */
	public static final @NonNull ImmutableByteArray emptyByteArray = new ImmutableByteArray(new byte[0]);

	private final @NonNull byte @NonNull[] data;
	private final @NonNull int dataOffset;
	private @NonNull int dataLen;

	public ImmutableByteArray(@NonNull byte @NonNull[] array) {
		this(array, 0, array.length);
	}

	public ImmutableByteArray(@NonNull byte @NonNull[] array,@NonNull int offset,@NonNull int len) {
		this.data = array;
		this.dataOffset = offset;
		this.dataLen = len;
	}

	@Pure
	@Override
	public int hashCode() {
		return ByteArray.hash(this);
	}

	@EnsuresNonNullIf(result = true, expression = "#1")
	@Pure
	@Override
	public boolean equals(@Nullable Object obj) {
		// Accepts any ByteArray implementation, not only this class, and leaves the comparison to
		// the shared static helper, as hashCode does.
		if (obj instanceof ByteArray byteArray)
			return ByteArray.equals(this, byteArray);
		return false;
	}

	@SideEffectFree
	@Override
	public @NonNull String toString() {
		var size = size();
		if (size <= 32) {
			// Short arrays of printable ASCII are shown as text, others as base64url.
			if (testAll(i -> i >= 0x20 && i <= 0x7e))
				return TextPrinter.forClass(getClass())
					.printValueLine('"'+TextCodec.utf8.readByteArray(this)+'"')
					.done()
					.toString();
			// Reached when any byte falls outside 0x20 to 0x7e, such as a tab or a byte of 0x80 or
			// above.
			return TextPrinter.forClass(getClass())
				.printValueLine("b64'"+TextCodec.base64url.readByteArray(this)+'\'')
				.done()
				.toString();
		}
		// Views longer than 32 bytes print only their size.
		return TextPrinter.forClass(getClass())
			.printValueLine(size())
			.done()
			.toString();
	}

	/**
	 * Offsets are relative to the view. For a view of length 4, offset 2 with len 3 gives 5 > 4
	 * and throws, reporting 2 bytes remaining.
	 */
	private final void assertCapacity(@NonNegative @NonNull int offset,@NonNegative @NonNull int len) {
		if ((offset + len) > dataLen)
			throw new InsufficientDataRemaining(toString(), offset, len, dataLen - offset);
	}

	@Override
	public @NonNull int size() {
		return dataLen;
	}

	@Override
	public @NonNull byte get(@NonNegative @NonNull int offset) {
		assertCapacity(offset, 1);
		// Adds dataOffset to map the view index into the backing array; for a slice starting at
		// 10, get(2) reads data[12].
		return data[dataOffset + offset];
	}

	@Override
	public void write(@NonNegative @NonNull int offset,@NonNull byte @NonNull [] buffer,@NonNegative @NonNull int bufferOffset,@NonNegative @NonNull int len) {
		assertCapacity(offset, len);
		// Despite the name, this copies out of this view into the caller's buffer.
		System.arraycopy(data, dataOffset + offset, buffer, bufferOffset, len);
	}

	@Override
	public void write(@NonNull ByteWriter out) {
		// Hands the whole view to the writer in one call, without an assertCapacity check.
		out.write(data, dataOffset, dataLen);
	}

	@Override
	public @NonNull ImmutableByteArray slice(@NonNegative @NonNull int offset,@NonNegative @NonNull int len) {
		assertCapacity(offset, len);
		// The slice keeps the backing array and adds its start to this view's offset, so a slice
		// of a slice stays relative to its parent.
		return new ImmutableByteArray(data, dataOffset + offset, len);
	}

	@Override
	public @NonNull ImmutableByteArray toStableForm() {
		return this;
	}

	@Override
	public @NonNull PeekableByteReader openReader() {
		return new Reader();
	}

	private class Reader implements PeekableByteReader {

		/**
		 * Index into the view from 0 up to size(); available() is derived from it instead of being
		 * kept separately.
		 */
		private @NonNegative @NonNull int readPosition = 0;

		@SideEffectFree
		@Override
		public @NonNull String toString() {
			return TextPrinter.forClass(getClass())
				.printKeyValueLine("pos", readPosition)
				.printKeyValueLine("len", available())
				.done()
				.toString();
		}

		@Override
		public int position() {
			return readPosition;
		}

		@Override
		public boolean hasMore() {
			return available() > 0;
		}

		@Override
		public @NonNegative int available() {
			return ImmutableByteArray.this.size() - readPosition;
		}

		@Override
		public void skip(@NonNegative @NonNull int count) {
			// Checks against the outer view's length, so skipping past the end throws and leaves
			// the position unchanged.
			assertCapacity(readPosition, count);
			readPosition += count;
		}

		@Override
		public @NonNull byte read() {
			assertHasMore();
			return ImmutableByteArray.this.get(readPosition++);
		}

		@Override
		public int peek() {
			assertHasMore();
			return ImmutableByteArray.this.get(readPosition);
		}

		@Override
		public void read(@NonNull byte @NonNull [] buffer,@NonNegative @NonNull int bufferOffset,@NonNegative @NonNull int len) {
			// The outer write checks bounds and copies before the position advances, so a short
			// read throws without moving it.
			ImmutableByteArray.this.write(readPosition, buffer, bufferOffset, len);
			readPosition += len;
		}

		@Override
		public void read(@NonNull ByteWriter writer) {
			// The hasMore guard keeps the writer from being called with a zero length once the end
			// is reached.
			if (hasMore()) {
				var size = available();
				// Reads the backing array directly, so dataOffset must be added here, unlike the
				// paths that go through get or slice.
				writer.write(data, dataOffset + readPosition, size);
				readPosition += size;
			}
		}

		@Override
		public @NonNull ByteArray readArray(@NonNegative @NonNull int len) {
			assertCapacity(readPosition,len);
			// The result shares the backing array; nothing is copied.
			var result = ImmutableByteArray.this.slice(readPosition, len);
			readPosition+=len;
			return result;
		}

		@Override
		public @NonNull ByteArray readArrayFully() {
			if (hasMore()) {
				var size = available();
				var result = ImmutableByteArray.this.slice(readPosition, size);
				readPosition+=size;
				return result;
			}
			// Returns the shared empty instance instead of a zero-length slice.
			return emptyByteArray;
		}

		@Override
		public void close() {
		}

	}

}
