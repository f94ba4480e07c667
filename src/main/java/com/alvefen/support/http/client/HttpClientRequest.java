package com.alvefen.support.http.client;

import com.alvefen.core.lang.MultiPartName;
import com.alvefen.core.system.ActorContext;
import com.alvefen.support.http.HttpMethod;
import com.alvefen.support.http.HttpProtocol;
import com.alvefen.support.http.client.support.HttpConnectionGenerator;
import com.alvefen.support.http.header.HttpHeaderWriter;
import com.alvefen.support.http.header.MutableHttpHeaderMap;

import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * An HTTP request: method (GET unless set), URL split into protocol, host, port, path and query
 * parameters, headers, an optional payload, the generators that run on submit and the connection
 * settings the transport applies.
 */
public class HttpClientRequest implements HttpHeaderWriter<HttpClientRequest> {
	private static final @NonNull MultiPartName defaultId = MultiPartName.valueOf(HttpClientRequest.class);

	private final @NonNull MultiPartName id;
	private @NonNull HttpMethod method = HttpMethod.StandardHttpMethod.GET;
	private final @NonNull HttpProtocol protocol;
	private final @NonNull String host;
	/**
	 * -1 when the URL gave none, i.e. the protocol's standard port.
	 */
	private final int port;
	private @NonNull String path;
	/**
	 * Keeps the order of the URL, a repeated name once per occurrence; a parameter without '=' has
	 * a null value.
	 */
	private final @NonNull List<Map.@NonNull Entry<@NonNull String,@Nullable String>> queryStringParameters = new ArrayList<>();
	private final @NonNull MutableHttpHeaderMap headers = new MutableHttpHeaderMap();
	private final @NonNull List<@NonNull HttpRequestGenerator> requestGenerators = new ArrayList<>();
	private final @NonNull List<@NonNull HttpConnectionGenerator> connectionBuilders = new ArrayList<>();
	private @Nullable HttpClientPayloadProvider payloadProvider;

	public HttpClientRequest(@NonNull URL url) {
		this(defaultId, url);
	}

	public HttpClientRequest(@NonNull MultiPartName id, @NonNull URL url) {
		this.id = id;
		this.protocol = HttpProtocol.valueOf(url.getProtocol());
		this.host = url.getHost();
		this.port = url.getPort();
		this.path = url.getPath().isEmpty() ? "/" : url.getPath();
		@Nullable String query = url.getQuery();
		if (query != null && !query.isEmpty())
			for (String part : query.split("&")) {
				int sep = part.indexOf('=');
				if (sep < 0)
					queryStringParameters.add(new AbstractMap.SimpleEntry<>(decode(part), null));
				else
					queryStringParameters.add(new AbstractMap.SimpleEntry<>(decode(part.substring(0, sep)), decode(part.substring(sep + 1))));
			}
	}

	public @NonNull MultiPartName id() {
		return id;
	}

	public @NonNull HttpMethod method() {
		return method;
	}

	public @NonNull HttpClientRequest setMethod(@NonNull HttpMethod method) {
		this.method = method;
		return this;
	}

	/**
	 * The Host header value: the host name, with ":port" added for a port other than the
	 * protocol's standard one.
	 */
	public @NonNull String host() {
		return isStandardPort() ? host : host + ":" + port;
	}

	public boolean isStandardPort() {
		return port < 0 || port == protocol.standardPortNumber();
	}

	/**
	 * The encoded path, "/" when the URL had none.
	 */
	public @NonNull String getPath() {
		return path;
	}

	/**
	 * Appends each segment, percent-encoded, to the path: addPath(".well-known",
	 * "openid-configuration") on https://h gives https://h/.well-known/openid-configuration.
	 */
	public @NonNull HttpClientRequest addPath(@NonNull String @NonNull ... segments) {
		StringBuilder sb = new StringBuilder(path.endsWith("/") ? path.substring(0, path.length() - 1) : path);
		for (String segment : segments)
			sb.append('/').append(encode(segment));
		path = sb.toString();
		return this;
	}

	/**
	 * The live list, decoded, in URL order; changes to it change the URL.
	 */
	public @NonNull List<Map.@NonNull Entry<@NonNull String,@Nullable String>> queryStringParameters() {
		return queryStringParameters;
	}

