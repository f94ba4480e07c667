/*
 * Describes a hash algorithm and the ways to hash raw bytes or Digestible objects, by streaming
 * them into a writer and calling done for the result.
 */
package com.alvefen.core.crypto.digest;

import com.alvefen.core.data.int8.ByteArray;
import com.alvefen.core.data.int8.array.ImmutableByteArray;

import java.security.MessageDigest;

import org.checkerframework.checker.nullness.qual.NonNull;

public interface Digest {
	@NonNull String algorithmName();
	@NonNull MessageDigest toMessageDigest();
	@NonNull ImmutableByteArray digest(@NonNull ByteArray data);
	
	default @NonNull ImmutableByteArray digest(@NonNull Digestible data) {
		// Uses the deduplicating writer, so an instance reached again through write(Digestible)
		// adds nothing the second time.
		try (NonRepeatableDigestWriter writer = digestWriter()) {
			data.digest(writer);
			return writer.done();
		}
	}
	
	default @NonNull ImmutableByteArray digest(@NonNull Digestible @NonNull... data) {
		try (NonRepeatableDigestWriter writer = digestWriter()) {
			for (Digestible d : data)
				d.digest(writer);
			return writer.done();
		}
	}

	/**
	 * Plain writer with no repeat tracking; every write reaches the hash.
	 */
	default @NonNull ImmutableByteArray simpleDigest(@NonNull Digestible data) {
		@NonNull DigestWriter writer = simpleDigestWriter();
		data.digest(writer);
		return writer.done();
	}

	default @NonNull NonRepeatableDigestWriter digestWriter() {
		return new NonRepeatableDigestWriter(this);
	}

	default @NonNull DigestWriter simpleDigestWriter() {
		return new DigestWriterImpl(this);
	}
}
