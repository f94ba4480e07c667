package com.alvefen.support.http.client;

import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * Configures a request once, when it is built: headers, payload, generators or connection settings.
 */
@FunctionalInterface
public interface HttpRequestBuilder {
	void build(@NonNull HttpClientRequest httpRequest);
}
