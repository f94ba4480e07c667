/*
 * Byte sink feeding a hash, returned by done, with helpers for Digestible objects and strings.
 */
package com.alvefen.core.crypto.digest;

import com.alvefen.core.data.int8.ByteWriter;
import com.alvefen.core.data.int8.array.ImmutableByteArray;

import java.nio.charset.StandardCharsets;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

public interface DigestWriter
		extends ByteWriter {
	@NonNull ImmutableByteArray done();
	
	default void write(@NonNull Digestible data) {
		data.digest(this);
	}

	default void write(@Nullable String value) {
		// Null becomes a single zero write so it still alters the hash; other strings go in as
		// UTF-8 bytes.
		if (value == null)
			write(0);
		else
			write(value.getBytes(StandardCharsets.UTF_8));
	}
}
