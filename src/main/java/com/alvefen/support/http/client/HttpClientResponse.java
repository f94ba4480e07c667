/*
 * Declares the response to a submitted request: its status, message, headers and a body reader,
 * with close releasing the response. assertSuccess and readFully are built only on id, status,
 * tryGetResponseMessage and readResponse.
 */
package com.alvefen.support.http.client;

import com.alvefen.core.data.int8.ByteArray;
import com.alvefen.core.data.int8.ByteReader;
import com.alvefen.core.lang.MultiPartName;
import com.alvefen.support.http.HttpStatus;
import com.alvefen.support.http.header.HttpHeaderReader;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

public interface HttpClientResponse extends AutoCloseable {
	/**
	 * The id of the request this responds to.
	 */
	@NonNull MultiPartName id();

	@NonNull HttpHeaderReader headers();

	@NonNull HttpStatus status();

	@Nullable String tryGetResponseMessage();

	@NonNull ByteReader readResponse() throws HttpClientException;

	@Override
	void close() throws HttpClientException;

	/**
	 * Throws unless the status is a success (2xx or 3xx).
	 */
	default void assertSuccess() throws HttpClientException {
		@NonNull HttpStatus status = status();
		// The message follows the code in the text, so a 404 with message "Not Found" gives "HTTP
		// status 404 Not Found". The key is the request id with "status" appended.
		if (!status.success())
			throw new HttpClientException(id().append("status"), "HTTP status " + status.code() + " " + tryGetResponseMessage(), null)
					.add("status", status.code());
	}

	default @NonNull ByteArray readFully() throws HttpClientException {
		// Reads the response body to its end.
		return readResponse().readArrayFully();
	}
}
