package com.alvefen.support.http.client;

import com.alvefen.core.system.ActorContext;

import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * Sends a request, whose generators have already run, and returns its response.
 */
@FunctionalInterface
public interface HttpClientResponseFactory<R extends HttpClientResponse> {
	@NonNull R submitRequest(@NonNull ActorContext ctx, @NonNull HttpClientRequest req) throws HttpClientException;
}
