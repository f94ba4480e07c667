/*
 * Contract for turning a T into bytes and back, either streamed through a reader and writer or as
 * a whole ByteArray.
 */
package com.alvefen.core.data.int8.codec;

import com.alvefen.core.data.int8.ByteArray;
import com.alvefen.core.data.int8.ByteReader;
import com.alvefen.core.data.int8.ByteWriter;

import org.checkerframework.checker.nullness.qual.NonNull;

public interface BytesCodec<T> {
	public @NonNull T readValue(@NonNull ByteReader in);
	public void writeValue(@NonNull ByteWriter out, @NonNull T value);
	public @NonNull ByteArray toByteArray(@NonNull T value);

	/**
	 * Decodes one value from the start of the array and closes the reader; bytes the codec leaves
	 * unread are not checked.
	 */
	public default @NonNull T readByteArray(@NonNull ByteArray value) {
		try (ByteReader r = value.openReader()) {
			return readValue(r);
		}
	}
	
	
}
