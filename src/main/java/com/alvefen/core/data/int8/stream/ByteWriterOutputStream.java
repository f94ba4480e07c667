/*
 * Adapts a ByteWriter to the OutputStream API by passing every write, flush and close straight to
 * the writer. ignoreClose lets close leave the writer open, and valueOf returns the stream inside
 * an OutputStreamByteWriter instead of wrapping it again.
 */
package com.alvefen.core.data.int8.stream;

import com.alvefen.core.data.int8.ByteWriter;
import com.alvefen.core.data.int8.ByteWriterControl;
import com.alvefen.core.util.Wrapper;

import java.io.OutputStream;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

public class ByteWriterOutputStream extends OutputStream implements Wrapper {
	
	final @NonNull ByteWriter writer;
	private final boolean ignoreClose;
	
	private ByteWriterOutputStream(@NonNull ByteWriter out) {
		this.writer = out;
		this.ignoreClose = false;
	}

	public ByteWriterOutputStream(@NonNull ByteWriter out,boolean ignoreClose) {
		this.writer = out;
		this.ignoreClose = ignoreClose;
	}
	
	/**
	 * Passes a control request through to the writer, since OutputStream has no matching method.
	 */
	public void control(@NonNull ByteWriterControl control) {
		writer.control(control);
	}
	
	@Override
	public <T extends Object> @Nullable T unwrap(@NonNull Class<T> wrapperType) {
		return Wrapper.unwrap(wrapperType, writer);
	}
	
	@Override
	public void write(int b) {
		writer.write(b);
	}
	
	@Override
	public void write(byte @NonNull[] b) {
		writer.write(b);
	}
	@Override
	public void write(byte @NonNull[] b, int off, int len) {
		writer.write(b, off, len);
	}
	@Override
	public void flush() {
		writer.flush();
	}
	
	@Override
	public void close() {
		if (!ignoreClose)
			writer.close();
	}
	
	/**
	 * Unwrapping means that closing the result closes that stream itself rather than going through
	 * the OutputStreamByteWriter.
	 */
	public static @NonNull OutputStream valueOf(@NonNull ByteWriter stream) {
		if (stream instanceof OutputStreamByteWriter)
			return ((OutputStreamByteWriter)stream).out;
		return new ByteWriterOutputStream(stream);
	}
}
