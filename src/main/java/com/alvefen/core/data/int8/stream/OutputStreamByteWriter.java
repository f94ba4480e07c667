/*
 * Adapts a `java.io.OutputStream` to the `ByteWriter` interface, rethrowing every `IOException` as
 * the unchecked `SaIoRuntimeException` so callers need no checked-exception handling. The `File`
 * constructor opens a `FileOutputStream` that `close()` closes. The stream constructor uses a
 * stream supplied by the caller. `valueOf` avoids stacking an adapter on a stream that already
 * wraps a `ByteWriter`.
 */
package com.alvefen.core.data.int8.stream;

import com.alvefen.core.data.int8.ByteArray;
import com.alvefen.core.data.int8.ByteWriter;
import com.alvefen.core.io.SaIoRuntimeException;
import com.alvefen.core.util.Wrapper;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

public class OutputStreamByteWriter implements ByteWriter, Wrapper, AutoCloseable {
	
	/**
	 * Every write, flush and close goes straight to this stream.
	 */
	final @NonNull OutputStream out;
	
	public OutputStreamByteWriter(@NonNull File file) throws FileNotFoundException {
		out = new FileOutputStream(file);
	}
	
	/**
	 * Delegates to `Wrapper.unwrap` with the underlying stream as the object to search.
	 */
	@Override public <T> @Nullable T unwrap(@NonNull Class<T> wrapperType) {
		return Wrapper.unwrap(wrapperType,out);
	}
	
	public OutputStreamByteWriter(@NonNull OutputStream out) {
		this.out = out;
	}
	
	@Override public void write(@NonNull ByteArray byteArray) {
		// Converts the chunk to a plain byte array and passes it to the array-based `write`.
		write(byteArray.toArray());
	}
	
	@Override public void write(@NonNull byte value) {
		try {
			// `OutputStream.write(int)` writes the low 8 bits, so the widened byte is written
			// unchanged.
			out.write(value);
		} catch (IOException e) {
			throw new SaIoRuntimeException(e);
		}
	}
	
	@Override public void write(@NonNull byte @NonNull [] values, @NonNull int offset, @NonNull int len) {
		try {
			out.write(values,offset,len);
		} catch (IOException e) {
			throw new SaIoRuntimeException(e);
		}
	}
	
	@Override public void flush() {
		try {
			out.flush();
		} catch (IOException e) {
			throw new SaIoRuntimeException(e);
		}
	}
	
	@Override public void close() {
		try {
			out.close();
		} catch (IOException e) {
			throw new SaIoRuntimeException(e);
		}
		
	}
	
	/**
	 * A `ByteWriterOutputStream` already holds a `ByteWriter`, so that writer is returned directly
	 * instead of wrapping the stream again.
	 */
	public static @NonNull ByteWriter valueOf(@NonNull OutputStream stream) {
		if (stream instanceof ByteWriterOutputStream)
			return ((ByteWriterOutputStream)stream).writer;
		else
			return new OutputStreamByteWriter(stream);
	}

}
