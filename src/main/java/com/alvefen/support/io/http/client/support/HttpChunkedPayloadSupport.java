/*
 * Abstract base for request bodies streamed in chunks of a set size. Subclasses provide the bytes
 * and the digest, while build registers the instance as the request's payload provider. It reports
 * the reverse of the fixed-payload classes: a non-null chunk size and a null fixed size.
 */
package com.alvefen.support.io.http.client.support;

import com.alvefen.annotation.ClassType;
import com.alvefen.core.type.SimpleJavaType;
import com.alvefen.core.type.Typed;
import com.alvefen.support.io.http.HttpRequestBuilder;
import com.alvefen.support.io.http.client.HttpClientPayloadProvider;
import com.alvefen.support.io.http.client.HttpClientRequest;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

public abstract class HttpChunkedPayloadSupport
implements HttpRequestBuilder, HttpClientPayloadProvider, Typed<SimpleJavaType<HttpChunkedPayloadSupport>> {
	@ClassType
	public static final SimpleJavaType<HttpChunkedPayloadSupport> type =
			SimpleJavaType
				.builder(HttpChunkedPayloadSupport.class)
				.declaration(HttpChunkedPayloadSupport.class,"type").register();
	
	private final @NonNull int chunkSize;
	
	/**
	 * The size is stored unchanged and returned boxed by chunkSize; no range is enforced here.
	 */
	public HttpChunkedPayloadSupport(int chunkSize) {
		this.chunkSize = chunkSize;
	}
	
	@Override
	public @NonNull SimpleJavaType<HttpChunkedPayloadSupport> type() {
		return type;
	}

	@Override
	public void build(@NonNull HttpClientRequest httpRequest) {
		httpRequest.setPayloadProvider(this);
	}

	@Override
	public @NonNull Integer chunkSize() { return chunkSize; }
	@Override
	public @Nullable Long fixedSize() { return null; }
}
