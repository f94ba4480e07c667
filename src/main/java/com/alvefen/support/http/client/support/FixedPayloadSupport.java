/*
 * Sends a byte array known in full up front as the request body. build optionally sets
 * Content-Type and Content-Length, then installs this object as the request's payload provider. As
 * provider it reports a fixed size and no chunk size, and writes the bytes unchanged. The same
 * bytes feed digest, so a body hash matches what write sends. jsonPayload serializes a value as a
 * JSON object and wraps its UTF-8 bytes.
 */
package com.alvefen.support.http.client.support;

import com.alvefen.core.crypto.digest.DigestWriter;
import com.alvefen.core.crypto.digest.Digestible;
import com.alvefen.core.data.int8.ByteArray;
import com.alvefen.core.data.int8.ByteWriter;
import com.alvefen.core.data.int8.codec.TextCodec;
import com.alvefen.core.io.CommonMimeType;
import com.alvefen.core.system.ActorContext;
import com.alvefen.core.text.TextValueWritable;
import com.alvefen.core.text.json.JsonWriter;
import com.alvefen.core.text.writer.TextPrinter;
import com.alvefen.support.http.client.HttpClientPayloadProvider;
import com.alvefen.support.http.client.HttpClientRequest;
import com.alvefen.support.http.client.HttpRequestBuilder;
import com.alvefen.support.http.header.HttpHeaderKey;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

public class FixedPayloadSupport implements HttpRequestBuilder, HttpClientPayloadProvider, Digestible {
    private final @NonNull String contentType;
    private final @NonNull ByteArray payload;
    /**
     * When false, build leaves both headers to the caller and only installs the payload.
     */
    private final @NonNull boolean writeHeaders;

    public FixedPayloadSupport(@NonNull String contentType, @NonNull ByteArray payload) {
        // Headers are written by default.
        this(contentType,payload,true);
    }

    public FixedPayloadSupport(@NonNull String contentType, @NonNull ByteArray payload, @NonNull boolean writeHeaders) {
        this.contentType = contentType;
        this.payload = payload;
        this.writeHeaders = writeHeaders;
    }

    @Override
    public void digest(@NonNull DigestWriter writer) {
        writer.write(payload);
    }

    @Override
    public @Nullable Integer chunkSize() {
        // Returns null because the length is fixed and fixedSize carries it instead.
        return null;
    }

    @Override
    public @NonNull Long fixedSize() {
        // Byte count of the payload; a 12-byte array gives 12L, the same value build puts in
        // Content-Length.
        return (long)payload.size();
    }

    @Override
    public void write(@NonNull ByteWriter out) {
        payload.write(out);
    }

    @Override
    public void build(@NonNull HttpClientRequest httpRequest) {
        if (writeHeaders) {
            httpRequest.headers().setHeader(HttpHeaderKey.contentType, contentType);
            httpRequest.headers().setHeader(HttpHeaderKey.contentLength, fixedSize());
        }
        httpRequest.setPayloadProvider(this);
    }

    public static @NonNull FixedPayloadSupport jsonPayload(@NonNull ActorContext ctx,@NonNull TextValueWritable writable) {
        TextPrinter out = TextPrinter.forString();
        // Try-with-resources closes the JSON writer, so the object is finished before done() takes
        // the text.
        try (JsonWriter json = out.open(JsonWriter.jsonObject())) {
            writable.writeValue(ctx, json);
        }
        // Size and Content-Length count encoded bytes, not characters; a single "é" becomes 2
        // bytes in UTF-8.
        ByteArray data = ByteArray.valueOf(TextCodec.utf8, out.done().toString());
        return new FixedPayloadSupport(CommonMimeType.json.mimeType(),data);
    }
}
