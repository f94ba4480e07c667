/*
 * Supplies a whole in-memory request body of known length together with its media type. When a
 * request is built, it sets the Content-Type and Content-Length headers and registers itself as
 * the request's payload provider. The same byte array then feeds both digest and write, so a
 * digest computed over the body matches the bytes sent.
 */
package com.alvefen.support.io.http.client.support;

import com.alvefen.annotation.ClassType;
import com.alvefen.core.crypto.SaByteArrayDigester;
import com.alvefen.core.data.ByteWriterStream;
import com.alvefen.core.data.ImmutableByteArray;
import com.alvefen.core.system.ActorContext;
import com.alvefen.core.type.SimpleJavaType;
import com.alvefen.core.type.Typed;
import com.alvefen.support.io.http.HttpHeaderKey;
import com.alvefen.support.io.http.HttpRequestBuilder;
import com.alvefen.support.io.http.client.HttpClientPayloadProvider;
import com.alvefen.support.io.http.client.HttpClientRequest;

import java.io.IOException;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

public class FixedPayloadSupport
implements HttpRequestBuilder, HttpClientPayloadProvider, Typed<SimpleJavaType<FixedPayloadSupport>> {
	@ClassType
	public static final SimpleJavaType<FixedPayloadSupport> type =
			SimpleJavaType
				.builder(FixedPayloadSupport.class)
				.declaration(FixedPayloadSupport.class,"type").register();
	
	private final @NonNull String contentType;
	private final @NonNull ImmutableByteArray payload;
	
	public FixedPayloadSupport(@NonNull String contentType,@NonNull ImmutableByteArray payload) {
		this.contentType = contentType;
		this.payload = payload;
	}
	
	@Override
	public @NonNull SimpleJavaType<FixedPayloadSupport> type() {
		return type;
	}

	@Override
	public void build(@NonNull HttpClientRequest httpRequest) {
		// The headers are set through the static actor context, because build receives only the
		// request and no context of its own.
		@NonNull ActorContext ctx = ActorContext.staticContext();
		httpRequest.setHeader(ctx,HttpHeaderKey.contentType,contentType);
		// The length comes from the payload: a 512-byte array yields Content-Length 512, the same
		// figure that fixedSize reports.
		httpRequest.setHeader(ctx,HttpHeaderKey.contentLength,(long)payload.length());
		httpRequest.setPayloadProvider(this);
	}

	@Override
	public void digest(@NonNull SaByteArrayDigester digest) {
		digest.update(payload);
	}
	
	/**
	 * A null chunk size paired with a non-null fixed size marks the body as sent in one piece
	 * rather than in chunks.
	 */
	@Override
	public @Nullable Integer chunkSize() { return null; }
	@Override
	public @NonNull Long fixedSize() { return (long)payload.length(); }
	@Override
	public void write(@NonNull ByteWriterStream out) throws IOException { out.write(payload); }
}
