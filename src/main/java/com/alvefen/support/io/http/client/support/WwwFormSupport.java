/*
 * Turns a request's path parameters into a URL-encoded form body. build registers the instance
 * both as a request generator and as the payload provider. When generate runs with parameters
 * present, it stores the canonical query string as bytes, sets Content-Type and Content-Length,
 * then clears the parameters. fixedSize, write and digest all read those stored bytes, so they see
 * a body only after generate has run.
 */
package com.alvefen.support.io.http.client.support;

import com.alvefen.annotation.ClassType;
import com.alvefen.core.crypto.SaByteArrayDigester;
import com.alvefen.core.data.ByteArray;
import com.alvefen.core.data.ByteWriterStream;
import com.alvefen.core.data.ImmutableByteArray;
import com.alvefen.core.system.ActorContext;
import com.alvefen.core.type.SimpleJavaType;
import com.alvefen.core.type.Typed;
import com.alvefen.support.io.http.HttpHeaderKey;
import com.alvefen.support.io.http.HttpRequestBuilder;
import com.alvefen.support.io.http.client.HttpClientPayloadProvider;
import com.alvefen.support.io.http.client.HttpClientRequest;
import com.alvefen.support.io.http.client.HttpRequestGenerator;

import java.io.IOException;
import java.util.Map;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

public class WwwFormSupport implements HttpRequestGenerator, HttpRequestBuilder, HttpClientPayloadProvider, Typed<SimpleJavaType<WwwFormSupport>> {
    @ClassType
    public static final @NonNull SimpleJavaType<WwwFormSupport> type = SimpleJavaType.builder(WwwFormSupport.class).declaration(WwwFormSupport.class, "type").register();

    /**
     * Only generate sets this field. It stays null when there were no parameters, in which case
     * fixedSize returns null and write sends nothing.
     */
    private @Nullable ImmutableByteArray payload;
    
    @Override
    public @NonNull SimpleJavaType<WwwFormSupport> type() {
      return type;
    }

    @Override
    public void build(@NonNull HttpClientRequest httpRequest) {
      httpRequest.addRequestGenerator(this);
      httpRequest.setPayloadProvider(this);
    }

    @Override
    public @NonNull HttpClientRequest generate(@NonNull HttpClientRequest httpRequest) {
      @NonNull Map<String, String> pathParameters = httpRequest.pathParameters();
      // With no parameters the request is returned unchanged, and any payload from an earlier call
      // is kept.
      if (!pathParameters.isEmpty()) {
        @NonNull ActorContext ctx = ActorContext.staticContext();
        @NonNull String qs = httpRequest.canonicalQueryString(false);
        payload = ByteArray.valueOf(qs);
        httpRequest.setHeader(ctx, HttpHeaderKey.contentType, "application/x-www-form-urlencoded; charset=utf-8");
        // The length is taken from the stored bytes, which are the same bytes write later sends.
        httpRequest.setHeader(ctx, HttpHeaderKey.contentLength, (long)payload.length());
        // Clearing acts on the map returned by pathParameters, after its contents have already
        // been copied into the payload.
        pathParameters.clear();
      }
      return httpRequest;
    }

    @Override
    public void digest(@NonNull SaByteArrayDigester digest) {
      // The digester is fed the same stored bytes that write sends.
      digest.update(payload);
    }

    @Override
    public @Nullable Integer chunkSize() {
      return null;
    }

    @Override
    public @Nullable Long fixedSize() {
      // The field is copied to a local so the null check and the length read the same array.
      @Nullable ImmutableByteArray payload = this.payload;
      if (payload == null)
        return null;
      return (long)payload.length();
    }

    @Override
    public void write(@NonNull ByteWriterStream out) throws IOException {
      @Nullable ImmutableByteArray payload = this.payload;
      if (payload != null)
        out.write(payload);
    }
  }
