package com.alvefen.support.http.client;

import com.alvefen.core.system.ActorContext;

import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * Runs when the request is submitted, before it is handed to the response factory, in the order
 * the generators were added; the request it returns is passed on to the next one.
 */
@FunctionalInterface
public interface HttpRequestGenerator {
	@NonNull HttpClientRequest generate(@NonNull ActorContext ctx, @NonNull HttpClientRequest httpRequest) throws HttpClientException;
}
