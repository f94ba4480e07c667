/*
 * Supplies an in-memory request body like FixedPayloadSupport but sets no headers. Its build only
 * registers it as the request's payload provider, which leaves Content-Type and Content-Length to
 * whatever else builds the request. The same byte array is fed to the digester and written out, so
 * the digest and the body sent stay identical.
 */
package com.alvefen.support.io.http.client.support;

import com.alvefen.annotation.ClassType;
import com.alvefen.core.crypto.SaByteArrayDigester;
import com.alvefen.core.data.ByteWriterStream;
import com.alvefen.core.data.ImmutableByteArray;
import com.alvefen.core.type.SimpleJavaType;
import com.alvefen.core.type.Typed;
import com.alvefen.support.io.http.HttpRequestBuilder;
import com.alvefen.support.io.http.client.HttpClientPayloadProvider;
import com.alvefen.support.io.http.client.HttpClientRequest;

import java.io.IOException;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

public class FixedRawPayloadSupport
implements HttpRequestBuilder, HttpClientPayloadProvider, Typed<SimpleJavaType<FixedRawPayloadSupport>> {
	@ClassType
	public static final SimpleJavaType<FixedRawPayloadSupport> type =
			SimpleJavaType
				.builder(FixedRawPayloadSupport.class)
				.declaration(FixedRawPayloadSupport.class,"type").register();
	
	private final @NonNull ImmutableByteArray payload;
	
	public FixedRawPayloadSupport(@NonNull ImmutableByteArray payload) {
		this.payload = payload;
	}
	
	@Override
	public @NonNull SimpleJavaType<FixedRawPayloadSupport> type() {
		return type;
	}

	@Override
	public void build(@NonNull HttpClientRequest httpRequest) {
		httpRequest.setPayloadProvider(this);
	}

	@Override
	public void digest(@NonNull SaByteArrayDigester digest) {
		digest.update(payload);
	}
	
	/**
	 * A null chunk size plus the array length as fixed size reports a single body sent without
	 * chunking; an empty array reports 0.
	 */
	@Override
	public @Nullable Integer chunkSize() { return null; }
	@Override
	public @NonNull Long fixedSize() { return (long)payload.length(); }
	@Override
	public void write(@NonNull ByteWriterStream out) throws IOException { out.write(payload); }
}
