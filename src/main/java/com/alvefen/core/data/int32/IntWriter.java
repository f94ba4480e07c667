/*
 * Defines a sink for ints, with single-value, whole-array and ranged writes, plus a flush that
 * does nothing unless overridden.
 */
package com.alvefen.core.data.int32;

import org.checkerframework.checker.nullness.qual.NonNull;

public interface IntWriter
	extends AutoCloseable {

	public void write(int value);
	
	public default void write(@NonNull IntArray byteArray) {
		// The array drives the copy through its own write(IntWriter).
		byteArray.write(this);
	}
	
	public default void write(int @NonNull[] values) {
		write(values,0,values.length);
	}
	
	public void write(int @NonNull[] buffer,int offset,int len);

	public default void flush() {
		//do nothing by default
	}
	
	@Override
	public void close();
}
