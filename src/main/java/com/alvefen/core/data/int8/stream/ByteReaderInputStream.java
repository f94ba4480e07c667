/*
 * Adapts a ByteReader to the InputStream API, passing reads, available and close through to the
 * reader. ignoreClose lets close leave the reader open, and valueOf avoids stacking this adapter
 * on an InputStreamByteReader.
 */
package com.alvefen.core.data.int8.stream;

import com.alvefen.core.data.int8.ByteReader;
import com.alvefen.core.util.Wrapper;

import java.io.IOException;
import java.io.InputStream;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

public class ByteReaderInputStream extends InputStream implements Wrapper {
	/**
	 * Package-visible so InputStreamByteReader.valueOf can hand back this reader instead of
	 * wrapping it again.
	 */
	final @NonNull ByteReader reader;
	private final boolean ignoreClose;
	
	private ByteReaderInputStream(@NonNull ByteReader reader) {
		this.reader = reader;
		this.ignoreClose = false;
	}
	
	public ByteReaderInputStream(@NonNull ByteReader reader, boolean ignoreClose) {
		this.reader = reader;
		this.ignoreClose = ignoreClose;
	}

	@Override
	public <T extends Object> @Nullable T unwrap(@NonNull Class<T> wrapperType) {
		return Wrapper.unwrap(wrapperType,reader);
	}

	@Override
	public int read() throws @NonNull IOException {
		// Checking hasMore first makes an exhausted reader return -1, the InputStream end marker,
		// instead of throwing.
		if (reader.hasMore())
			return reader.readAsInt();
		return -1;
	}
	
	@Override
	public int available() {
		return reader.available();
	}
	
	@Override
	public boolean markSupported() {
		// The reader offers no way back, so mark and reset are not supported.
		return false;
	}
	
	@Override
	public void close() {
		if (!ignoreClose)
			reader.close();
	}

	/**
	 * Hands back the InputStream under an InputStreamByteReader that holds no pre-read byte rather
	 * than wrapping its wrapper, so closing the result closes that stream directly.
	 */
	public static @NonNull InputStream valueOf(@NonNull ByteReader stream) {
		if (stream instanceof InputStreamByteReader reader && !reader.hasNext)
			return reader.source;
		return new ByteReaderInputStream(stream);
	}
}
