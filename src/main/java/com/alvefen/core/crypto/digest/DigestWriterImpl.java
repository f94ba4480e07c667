/*
 * Writer that passes every byte straight to its own MessageDigest, with no repeat tracking.
 */
package com.alvefen.core.crypto.digest;

import com.alvefen.core.data.int8.ByteArray;
import com.alvefen.core.data.int8.array.ImmutableByteArray;

import java.security.MessageDigest;

import org.checkerframework.checker.nullness.qual.NonNull;

class DigestWriterImpl
		implements DigestWriter {
	
	DigestWriterImpl(@NonNull Digest digest) {
		this.digest = digest.toMessageDigest();
	}
	
	final private @NonNull MessageDigest digest;
	/**
	 * Reused for single-byte updates to avoid allocating per byte, which makes an instance
	 * unsuitable for concurrent use.
	 */
	final private byte @NonNull[] buffer = new byte[1];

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
		// MessageDigest.digest resets its state, so writes after done start a new hash.
		return ByteArray.valueOf(digest.digest());
	}

	@Override
	public void close() {
	}

}
