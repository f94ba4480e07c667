/*
 * Presents a window of a char array, given by start offset and length, as a read-only CharArray,
 * with an inner reader that walks the window by position. The constructor keeps the caller's array
 * reference, and slices and readers index into that same array. Every indexed access checks offset
 * plus length against the window length before touching the array. Equality and hashing are handed
 * to CharArray's static helpers.
 */
package com.alvefen.core.data.ch.impl;

import com.alvefen.core.data.InsufficientDataRemaining;
import com.alvefen.core.data.ch.CharArray;
import com.alvefen.core.data.ch.CharWriter;
import com.alvefen.core.data.ch.PeekableCharReader;
import com.alvefen.core.text.writer.TextPrinter;

import org.checkerframework.checker.index.qual.NonNegative;
import org.checkerframework.checker.nullness.qual.EnsuresNonNullIf;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.checkerframework.dataflow.qual.Pure;
import org.checkerframework.dataflow.qual.SideEffectFree;

public final class ImmutableCharArray implements CharArray {
	/**
	 * Shared zero-length instance, which Reader.readArrayFully returns when nothing is left.
	 */
	public static final @NonNull ImmutableCharArray emptyArray = new ImmutableCharArray(new char[0]);

	private final @NonNull char[] data;
	private final @NonNull int dataOffset;
	private @NonNull int dataLen;

	public ImmutableCharArray(@NonNull char[] array) {
		this(array,0,array.length);
	}
	public ImmutableCharArray(@NonNull char[] array,@NonNull int offset,@NonNull int len) {
		this.data = array;
		this.dataOffset = offset;
		this.dataLen = len;
	}
	@Pure
	public int hashCode() {
		return CharArray.hash(this);
	}

	@Pure
	@EnsuresNonNullIf(expression="#1",result=true)
	public boolean equals(@Nullable Object obj) {
		if (obj instanceof CharArray otherBytes) {
			return CharArray.equals(this, otherBytes);
		}
		return false;
	}


	@SideEffectFree
	@Override
	public @NonNull String toString() {
		return TextPrinter.forClass(getClass())
				.printValueLine(size())
				.done().toString();
	}

	private final void assertCapacity(@NonNegative @NonNull int offset,@NonNegative @NonNull int len) {
		// Offsets are relative to the window. For example, dataLen 5, offset 3 and len 3 give 6 >
		// 5, so it throws and reports 2 characters remaining.
		if (offset + len>dataLen) {
			throw new InsufficientDataRemaining(toString(),offset,len,dataLen-offset);
		}
	}


	@Override
	public @NonNull int size() {
		return dataLen;
	}

	@Override
	public @NonNull char get(@NonNegative @NonNull int offset) {
		assertCapacity(offset,1);
		// Adding dataOffset turns a window index into an array index: with a window starting at 4,
		// get(2) reads data[6].
		return data[dataOffset+offset];
	}

	@Override
	public void write(@NonNegative @NonNull int offset, @NonNull char[] buffer, @NonNegative @NonNull int bufferOffset,@NonNegative @NonNull int len) {
		assertCapacity(offset,len);
		System.arraycopy(data,dataOffset+offset,buffer,bufferOffset,len);
	}

	@Override
	public void write(@NonNull CharWriter out) {
		// Writes the whole window, whatever position any reader has reached.
		out.write(data,dataOffset,dataLen);
	}

	@Override
	public @NonNull ImmutableCharArray slice(@NonNegative @NonNull int offset, @NonNegative @NonNull int len) {
		assertCapacity(offset,len);
		// The new window uses the same array, and offsets add up: slicing at 2 from a window at 4
		// starts at array index 6.
		return new ImmutableCharArray(data,dataOffset+offset,len);
	}

	@Override
	public @NonNull ImmutableCharArray toStableArray() {
		// Returns itself, because the window is already an ImmutableCharArray.
		return this;
	}


	@Override
	public @NonNull PeekableCharReader openReader() {
		return new Reader();
	}
	private class Reader implements PeekableCharReader {
		/**
		 * Position relative to the window start, ranging from 0 to size().
		 */
		private @NonNegative @NonNull int readPosition = 0;

		@SideEffectFree
		@Override
		public @NonNull String toString() {
			return TextPrinter.forClass(getClass())
					.printKeyValueLine("pos", readPosition)
					.printKeyValueLine("len", available())
					.done().toString();
		}

		@Override
		public @NonNull long getPosition() {
			return readPosition;
		}

		@Override
		public @NonNull boolean hasMore() {
			return available()>0;
		}


		@Override
		public @NonNegative @NonNull int available() {
			return size()-readPosition;
		}

		@Override
		public void skip(@NonNegative @NonNull int count) {
			assertCapacity(readPosition,count);
			readPosition += count;
		}

		@Override
		public @NonNull char read() {
			assertHasMore();
			// The post-increment reads at the current position and then moves past it.
			return get(readPosition++);
		}

		@Override
		public @NonNull char peek() {
			assertHasMore();
			return get(readPosition);
		}

		@Override
		public void read(@NonNull char[] buffer, @NonNegative @NonNull int bufferOffset, @NonNegative @NonNull int len) {
			// The outer write checks bounds before the position moves, so a failed read leaves the
			// position where it was.
			ImmutableCharArray.this.write(readPosition,buffer,bufferOffset,len);
			readPosition += len;
		}

		@Override
		public void read(@NonNull CharWriter writer) {
			if (hasMore()) {
				int size = available();
				// Copies straight from the backing array, then moves the position to the end.
				writer.write(data,dataOffset+readPosition,size);
				readPosition += size;
			}
		}

		@Override
		public @NonNull CharArray readArray(@NonNegative @NonNull int len) {
			assertCapacity(readPosition,len);
			var result = slice(readPosition, len);
			readPosition += len;
			return result;
		}

		@Override
		public @NonNull CharArray readArrayFully() {
			// Checking hasMore first avoids building an empty slice, and returns the shared
			// emptyArray instead.
			if (hasMore()) {
				int size = available();
				var result = slice(readPosition, size);
				readPosition += size;
				return result;
			}
			return emptyArray;
		}

		@Override
		public void close() {
		}
	}
}
