/*
 * Defines a read-only, indexed sequence of non-null objects. Implementations supply `size`, `get`,
 * the bulk `write` methods, `slice`, `toStableArray` and `openReader`. The default methods and
 * static helpers are built from these. Element comparison throughout uses object identity.
 */
package com.alvefen.core.data.object;

import com.alvefen.core.data.InsufficientDataRemaining;
import com.alvefen.core.data.object.array.ImmutableObjArray;

import org.checkerframework.checker.index.qual.NonNegative;
import org.checkerframework.checker.nullness.qual.NonNull;

public interface ObjArray {
	
	@NonNull int size();
	
	default @NonNull boolean isEmpty() {
		return size()==0;
	}
	
	/**
	 * Folds element hash codes as `result = 13 * result + hashCode`. For example, elements hashing
	 * to 1 and 2 give 13*1+2 = 15. Overflow wraps silently.
	 */
	public static @NonNull int hash(@NonNull ObjArray array) {
		int result = 0;
		for(int len = array.size(),idx=0;idx<len;idx++)
			result = 13 * result + array.get(idx).hashCode();
		return result;
	}
	
	/**
	 * Arrays of different length are never equal. Otherwise elements are compared with `!=`, by
	 * identity, not by `equals()`.
	 */
	public static @NonNull boolean equals(
			@NonNull ObjArray v1,@NonNull ObjArray v2) {
		if (v1.size()!=v2.size())
			return false;
		for(int len=v1.size(),idx=0;idx<len;idx++)
			if (v1.get(idx)!=v2.get(idx))
				return false;
		return true;
	}
	
	@NonNull Object get(@NonNegative @NonNull int index);
	
	
	void write(@NonNull int dataOffset, @NonNull Object @NonNull [] buffer, @NonNull int bufferOffset, @NonNull int len);
	
	void write(@NonNull ObjWriter writer);
	
	@NonNull ObjArray toStableArray();
	
	default @NonNull Object @NonNull [] toArray() {
		return toArray(0, size());
	}
	
	default @NonNull Object @NonNull [] toArray(@NonNegative @NonNull int dataOffset, @NonNegative @NonNull int len) {
		// Allocates exactly `len` slots and fills them through `write`, so a `len` of 0 gives an
		// empty array.
		@NonNull Object[] results = new @NonNull Object[len];
		write(dataOffset,results,0,results.length);
		return results;
	}
	
	@NonNull ObjArray slice(@NonNegative @NonNull int offset, @NonNegative @NonNull int len);
	
	default @NonNull boolean equals(@NonNegative @NonNull int offset, @NonNull Object @NonNull [] buffer, @NonNegative @NonNull int bufferOffset, @NonNegative @NonNull int len) {
		// The range must fit. For example, with size 5, an offset of 3 and a length of 3 reach
		// index 6, so the method throws rather than compare. Matching uses identity.
		if (offset+len<=size()) {
			while (len-- >0) {
				if (buffer[bufferOffset++]!=get(offset++))
					return false;
			}
			return true;
		} else
			throw new InsufficientDataRemaining(toString(),offset,len,size());
	}
	
	
	@NonNull ObjReader openReader();
	
	public static @NonNull ImmutableObjArray valueOf(@NonNull Object @NonNull ...data) {
		return new ImmutableObjArray(data);
	}
	
}
