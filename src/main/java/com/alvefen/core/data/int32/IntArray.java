/*
 * Defines an indexed sequence of ints with content-based hashing and equality helpers. It supports
 * bulk copies through write, slicing and readers, and has factories that wrap an array or fill one
 * with random values.
 */
package com.alvefen.core.data.int32;

import com.alvefen.core.data.InsufficientDataRemaining;
import com.alvefen.core.data.int32.array.ImmutableIntArray;
import com.alvefen.core.type.JavaType;
import com.alvefen.core.type.Type;
import com.alvefen.core.type.Typed;

import java.util.Random;

import org.checkerframework.checker.index.qual.NonNegative;
import org.checkerframework.checker.nullness.qual.NonNull;

public interface IntArray
	extends Typed<IntArray> {
	
	@Override
	public default @NonNull Type<? extends IntArray> type() {
		// All implementations report the one rawType unless they override type().
		return rawType;
	}

	public static final @NonNull JavaType<IntArray> rawType = JavaType.forClass(IntArray.class);
	
	public int size();
	
	public default boolean isEmpty() {
		return size()==0;
	}
	
	public static int hash(@NonNull IntArray array) {
		// Builds a base-13 polynomial with int overflow wrapping: [1,2] gives 13*1+2 = 15, and an
		// empty array gives 0.
		int result = 0;
		for(int len = array.size(), idx=0;idx<len;idx++) 
			result = 13*result+array.get(idx);
		return result;
	}
	
	/**
	 * Compares sizes first, then the elements in order, stopping at the first difference.
	 */
	public static boolean equals(@NonNull IntArray v1, @NonNull IntArray v2) {
		if (v1.size()!=v2.size())
			return false;
		for(int len = v1.size(), idx=0;idx<len;idx++) 
			if (v1.get(idx)!=v2.get(idx))
				return false;
		return true;
	}
	
	public int get(@NonNegative int index);
	
	public void write(int dataOffset,int @NonNull[] buffer,int bufferOffset,int len);

	public void write(@NonNull IntWriter writer);
	
	public @NonNull IntArray toStableArray();
	
	public default int @NonNull[] toArray() {
		return toArray(0,size());
	}
	
	public default int @NonNull[] toArray(@NonNegative int dataOffset,@NonNegative int len) {
		// Allocates exactly len ints and lets write copy into them, starting from dataOffset.
		int @NonNull[] results = new int[len];
		write(dataOffset,results,0,results.length);
		return results;
	}
	
	public @NonNull IntArray slice(@NonNegative int offset,@NonNegative int len);
	
	public default boolean equals(@NonNegative int offset,int @NonNull[] buffer,
			@NonNegative int bufferOffset,@NonNegative int len) {
		// The range is checked up front, so a too-short array throws InsufficientDataRemaining
		// instead of comparing a prefix.
		if (offset+len<=size()) {
			while(len-->0) {
				if (buffer[bufferOffset++]!=get(offset++))
					return false;
			}
			return true;
		} else {
			throw new InsufficientDataRemaining(toString(),offset,len,size());
		}
	}
	
	public @NonNull IntReader openReader();
	
	public static @NonNull ImmutableIntArray valueOf(@NonNull Random r, int size) {
		int[] data = new int[size];
		// Each element is one r.nextInt(), so a seeded Random gives the same array again.
		for(int idx=0;idx<size;idx++)
			data[idx] = r.nextInt();
		return new ImmutableIntArray(data);
	}

	public static @NonNull ImmutableIntArray valueOf(int @NonNull[] data) {
		return new ImmutableIntArray(data);
	}
}
