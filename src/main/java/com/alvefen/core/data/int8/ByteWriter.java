package com.alvefen.core.data.int8;

import com.alvefen.core.data.int8.codec.BytesCodec;

import org.checkerframework.checker.nullness.qual.NonNull;

public interface ByteWriter
	extends AutoCloseable {

	public void write(byte value);

	/**
	 * Keeps the low 8 bits, so write(0x1ff) writes 0xff.
	 */
	public default void write(int value) {
		write((byte) value);
	}

	public default void write(byte @NonNull[] values) {
		write(values,0,values.length);
	}

	public void write(byte @NonNull[] values,int offset,int len);

	public default void write(@NonNull ByteArray byteArray) {
		byteArray.write(this);
	}

	public default <T> void write(@NonNull BytesCodec<T> codec,@NonNull T value) {
		codec.writeValue(this,value);
	}

	/**
	 * Returns true when the control was handled. Writers that know no controls return false.
	 */
	public default boolean control(@NonNull ByteWriterControl control) {
		return false;
	}

	/**
	 * No-op by default, so writers without buffering need not override it.
	 */
	public default void flush() {
		//do nothing by default
	}

	@Override
	public void close();
}
