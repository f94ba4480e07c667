/*
 * Hashing writer that skips any Digestible instance it has already written, so shared objects in a
 * graph count once.
 */
package com.alvefen.core.crypto.digest;

import com.alvefen.core.data.int8.ByteArray;
import com.alvefen.core.data.int8.array.ImmutableByteArray;

import java.security.MessageDigest;
import java.util.IdentityHashMap;

import org.checkerframework.checker.nullness.qual.NonNull;

public class NonRepeatableDigestWriter
		implements DigestWriter {

	public NonRepeatableDigestWriter(@NonNull Digest digest) {
		this.digest = digest.toMessageDigest();
	}
	
	private final @NonNull MessageDigest digest;
	/**
	 * Identity map, not equals: two equal but distinct objects are both hashed. It is never
	 * cleared, even by done.
	 */
	private final @NonNull IdentityHashMap<Object, Object> seen = new IdentityHashMap<>();
	private final byte @NonNull[] buffer = new byte[1];
	
	@Override
	public void write(@NonNull Digestible data) {
		// Each Digestible instance is digested only the first time it is written
		if (seen.put(data, data) == null)
			data.digest(this);
	}

	@Override
	public void write(byte value) {
		buffer[0] = value;
		digest.update(buffer);
	}

	@Override
	public void write(byte @NonNull[] values, int offset, int len) {
		digest.update(values, offset, len);
	}

	@Override
	public @NonNull ImmutableByteArray done() {
		// Resets the MessageDigest but not seen, so instances written before done stay skipped
		// afterwards.
		return ByteArray.valueOf(digest.digest());
	}

	@Override
	public void close() {
	}

}
