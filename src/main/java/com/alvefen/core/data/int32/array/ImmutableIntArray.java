/*
 * Presents a range of an int array, given by a start offset and a length, as an IntArray whose own
 * methods read it but never change it. Slices and readers share the same backing array. Every
 * index is taken relative to dataOffset and checked against dataLen by assertCapacity. The inner
 * Reader walks the range with a position counter and passes single reads to get and bulk reads to
 * write or slice, so it gets the same bounds checks. Equality and hashing are handed to IntArray's
 * static helpers.
 */
package com.alvefen.core.data.int32.array;

import com.alvefen.core.data.InsufficientDataRemaining;
import com.alvefen.core.data.int32.IntArray;
import com.alvefen.core.data.int32.IntWriter;
import com.alvefen.core.data.int32.PeekableIntReader;
import com.alvefen.core.text.writer.TextPrinter;

import org.checkerframework.checker.index.qual.NonNegative;
import org.checkerframework.checker.nullness.qual.EnsuresNonNullIf;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.checkerframework.dataflow.qual.Pure;
import org.checkerframework.dataflow.qual.SideEffectFree;

public class ImmutableIntArray implements IntArray {
	/**
	 * Shared empty instance, which readArrayFully returns when nothing remains.
	 */
	public static final @NonNull ImmutableIntArray emptyArray
		= new ImmutableIntArray(new int[0]);
	
	/**
	 * Stored as given, without copying, so this view follows any change made to the array
	 * elsewhere.
	 */
	protected final @NonNull int @NonNull[] data;
	protected final @NonNull int dataOffset;
	protected @NonNull int dataLen;

	public ImmutableIntArray(@NonNull int @NonNull[] array) {
		this(array, 0, array.length);
	}

	/**
	 * Offset and len are not checked against the array here; an out-of-range value only shows up
	 * when an element is accessed.
	 */
	public ImmutableIntArray(@NonNull int @NonNull[] array, @NonNull int offset, @NonNull int len) {
		this.data = array;
		this.dataOffset = offset;
		this.dataLen = len;
	}

	@Override
	@Pure
	public int hashCode() {
		return IntArray.hash(this);
	}

	@Override
	@EnsuresNonNullIf(expression="#1", result=true)
	@Pure
	public boolean equals(@Nullable Object obj) {
		if (obj instanceof IntArray)
			return IntArray.equals(this, (IntArray)obj);
		return false;
	}

	@Override
	@SideEffectFree
	public @NonNull String toString() {
		return TextPrinter.forClass(getClass()).printValueLine(size()).done().toString();
	}
	
	protected final void assertCapacity(@NonNegative @NonNull int offset, @NonNegative @NonNull int len) {
		// Offsets are relative to the slice: with dataLen 5, offset 3 and len 3 overrun by one,
		// and the exception reports 2 values remaining.
		if (offset + len > this.dataLen)
			throw new InsufficientDataRemaining(this.toString(),
					offset,len,dataLen - offset
			);
	}

	@Override
	public int size() {
		return dataLen;
	}

	@Override
	public @NonNull int get(@NonNegative @NonNull int offset) {
		assertCapacity(offset,1);
		return data[dataOffset + offset];
	}

	@Override
	public void write(@NonNegative @NonNull int offset, @NonNull int @NonNull[] buffer, @NonNegative @NonNull int bufferOffset, @NonNegative @NonNull int len) {
		this.assertCapacity(offset, len);
		System.arraycopy(this.data,dataOffset + offset, buffer, bufferOffset, len);
	}

	@Override
	public void write(@NonNull IntWriter out) {
		out.write(data,dataOffset,dataLen);
	}

	@Override
	public @NonNull ImmutableIntArray slice(@NonNegative @NonNull int offset, @NonNegative @NonNull int len) {
		assertCapacity(offset,len);
		// The slice shares the array, so no ints are copied; its start is the absolute index
		// dataOffset + offset.
		return new ImmutableIntArray(this.data,dataOffset+offset,len);
	}

	@Override
	public @NonNull ImmutableIntArray toStableArray() {
		// The contents cannot change through this class's methods, so no copy is made.
		return this;
	}

	@Override
	public @NonNull PeekableIntReader openReader() {
		return new Reader();
	}

	protected class Reader implements PeekableIntReader {
		/**
		 * Position is relative to the slice start, not to the backing array, and runs from 0 to
		 * size().
		 */
		protected @NonNegative @NonNull int readPosition = 0;

		@Override
		@SideEffectFree
		public @NonNull String toString() {
			return TextPrinter.forClass(getClass())
					.printKeyValueLine("pos",readPosition)
					.printKeyValueLine("len",available())
					.done().toString();
		}

		@Override
		public @NonNull long getPosition() {
			return readPosition;
		}

		@Override
		public @NonNull boolean hasMore() {
			return available() > 0;
		}

		@Override
		public @NonNegative @NonNull int available() {
			return ImmutableIntArray.this.size() - readPosition;
		}

		@Override
		public void skip(@NonNegative @NonNull int count) {
			// The range is checked before the position moves, so a skip that fails leaves the
			// position unchanged.
			ImmutableIntArray.this.assertCapacity(readPosition,count);
			this.readPosition += count;
		}

		@Override
		public @NonNull int read() {
			assertHasMore();
			return ImmutableIntArray.this.get(readPosition++);
		}

		@Override
		public @NonNull int peek() {
			assertHasMore();
			return ImmutableIntArray.this.get(readPosition);
		}

		@Override
		public void read(@NonNull int @NonNull[] buffer, @NonNegative @NonNull int bufferOffset, @NonNegative @NonNull int len) {
			// write checks the range and copies before the position advances, so a read that asks
			// for too many values throws without consuming anything.
			ImmutableIntArray.this.write(readPosition,buffer,bufferOffset,len);
			this.readPosition += len;
		}

		@Override
		public void read(@NonNull IntWriter writer) {
			if (hasMore()) {
				var size = available();
				// Hands the rest of the range straight to the writer as the array, its absolute
				// offset and a count; an exhausted reader writes nothing.
				writer.write(ImmutableIntArray.this.data,ImmutableIntArray.this.dataOffset + readPosition,size);
				readPosition += size;
			}
		}

		@Override
		public @NonNull ImmutableIntArray readArray(@NonNegative @NonNull int len) {
			ImmutableIntArray.this.assertCapacity(readPosition,len);
			@NonNull ImmutableIntArray result = ImmutableIntArray.this.slice(readPosition,len);
			this.readPosition += len;
			return result;
		}

		@Override
		public @NonNull ImmutableIntArray readArrayFully() {
			// Returns the shared empty instance instead of a zero-length slice when nothing
			// remains.
			if (hasMore()) {
				var size = available();
				@NonNull ImmutableIntArray result = ImmutableIntArray.this.slice(readPosition,size);
				readPosition += size;
				return result;
			}
			return ImmutableIntArray.emptyArray;
		}

		@Override
		public void close() {
			//no-op
		}
	}
}
