/*
 * Adapts MutableByteArray to ByteWriterStream. flush and close do nothing, and the long seek
 * narrows to the superclass's int seek, throwing IOException past Integer.MAX_VALUE.
 */
package com.alvefen.core.data;

import java.io.IOException;

import org.checkerframework.checker.index.qual.Positive;
import org.checkerframework.checker.nullness.qual.NonNull;

public class ByteArrayWriterStream extends MutableByteArray implements ByteWriterStream {

	public ByteArrayWriterStream() {
		super();
	}

	public ByteArrayWriterStream(byte @NonNull [] data) {
		super(data);
	}

	public ByteArrayWriterStream(@Positive int size) {
		super(size);
	}

	@Override
	public void flush() {
	}

	@Override
	public void close() {
	}

	@Override
	public void seek(long position) throws IOException {
		if (position > Integer.MAX_VALUE) {
			throw new IOException("Cannot seek beyond " + Integer.MAX_VALUE);
		}
		super.seek((int) position);
	}

}
