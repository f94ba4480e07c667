/*
 * Turns a request's query string parameters into an application/x-www-form-urlencoded body. build
 * registers the instance both as a request generator and as the payload provider. generate fills
 * the shared payload field, so it must run before fixedSize, write or digest can see any bytes.
 * Until then, or when there were no parameters, the body is empty: fixedSize returns null, write
 * writes nothing and digest hashes zero bytes.
 */
package com.alvefen.support.http.client.support;

import com.alvefen.core.crypto.digest.Digest;
import com.alvefen.core.crypto.digest.DigestWriter;
import com.alvefen.core.data.int8.ByteArray;
import com.alvefen.core.data.int8.ByteWriter;
import com.alvefen.core.data.int8.array.ImmutableByteArray;
import com.alvefen.core.data.int8.codec.TextCodec;
import com.alvefen.core.system.ActorContext;
import com.alvefen.support.http.client.HttpClientPayloadProvider;
import com.alvefen.support.http.client.HttpClientRequest;
import com.alvefen.support.http.client.HttpRequestBuilder;
import com.alvefen.support.http.client.HttpRequestGenerator;
import com.alvefen.support.http.header.HttpHeaderKey;

import java.util.List;
import java.util.Map;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

public class WwwFormSupport implements HttpRequestGenerator, HttpRequestBuilder, HttpClientPayloadProvider {
    private @Nullable ByteArray payload;

    @Override
    public void build(@NonNull HttpClientRequest httpRequest) {
        httpRequest.addRequestGenerator(this);
        httpRequest.setPayloadProvider(this);
    }

    @Override
    public @NonNull HttpClientRequest generate(@NonNull ActorContext ctx, @NonNull HttpClientRequest httpRequest) {
        List<Map.Entry<String, @Nullable String>> pathParameters = httpRequest.queryStringParameters();
        // Move the query string parameters into a form-encoded request body
        if (!pathParameters.isEmpty()) {
            // Encoded slashes are turned back into literal '/', so a=x%2Fy becomes a=x/y in the
            // body.
            final String qs = httpRequest
                .canonicalQueryString(false)
                .replaceAll("%2F","/");
            // Stores the bytes in the field for fixedSize, write and digest, and keeps a local
            // reference for the length header.
            ByteArray payload = this.payload = ByteArray.valueOf(TextCodec.utf8, qs);
            httpRequest.setHeader(HttpHeaderKey.contentType,"application/x-www-form-urlencoded");
            // Content-Length is the UTF-8 byte count of the query text; "a=1&b=2" gives 7.
            httpRequest.setHeader(HttpHeaderKey.contentLength,(long)payload.size());
            pathParameters.clear();
        }
        return httpRequest;
    }

    @Override
    public @NonNull ImmutableByteArray digest(@NonNull Digest digest) {
        // Reads the field once so the null check and the write use the same value.
        ByteArray payload = this.payload;
        if (payload != null) {
            DigestWriter writer = digest.digestWriter();
            payload.write(writer);
            return writer.done();
        }
        // With no payload yet, returns the digest of an empty byte array, so callers still get a
        // value.
        return digest.digest(ByteArray.valueOf(new byte[0]));
    }

    @Override
    public @Nullable Integer chunkSize() {
        return null;
    }

    @Override
    public @Nullable Long fixedSize() {
        ByteArray payload = this.payload;
        if (payload == null) {
            return null;
        }
        return (long)payload.size();
    }

    @Override
    public void write(@NonNull ByteWriter out) {
        ByteArray payload = this.payload;
        if (payload != null) {
            payload.write(out);
        }
    }
}
