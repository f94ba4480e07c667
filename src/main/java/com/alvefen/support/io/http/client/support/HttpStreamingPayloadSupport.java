/*
 * Base class for request payloads streamed at a length known in advance. build registers the
 * instance as the request's payload provider, fixedSize reports the length given to the
 * constructor, and chunkSize returns null. The class is abstract, so subclasses supply the rest of
 * the provider contract.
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

public abstract class HttpStreamingPayloadSupport implements HttpRequestBuilder, HttpClientPayloadProvider, Typed<SimpleJavaType<HttpStreamingPayloadSupport>> {
  @ClassType public static final @NonNull SimpleJavaType<HttpStreamingPayloadSupport> type = SimpleJavaType.builder(HttpStreamingPayloadSupport.class).declaration(HttpStreamingPayloadSupport.class, "type").register();
  
  private final @Nullable Long size;
  
  public HttpStreamingPayloadSupport(@Nullable Long size) {
    this.size = size;
  }

  @Override
  public @Nullable Integer chunkSize() {
    // Null here means no chunk size is given; this payload is described by its fixed size instead.
    return null;
  }

  @Override
  public @NonNull Long fixedSize() {
    return size;
  }

  @Override
  public @NonNull SimpleJavaType<HttpStreamingPayloadSupport> type() {
    return type;
  }

  @Override
  public void build(@NonNull HttpClientRequest httpRequest) {
    // Only the payload provider is set; unlike the chunked variant, no header is added here.
    httpRequest.setPayloadProvider(this);
  }
}
