/*
 * Stands in for a real HTTP response without any network traffic. It answers every query with
 * fixed values: an OK status, the message "ok", an empty header map and an empty body. Only its id
 * comes from the request it was built for.
 */
package com.alvefen.support.http.client.test;

import com.alvefen.core.data.int8.ByteReader;
import com.alvefen.core.data.int8.array.ImmutableByteArray;
import com.alvefen.core.lang.MultiPartName;
import com.alvefen.support.http.HttpStatus;
import com.alvefen.support.http.client.HttpClientException;
import com.alvefen.support.http.client.HttpClientRequest;
import com.alvefen.support.http.client.HttpClientResponse;
import com.alvefen.support.http.header.HttpHeaderReader;
import com.alvefen.support.http.header.MutableHttpHeaderMap;

import java.net.URL;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

public class TestHttpClientResponse
implements HttpClientResponse {
    public final @NonNull HttpClientRequest request;
    /**
     * Starts empty, and nothing in this class adds to it, so headers() reports no headers.
     */
    private final @NonNull MutableHttpHeaderMap headers = new MutableHttpHeaderMap();

    private final @NonNull URL url;
    private @NonNull HttpStatus status = HttpStatus.StandardHttpStatus.OK;


    protected TestHttpClientResponse(@NonNull HttpClientRequest req,@NonNull URL url) {
        this.request = req;
        this.url = url;
    }


    @Override
    public @NonNull MultiPartName id() {
        // Reuses the request's id, so a response and its request share one identifier.
        return request.id();
    }

    @Override
    public @NonNull HttpHeaderReader headers() {
        return headers;
    }

    @Override
    public @NonNull HttpStatus status() {
        return status;
    }

    @Override
    public @Nullable String tryGetResponseMessage() {
        return "ok";
    }

    @Override
    public @NonNull ByteReader readResponse()
            throws HttpClientException {
        // Each call opens a fresh reader over a zero-length array, so callers reach the end of
        // input at once.
        return new ImmutableByteArray(new byte[0]).openReader();
    }

    @Override
    public void close() {}
}
