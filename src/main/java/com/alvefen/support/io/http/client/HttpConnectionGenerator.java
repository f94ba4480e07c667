/*
 * Callback that adjusts a raw, untyped connection object for a given HTTP client request.
 */
package com.alvefen.support.io.http.client;

import org.checkerframework.checker.nullness.qual.NonNull;

@FunctionalInterface
public interface HttpConnectionGenerator {
	public void build(@NonNull HttpClientRequest request, @NonNull Object connection) throws HttpClientException;
}