	/**
	 * The parameters RFC 3986 encoded ("%20" for space, "~" kept) and sorted as AWS Signature V4
	 * wants, by encoded name, then by encoded value: "a=x%20y&b=2". A null value gives "k=" when
	 * includeNulls is set, else "k".
	 */
	public @NonNull String canonicalQueryString(boolean includeNulls) {
		return queryString(includeNulls, true);
	}

	private @NonNull String queryString(boolean includeNulls, boolean sorted) {
		List<@NonNull String @NonNull []> pairs = new ArrayList<>();
		for (Map.Entry<@NonNull String,@Nullable String> e : queryStringParameters) {
			@Nullable String value = e.getValue();
			pairs.add(new String[] {encode(e.getKey()), value != null ? "=" + encode(value) : includeNulls ? "=" : ""});
		}
		if (sorted)
			pairs.sort(Comparator.comparing((String[] pair) -> pair[0]).thenComparing(pair -> pair[1]));
		StringJoiner sj = new StringJoiner("&");
		for (String[] pair : pairs)
			sj.add(pair[0] + pair[1]);
		return sj.toString();
	}

	public @NonNull MutableHttpHeaderMap headers() {
		return headers;
	}

	@Override
	public boolean hasHeaders() {
		return headers.hasHeaders();
	}

	@Override
	public @NonNull HttpClientRequest removeHeader(@NonNull String key) {
		headers.removeHeader(key);
		return this;
	}

	@Override
	public @NonNull HttpClientRequest setHeader(@NonNull String key, @NonNull String value) {
		headers.setHeader(key, value);
		return this;
	}

	@Override
	public @NonNull HttpClientRequest addHeader(@NonNull String key, @NonNull String value) {
		headers.addHeader(key, value);
		return this;
	}

	public @NonNull HttpClientRequest setPayloadProvider(@Nullable HttpClientPayloadProvider payloadProvider) {
		this.payloadProvider = payloadProvider;
		return this;
	}

	public boolean hasPayloadProvider() {
		return payloadProvider != null;
	}

	public @Nullable HttpClientPayloadProvider tryGetPayloadProvider() {
		return payloadProvider;
	}

	public @NonNull HttpClientPayloadProvider payloadProvider() {
		@Nullable HttpClientPayloadProvider payloadProvider = this.payloadProvider;
		if (payloadProvider == null)
			throw new IllegalStateException(id + " has no payload");
		return payloadProvider;
	}

	public @NonNull HttpClientRequest addRequestGenerator(@NonNull HttpRequestGenerator generator) {
		requestGenerators.add(generator);
		return this;
	}

	public @NonNull HttpClientRequest addConnectionBuilder(@NonNull HttpConnectionGenerator connectionBuilder) {
		connectionBuilders.add(connectionBuilder);
		return this;
	}

	/**
	 * The connection settings (HttpConnectionGenerator.build adds them) for the transport to apply.
	 */
	public @NonNull List<@NonNull HttpConnectionGenerator> connectionGenerators() {
		return Collections.unmodifiableList(connectionBuilders);
	}

	public @NonNull HttpClientRequest build(@NonNull HttpRequestBuilder @NonNull ... builders) {
		for (HttpRequestBuilder builder : builders)
			builder.build(this);
		return this;
	}

	/**
	 * The URL with the current path and the query string, encoded as canonicalQueryString(false)
	 * but in the order of queryStringParameters(), so a repeated parameter goes out as given.
	 */
	public @NonNull URL toUrl() throws MalformedURLException {
		String query = queryString(false, false);
		return new URL(protocol.protocolName(), host, port, query.isEmpty() ? path : path + "?" + query);
	}

	/**
	 * Runs the request generators in order, then hands the request to the factory.
	 */
	public <R extends HttpClientResponse> @NonNull R submit(@NonNull ActorContext ctx, @NonNull HttpClientResponseFactory<R> factory)
			throws HttpClientException {
		HttpClientRequest request = this;
		for (HttpRequestGenerator generator : List.copyOf(requestGenerators))
			request = generator.generate(ctx, request);
		return factory.submitRequest(ctx, request);
	}

	private static @NonNull String decode(@NonNull String text) {
		return URLDecoder.decode(text, StandardCharsets.UTF_8);
	}

	private static @NonNull String encode(@NonNull String text) {
		return URLEncoder.encode(text, StandardCharsets.UTF_8)
				.replace("+", "%20")
				.replace("*", "%2A")
				.replace("%7E", "~");
	}
}
