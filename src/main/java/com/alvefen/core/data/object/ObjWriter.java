/*
 * Describes a sink of objects. Single-array and `ObjArray` writes funnel into the two abstract
 * methods, and `flush` does nothing unless overridden.
 */
package com.alvefen.core.data.object;

import org.checkerframework.checker.nullness.qual.NonNull;

public interface ObjWriter extends AutoCloseable {
	
	void write(@NonNull Object item);
	
	default void write(@NonNull ObjArray objArray) {
		// Lets the array push its own contents into this writer.
		objArray.write(this);
	}
	
	default void write(@NonNull Object @NonNull [] values) {
		write(values,0,values.length);
	}
	
	void write(@NonNull Object @NonNull [] buffer, @NonNull int offset, @NonNull int len);
	
	default void flush() {}

	@Override
	public void close();

}
