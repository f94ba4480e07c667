/*
 * Base class for request payloads uploaded in chunks of a given size, with no total length known
 * in advance. build sets a raw Content-Type header when a content type was given, then registers
 * the instance as the request's payload provider. chunkSize returns the constructor's value and
 * fixedSize returns null.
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

public abstract class PayloadChunkedUploadSupport implements HttpRequestBuilder, HttpClientPayloadProvider, Typed<SimpleJavaType<PayloadChunkedUploadSupport>> {
    @ClassType
    public static final @NonNull SimpleJavaType<PayloadChunkedUploadSupport> type = SimpleJavaType.builder(PayloadChunkedUploadSupport.class).declaration(PayloadChunkedUploadSupport.class, "type").register();
    
    private final @Nullable String contentType;
    /**
     * chunkSize reports this value as it is; nothing here checks that it is positive.
     */
    private final @NonNull Integer chunkSize;
    
    public PayloadChunkedUploadSupport(@Nullable String contentType,@NonNull Integer chunkSize) {
      this.contentType = contentType;
      this.chunkSize = chunkSize;
    }
    
    @Override
    public @NonNull SimpleJavaType<PayloadChunkedUploadSupport> type() {
      return type;
    }
    
    @Override
    public @Nullable Integer chunkSize() {
      return chunkSize;
    }
    
    @Override
    public @Nullable Long fixedSize() {
      return null;
    }
    
    @Override
    public void build(@NonNull HttpClientRequest httpRequest) {
      // With a null content type no Content-Type header is written, so any value the request
      // already had is kept.
      if (contentType != null)
        httpRequest.setRawHeader("Content-Type", contentType);
      httpRequest.setPayloadProvider(this);
    }
  }
