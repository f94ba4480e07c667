package com.alvefen.support.http.client;

import com.alvefen.core.lang.MultiPartName;
import com.alvefen.core.lang.SaCheckedException;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * A request that could not be sent or whose response could not be read, or a response that
 * reported failure (HttpClientResponse.assertSuccess).
 */
public class HttpClientException extends SaCheckedException {
	private static final long serialVersionUID = 1L;

	public HttpClientException(@NonNull MultiPartName key, @Nullable String message, @Nullable Throwable cause) {
		super(key, message, cause);
	}

	/**
	 * Overridden only to narrow the return type, so chained add calls keep this exception type.
	 */
	@Override
	public @NonNull HttpClientException add(@NonNull String key, @Nullable Object value) {
		super.add(key, value);
		return this;
	}
}
