package com.alvefen.support.http.client;

import com.alvefen.core.crypto.digest.Digest;
import com.alvefen.core.crypto.digest.DigestWriter;
import com.alvefen.core.data.int8.ByteWriter;
import com.alvefen.core.data.int8.array.ImmutableByteArray;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * The body of a request. A fixed size is sent with a Content-Length, a chunk size as chunked
 * transfer encoding; with neither the transport buffers the body.
 */
public interface HttpClientPayloadProvider {
	@Nullable Integer chunkSize();

	@Nullable Long fixedSize();

	void write(@NonNull ByteWriter out);

	/**
	 * Digests what write produces.
	 */
	default @NonNull ImmutableByteArray digest(@NonNull Digest digest) {
		DigestWriter writer = digest.simpleDigestWriter();
		write(writer);
		return writer.done();
	}
}
