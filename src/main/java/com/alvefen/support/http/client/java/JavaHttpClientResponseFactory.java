/*
 * Sends a request through HttpURLConnection. The steps run in a fixed order: URL, method, headers
 * and connection settings are set first, then the payload is written, and then the response
 * constructor reads the status and headers. IOException, SaIoRuntimeException and
 * GeneralSecurityException from any step are wrapped in one HttpClientException whose key ends in
 * "connectionFailed".
 */
package com.alvefen.support.http.client.java;

import com.alvefen.core.data.int8.stream.OutputStreamByteWriter;
import com.alvefen.core.io.SaIoRuntimeException;
import com.alvefen.core.system.ActorContext;
import com.alvefen.core.util.CommonUtil;
import com.alvefen.support.http.HttpMethod.StandardHttpMethod;
import com.alvefen.support.http.client.HttpClientException;
import com.alvefen.support.http.client.HttpClientPayloadProvider;
import com.alvefen.support.http.client.HttpClientRequest;
import com.alvefen.support.http.client.HttpClientResponseFactory;
import com.alvefen.support.http.client.support.ClientTimeoutSupport;
import com.alvefen.support.http.client.support.HttpConnectionGenerator;
import com.alvefen.support.http.client.support.HttpsCertificateSupport;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.security.GeneralSecurityException;
import java.time.Duration;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Sends requests with java.net.HttpURLConnection. The connection settings on the request
 * (ClientTimeoutSupport, HttpsCertificateSupport) are applied to the connection; a payload is sent
 * with a fixed length or chunked as the provider asks, and never for GET, HEAD or TRACE.
 * HttpURLConnection drops restricted headers such as Host and Content-Length, which it sets
 * itself.
 */
public class JavaHttpClientResponseFactory implements HttpClientResponseFactory<JavaHttpClientResponse> {
	public JavaHttpClientResponseFactory() {
	}

	@Override
	public @NonNull JavaHttpClientResponse submitRequest(@NonNull ActorContext ctx, @NonNull HttpClientRequest req)
			throws HttpClientException {
		try {
			// openConnection does not connect yet. The request properties and settings below must
			// be set before getOutputStream or getResponseCode opens the connection.
			HttpURLConnection connection = (HttpURLConnection) req.toUrl().openConnection();
			connection.setRequestMethod(req.method().methodName());
			// Each value of a repeated header is added on its own, so all of them are sent.
			for (Map.Entry<@NonNull String,@NonNull List<@NonNull String>> header : req.headers().rawHeaders())
				for (String value : header.getValue())
					connection.addRequestProperty(header.getKey(), value);
			for (HttpConnectionGenerator generator : req.connectionGenerators())
				apply(generator, connection);

			@Nullable HttpClientPayloadProvider payload = req.tryGetPayloadProvider();
			// A payload set on a GET, HEAD or TRACE request is skipped without any error.
			if (payload != null && allowsBody(req)) {
				connection.setDoOutput(true);
				@Nullable Long fixedSize = payload.fixedSize();
				@Nullable Integer chunkSize = payload.chunkSize();
				// When both sizes are given, the fixed size wins. When neither is given,
				// HttpURLConnection buffers the whole body before sending it.
				if (fixedSize != null)
					connection.setFixedLengthStreamingMode(fixedSize);
				else if (chunkSize != null)
					connection.setChunkedStreamingMode(chunkSize);
				// Closing the stream finishes the body before the response is read.
				try (OutputStream out = connection.getOutputStream()) {
					payload.write(new OutputStreamByteWriter(out));
				} catch (IOException | SaIoRuntimeException e) {
					// Drops the connection so a half-written request is not reused, then rethrows
					// to the outer catch, which wraps the error.
					connection.disconnect();
					throw e;
				}
			}
			// The constructor waits for the status line, so a read timeout here surfaces as an
			// IOException and is wrapped.
			return new JavaHttpClientResponse(req, connection);
		} catch (IOException | SaIoRuntimeException | GeneralSecurityException e) {
			// Falls back to "error" when the exception carries no message.
			throw new HttpClientException(req.id().append("connectionFailed"), CommonUtil.firstNonNull(e.getMessage(), "error"), e);
		}
	}

	private static boolean allowsBody(@NonNull HttpClientRequest req) {
		return req.method() != StandardHttpMethod.GET
				&& req.method() != StandardHttpMethod.HEAD
				&& req.method() != StandardHttpMethod.TRACE;
	}

	private static void apply(@NonNull HttpConnectionGenerator generator, @NonNull HttpURLConnection connection)
			throws GeneralSecurityException {
		if (generator instanceof ClientTimeoutSupport timeouts) {
			// writeTimeout has no HttpURLConnection counterpart.
			@Nullable Duration connectionTimeout = timeouts.connectionTimeout();
			@Nullable Duration readTimeout = timeouts.readTimeout();
			if (connectionTimeout != null)
				connection.setConnectTimeout((int) connectionTimeout.toMillis());
			if (readTimeout != null)
				connection.setReadTimeout((int) readTimeout.toMillis());
		} else if (generator instanceof HttpsCertificateSupport certificates && connection instanceof HttpsURLConnection https) {
			SSLContext sslContext = SSLContext.getInstance("TLS");
			// SSLContext.init uses its defaults for any null manager array or random source.
			sslContext.init(certificates.keyManagers(), certificates.trustManagers(), certificates.secureRandom());
			https.setSSLSocketFactory(sslContext.getSocketFactory());
			@Nullable HostnameVerifier verifier = certificates.hostNameVerifier();
			// Without a verifier, the connection keeps its default hostname check.
			if (verifier != null)
				https.setHostnameVerifier(verifier);
		}
	}
}
