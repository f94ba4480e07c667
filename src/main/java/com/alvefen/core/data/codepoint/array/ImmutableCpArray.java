/*
 * Specialises ImmutableIntArray to code points, so that slices and readers return ImmutableCpArray
 * rather than the int-level type.
 */
package com.alvefen.core.data.codepoint.array;

import com.alvefen.core.data.codepoint.PeekableCpReader;
import com.alvefen.core.data.int32.array.ImmutableIntArray;

import org.checkerframework.checker.index.qual.NonNegative;
import org.checkerframework.checker.nullness.qual.NonNull;

public class ImmutableCpArray 
	extends ImmutableIntArray {

	public static final @NonNull ImmutableCpArray emptyArray = new ImmutableCpArray(new int[0]);
	
	public ImmutableCpArray(int @NonNull[] array,int offset, int len) {
		super(array, offset, len);
	}

	public ImmutableCpArray(int @NonNull[] array) {
		super(array);
	}

	@Override
	public @NonNull ImmutableCpArray slice(@NonNegative int offset, @NonNegative int len) {
		assertCapacity(offset, len);
		// The start is added to dataOffset, so slices stay relative to this view: slice(2,3) of a
		// view starting at 5 reads from 7.
		return new ImmutableCpArray(data,dataOffset+offset,len);
	}

	@Override
	public @NonNull ImmutableCpArray toStableArray() {
		// The array is already immutable, so it serves as its own stable copy.
		return this;
	}
	
	@Override
	public @NonNull PeekableCpReader openReader() {
		return new CpReaderImpl();
	}
	
	protected class CpReaderImpl
		extends Reader
		implements PeekableCpReader {

		@Override
		public @NonNull ImmutableCpArray readArray(@NonNegative int len) {
			// The range is checked against readPosition first, so an over-long request fails
			// before the position moves.
			ImmutableCpArray.this.assertCapacity(readPosition, len);
			@NonNull ImmutableCpArray result = ImmutableCpArray.this.slice(readPosition,len);
			readPosition+=len;
			return result;
		}

		@Override
		public @NonNull ImmutableCpArray readArrayFully() {
			if (hasMore()) {
				int size = available();
				@NonNull ImmutableCpArray result = ImmutableCpArray.this.slice(readPosition,size);
				readPosition+=size;
				return result;
			} else {
				// With nothing left, the shared emptyArray is returned and readPosition stays
				// where it is.
				return emptyArray;
			}
		}
		
	}
}
