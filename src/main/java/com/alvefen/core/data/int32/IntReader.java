/*
 * Defines a sequential int source. Its default methods build skipping, bulk reads, copying to a
 * writer and array collection on top of hasMore, available and read.
 */
package com.alvefen.core.data.int32;

import com.alvefen.core.data.InsufficientDataRemaining;
import com.alvefen.core.data.int32.array.ImmutableIntArray;
import com.alvefen.core.data.int32.array.IntArrayBuilder;

import org.checkerframework.checker.index.qual.NonNegative;
import org.checkerframework.checker.nullness.qual.NonNull;

public interface IntReader
	extends AutoCloseable {

	public long getPosition();
	
	public int available();
	
	public boolean hasMore();
	
	public default void assertHasMore() {
		if (!hasMore())
			throw new InsufficientDataRemaining(toString(),
					getPosition(),1,0);
	}

	public int read();
	
	public default void skip(int count) {
		// Stops early at the end of input and then reports the unread remainder: skip(5) with 3
		// left throws with count 2.
		while(count>0 && hasMore()) {
			read();
			count--;
		}
		if (count>0)
			throw new InsufficientDataRemaining(toString(),
					getPosition(),count,0);
	}
	
	public default void read(int @NonNull[] buffer,int bufferOffset,int len) {
		for(int idx=0;idx<len;idx++) {
			// The check runs for each element, so a short source throws after only a prefix of
			// buffer is filled.
			assertHasMore();
			buffer[bufferOffset+idx] = read();
		}
	}
	
	public default void read(@NonNull IntWriter writer) {
		int @NonNull[] buffer = new int[4096];
		while(hasMore()) {
			// Each chunk is bounded by both the 4096-int buffer and available().
			int toRead = Math.min(buffer.length,available());
			read(buffer,0,toRead);
			writer.write(buffer,0,toRead);
		}
	}
	
	public default @NonNull IntArray readArrayFully() {
		try(@NonNull IntArrayBuilder builder = new IntArrayBuilder(4096,33554432)){
			read(builder);
			return builder.done();
		}
	}
	
	public default @NonNull IntArray readArray(@NonNegative int len) {
		// A zero or negative len returns the shared emptyArray without reading anything.
		if (len>0) {
			int[] data = new int[len];
			read(data,0,len);
			return new ImmutableIntArray(data);
		} else {
			return ImmutableIntArray.emptyArray;
		}
	}
	
	
	@Override
	public void close();
	
}
