/*
 * Presents a window of a shared Object array as a read-only ObjArray, bounded by a start offset
 * and a length within the backing array. Every indexed access goes through assertCapacity, which
 * checks the range against the window length and then adds dataOffset to turn a window index into
 * a backing index. Slices and readers never copy elements. slice wraps the same backing array at a
 * shifted offset, and the inner Reader keeps only a cursor, calling get, write and slice on its
 * enclosing array so the same bounds check guards it.
 */
package com.alvefen.core.data.object.array;

import com.alvefen.core.data.InsufficientDataRemaining;
import com.alvefen.core.data.object.ObjArray;
import com.alvefen.core.data.object.ObjWriter;
import com.alvefen.core.data.object.PeekableObjReader;
import com.alvefen.core.text.writer.TextPrinter;

import java.util.Arrays;
import java.util.stream.Stream;

import org.checkerframework.checker.index.qual.NonNegative;
import org.checkerframework.checker.nullness.qual.EnsuresNonNullIf;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.checkerframework.dataflow.qual.Pure;
import org.checkerframework.dataflow.qual.SideEffectFree;

/**
 * An immutable array containing any object.
 */
public class ImmutableObjArray implements ObjArray {
	/**
	 * Shared zero-length instance that readArrayFully returns when nothing is left, so many
	 * readers can hand back this same object.
	 */
	public static final @NonNull ImmutableObjArray emptyArray = new ImmutableObjArray(new Object[0]);

	/**
	 * Backing array, shared with slices and with whoever supplied it; the visible elements are
	 * data[dataOffset] up to but not including data[dataOffset + dataLen].
	 */
	protected final @NonNull Object[] data;
	protected final int dataOffset;
	protected int dataLen;

	public ImmutableObjArray(@NonNull Object[] array) {
		this(array,0,array.length);
	}

	/**
	 * Keeps the array reference itself, so this instance and every slice taken from it see the
	 * same elements.
	 */
	public ImmutableObjArray(@NonNull Object @NonNull [] array,int offset,int len) {
		this.data = array;
		this.dataOffset = offset;
		this.dataLen = len;
	}

	@Override
	@Pure
	public int hashCode() {
		// Hashing and equality delegate to ObjArray helpers, so an instance can equal any ObjArray
		// implementation with matching contents, not only this class.
		return ObjArray.hash(this);
	}

	@Override
	@EnsuresNonNullIf(expression="#1",result=true)
	@Pure
	public boolean equals(@Nullable Object obj) {
		if (obj instanceof ObjArray)
			return ObjArray.equals(this,(ObjArray)obj);
		return false;
	}

	@Override
	@SideEffectFree
	public @NonNull String toString() {
		return TextPrinter.forClass(getClass())
				.printValueLine(size())
				.done().toString();
	}

	/**
	 * Offsets are relative to the window. With dataLen 4, offset 3 and len 2, the end 5 exceeds 4,
	 * and the exception reports 1 element remaining.
	 */
	protected final void assertCapacity(@NonNegative int offset,@NonNegative int len) {
		if (offset + len > this.dataLen)
			throw new InsufficientDataRemaining(toString(),offset,len,dataLen - offset);
	}

	@Override
	public int size() {
		return dataLen;
	}

	@Override
	public @NonNull Object get(@NonNegative int offset) {
		assertCapacity(offset,1);
		return data[dataOffset + offset];
	}

	@Override
	public void write(
			@NonNegative int offset,
			@NonNull Object[] buffer,
			@NonNegative int bufferOffset,
			@NonNegative int len) {
		assertCapacity(offset,len);
		// Maps the window offset to the backing index: with dataOffset 10 and offset 2, copying
		// starts at data[12].
		System.arraycopy(data,dataOffset + offset,buffer,bufferOffset,len);
	}

	@Override
	public void write(ObjWriter out) {
		// Passes the whole window to the writer in one call.
		out.write(data,dataOffset,dataLen);
	}

	@Override
	public ImmutableObjArray slice(@NonNegative int offset,@NonNegative int len) {
		assertCapacity(offset,len);
		// Offsets accumulate: slicing at 2 from a window that starts at 10 gives a window starting
		// at 12 over the same backing array.
		return new ImmutableObjArray(data,dataOffset+offset,len);
	}

	public Stream<@NonNull Object> stream() {
		return Arrays.stream(data,dataOffset,dataOffset + dataLen);
	}

	@Override
	public ImmutableObjArray toStableArray() {
		// Instances are already immutable, so this returns itself instead of a copy.
		return this;
	}

	@Override
	public PeekableObjReader openReader() {
		return new Reader();
	}

	/**
	 * Cursor over the enclosing array: readPosition counts from the window start, and available()
	 * is size() minus that position.
	 */
	protected class Reader implements PeekableObjReader {

		protected @NonNegative int readPosition = 0;

		@SideEffectFree
		@Override
		public @NonNull String toString() {
			return TextPrinter.forClass(getClass())
					.printKeyValueLine("pos",readPosition)
					.printKeyValueLine("len",available())
					.done().toString();
		}

		@Override
		public long getPosition() {
			return readPosition;
		}

		@Override
		public boolean hasMore() {
			return available() > 0;
		}

		@Override
		public @NonNegative int available() {
			return size() - readPosition;
		}

		@Override
		public void skip(@NonNegative int count) {
			// The check runs before the cursor moves, so a count past the end throws and leaves
			// the position unchanged.
			assertCapacity(readPosition,count);
			readPosition += count;
		}

		@Override
		public @NonNull Object read() {
			assertHasMore();
			// Post-increment returns the element at the current position and then advances, while
			// peek reads the same element without advancing.
			return get(readPosition++);
		}

		@Override
		public @NonNull Object peek() {
			assertHasMore();
			return get(readPosition);
		}

		@Override
		public void read(@NonNull Object[] buffer,@NonNegative int bufferOffset,@NonNegative int len) {
			// The bounds check in write runs first, so a failed bulk read leaves readPosition
			// where it was.
			write(readPosition,buffer,bufferOffset,len);
			readPosition += len;
		}

		@Override
		public void read(ObjWriter writer) {
			// Drains everything left in one call; when nothing remains, the writer is not called.
			if (hasMore()) {
				int size = available();
				writer.write(data,dataOffset + readPosition,size);
				readPosition += size;
			}
		}

		@Override
		public @NonNull ImmutableObjArray readArray(@NonNegative int len) {
			// Position 1 and len 2 over size 4 return a shared view of elements 1 and 2 and leave
			// the position at 3.
			assertCapacity(readPosition,len);
			@NonNull ImmutableObjArray result = slice(readPosition,len);
			readPosition+=len;
			return result;
		}

		@Override
		public @NonNull ImmutableObjArray readArrayFully() {
			// With nothing left, returns the shared emptyArray instead of building a zero-length
			// slice.
			if (hasMore()) {
				int size = available();
				@NonNull ImmutableObjArray result = slice(readPosition,size);
				readPosition+=size;
				return result;
			}
			return emptyArray;
		}

		@Override
		public void close() {}
	}
}
