/*
 * Marks int arrays that hold Unicode code points, and builds immutable ones either from an int
 * array or from the code points of a string.
 */
package com.alvefen.core.data.codepoint;

import com.alvefen.core.data.codepoint.array.ImmutableCpArray;
import com.alvefen.core.data.int32.IntArray;

import org.checkerframework.checker.nullness.qual.NonNull;

public interface CpArray
	extends IntArray {

	public static @NonNull ImmutableCpArray valueOf(int @NonNull[] data) {
		return new ImmutableCpArray(data);
	}

	public static @NonNull ImmutableCpArray valueOf(@NonNull String str) {
		// Empty strings share the one emptyArray instead of allocating a new array.
		if (str.length()==0)
			return ImmutableCpArray.emptyArray;
			
		return new ImmutableCpArray(str.codePoints().toArray());
	}
}
