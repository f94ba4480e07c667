package com.alvefen.support.http.client.java;

import com.alvefen.core.data.int8.ByteReader;
import com.alvefen.core.data.int8.stream.InputStreamByteReader;
import com.alvefen.core.lang.MultiPartName;
import com.alvefen.support.http.HttpStatus;
import com.alvefen.support.http.client.HttpClientException;
import com.alvefen.support.http.client.HttpClientRequest;
import com.alvefen.support.http.client.HttpClientResponse;
import com.alvefen.support.http.header.HttpHeaderReader;
import com.alvefen.support.http.header.ImmutableHttpHeaderMap;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * A response read from an HttpURLConnection. Status, message and headers are read when it is
 * made; the body is read through readResponse. Header names match case-insensitively.
 */
public class JavaHttpClientResponse implements HttpClientResponse {
	private final @NonNull HttpClientRequest request;
	private final @NonNull HttpURLConnection connection;
	private final @NonNull HttpStatus status;
	private final @Nullable String responseMessage;
	private final @NonNull ImmutableHttpHeaderMap headers;
	private @Nullable InputStream body;

	/**
	 * Waits for the status line and headers, so a read timeout before them throws here.
	 */
	JavaHttpClientResponse(@NonNull HttpClientRequest request, @NonNull HttpURLConnection connection) throws IOException {
		this.request = request;
		this.connection = connection;
		this.status = HttpStatus.valueOf((short) connection.getResponseCode());
		this.responseMessage = connection.getResponseMessage();
		Map<@NonNull String,@NonNull List<@NonNull String>> map = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
		// The status line is listed under a null name; it is not a header. HttpURLConnection lists
		// the values of a repeated header last first, so they are put back in received order.
		connection.getHeaderFields().forEach((name, values) -> {
			if (name != null) {
				List<@NonNull String> inOrder = new ArrayList<>(values);
				Collections.reverse(inOrder);
				map.put(name, Collections.unmodifiableList(inOrder));
			}
		});
		this.headers = new ImmutableHttpHeaderMap(Collections.unmodifiableMap(map));
	}

	@Override
	public @NonNull MultiPartName id() {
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
		return responseMessage;
	}

	/**
	 * The body; for a status of 400 or more it is the error body. Each call reads on from where
	 * the previous one stopped; closing the reader closes the body.
	 */
	@Override
	public @NonNull ByteReader readResponse() throws HttpClientException {
		try {
			@Nullable InputStream body = this.body;
			if (body == null) {
				body = status.code() >= 400 ? connection.getErrorStream() : connection.getInputStream();
				if (body == null)
					body = InputStream.nullInputStream();
				this.body = body;
			}
			return new InputStreamByteReader(body);
		} catch (IOException e) {
			throw new HttpClientException(id().append("readFailed"), e.getMessage(), e);
		}
	}

	/**
	 * Closing the body hands the connection back for reuse; a body never read is dropped with the
	 * connection.
	 */
	@Override
	public void close() throws HttpClientException {
		@Nullable InputStream body = this.body;
		if (body == null) {
			connection.disconnect();
			return;
		}
		try {
			body.close();
		} catch (IOException e) {
			throw new HttpClientException(id().append("closeFailed"), e.getMessage(), e);
		}
	}
}
