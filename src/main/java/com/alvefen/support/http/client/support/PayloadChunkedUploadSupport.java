/*
 * Base for request bodies sent in chunks of a set size, with no total length known ahead.
 * Subclasses supply write. build sets Content-Type when one was given and installs the instance as
 * the payload provider.
 */
package com.alvefen.support.http.client.support;

import com.alvefen.support.http.client.HttpClientPayloadProvider;
import com.alvefen.support.http.client.HttpClientRequest;
import com.alvefen.support.http.client.HttpRequestBuilder;
import com.alvefen.support.http.header.HttpHeaderKey;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

public abstract class PayloadChunkedUploadSupport implements HttpRequestBuilder, HttpClientPayloadProvider {
    private final @Nullable String contentType;
    private final @NonNull Integer chunkSize;

    public PayloadChunkedUploadSupport(@Nullable String contentType, @NonNull Integer chunkSize) {
        this.contentType = contentType;
        this.chunkSize = chunkSize;
    }

    @Override
    public @Nullable Integer chunkSize() {
        return chunkSize;
    }

    @Override
    public @Nullable Long fixedSize() {
        // Null because the total length is unknown, so unlike the fixed payload no Content-Length
        // is set here.
        return null;
    }

    @Override
    public void build(@NonNull HttpClientRequest httpRequest) {
        if (contentType != null)
            httpRequest.setHeader(HttpHeaderKey.contentType,contentType);
        httpRequest.setPayloadProvider(this);
    }
}
