/*
 * A scripted HTTP client response for tests, holding a status, an optional status message,
 * headers, options and a payload, alongside an expected request and the actual request built from
 * the URL. Every header read and write passes the current matchType to the header store, so
 * changing it with setMatchType affects header calls made afterwards. readResponse hands out the
 * payload as a stream once, guarded by the consumed flag, until resetConsumed clears it. compare
 * and compareRequests collect differences into a fresh DebugHttpDiff, and generate writes the
 * response as bracketed sections followed by the actual request.
 */
package com.alvefen.support.io.http.client.test;

import com.alvefen.core.data.ByteArray;
import com.alvefen.core.data.ByteWriterOutputStream;
import com.alvefen.core.data.MutableByteArray;
import com.alvefen.core.lang.MultiPartName;
import com.alvefen.core.print.text.FormattedText;
import com.alvefen.core.print.text.IndentedText;
import com.alvefen.core.system.ActorContext;
import com.alvefen.core.util.CommonUtil;
import com.alvefen.core.util.Level;
import com.alvefen.support.io.http.HttpHeaderKey;
import com.alvefen.support.io.http.HttpMethod;
import com.alvefen.support.io.http.HttpStatus;
import com.alvefen.support.io.http.client.HttpClientException;
import com.alvefen.support.io.http.client.HttpClientResponse;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

public class DebugHttpResponse
implements HttpClientResponse {

	private final @NonNull DebugHttpHeaders headers;
	/**
	 * A TreeMap keeps option keys in sorted order, so generate prints them in a stable order.
	 */
	private final @NonNull TreeMap<String,@NonNull String> options = new TreeMap<>();
	private final @NonNull DebugHttpRequestData actualRequest;
	private final @NonNull DebugHttpRequestData expectedRequest;
	private @NonNull String name;
	private @NonNull MatchType matchType;
	private @NonNull HttpStatus status = HttpStatus.StandardHttpStatus.OK;
	private @Nullable String statusMessage = null;
	private @NonNull DebugPayload payload;
	private @NonNull MultiPartName id;
	private @NonNull URL url;
	/**
	 * Set by readResponse and cleared only by resetConsumed.
	 */
	private boolean consumed = false;

	private static @NonNull URL defaultUrl;
	static {
		try {
			defaultUrl = new URL("http://unset");
		} catch (Exception ex) {
			throw new IllegalStateException("Cannot create DebugHttpResponse",ex);
		}
	}
	
	/**
	 * id and url are shared with the source. Payload, headers and both request records go through
	 * their own clone methods, and options are copied into this instance's map, so later edits to
	 * those on the copy go through separate objects.
	 */
	DebugHttpResponse(@NonNull DebugHttpResponse clone) {
		id = clone.id;
		url = clone.url;
		name = clone.name;
		matchType = clone.matchType;
		status = clone.status;
		statusMessage = clone.statusMessage;
		payload = clone.payload.clone();
		headers = clone.headers.clone();
		options.putAll(clone.options);
		actualRequest = clone.actualRequest.clone();
		expectedRequest =clone.expectedRequest.clone();
	}
	
	/**
	 * A new response starts with status OK, no message, empty headers and no payload. The expected
	 * request is a placeholder GET to scheme "http", host "unset", port -1 and path "/". The
	 * actual request is built from the given url.
	 */
	public DebugHttpResponse(@NonNull String name, @NonNull MatchType matchType, @NonNull MultiPartName id, @NonNull URL url) {
		this.id = id;
		this.url = url;
		this.name = name;
		this.matchType = matchType;
		this.headers = new DebugHttpHeaders();
		this.payload = new DebugPayload();
		expectedRequest = new DebugHttpRequestData(name, matchType, HttpMethod.StandardHttpMethod.GET, "http", "unset", -1, "/", null);
		actualRequest =  new DebugHttpRequestData(name, matchType,url);		
	}
	
	/**
	 * Uses another response as a template: status, message, payload, headers, options and the
	 * expected request come from it, while identity comes from the arguments. The actual request
	 * is rebuilt from url instead of being copied from the template.
	 */
	public DebugHttpResponse(@NonNull String name, @NonNull MatchType matchType, @NonNull MultiPartName id, @NonNull URL url, @NonNull DebugHttpResponse clone) {
		this.id = id;
		this.url = url;
		this.name = name;
		this.matchType = matchType;
		this.status = clone.status;
		this.statusMessage = clone.statusMessage;
		this.payload = clone.payload.clone();
		this.headers = clone.headers.clone();
		options.putAll(clone.options);
		expectedRequest = clone.expectedRequest.clone();
		actualRequest = new DebugHttpRequestData(name, matchType, url);
}
	
	@Override
	public @NonNull DebugHttpResponse clone() {
		return new DebugHttpResponse(this);
	}
	
	public @NonNull DebugHttpRequestData expectedRequest() {
		return expectedRequest;
	}
	
	public @NonNull DebugHttpRequestData actualRequest() {
		return actualRequest;
	}

	@Override
	public @NonNull MultiPartName id() {
		return id;
	}
	
	public @NonNull DebugHttpResponse setId(@NonNull MultiPartName id) {
		this.id = id;
		return this;
	}


	@Override
	public @NonNull URL url() {
		return url;
	}
	
	public @NonNull DebugHttpResponse setUrl(@NonNull URL url) {
		this.url = url;
		return this;
	}
	
	public @NonNull DebugHttpResponse setName(@NonNull String name) {
		this.name = name;
		return this;
	}

	public @NonNull DebugHttpResponse setMatchType(@NonNull MatchType matchType) {
		this.matchType = matchType;
		return this;
	}
	
	public @NonNull DebugHttpResponse setStatus(@NonNull HttpStatus status) {
		this.status = status;
		return this;
	}
	
	public @NonNull DebugHttpResponse setStatusMessage(@Nullable String statusMessage) {
		this.statusMessage = statusMessage;
		return this;
	}
	
	@Override
	public boolean hasHeader(@NonNull String key) {
		return headers.hasHeader(matchType, key);
	}
	
	@Override
	public @NonNull HttpStatus status() {
		return status;
	}
	
	@Override
	public @Nullable String tryGetResponseMessage() {
		return statusMessage;
	}

	public @NonNull DebugPayload payload() {
		return payload;
	}
	
	public @Nullable MutableByteArray tryGetPayload() {
		return payload.tryGetPayload();
	}

	@Override
	public final @Nullable String tryGetRawHeader(@NonNull String key) {
		return headers.tryGetRawHeader(matchType, key);	
	}

	/**
	 * Returns the list already stored under key, or stores a new empty list there and returns it,
	 * so later additions by the caller land in the map.
	 */
	private @NonNull List<@NonNull String> getValues(Map<String,@NonNull List<@Nullable String>> map,@NonNull String key) {
		@Nullable List<@NonNull String> optValues = map.get(key);
		if (optValues!=null) {
			return optValues;
		}
		optValues = new ArrayList<>(1);		
		map.put(key, optValues);
		return optValues;		
	}

	public @NonNull DebugHttpResponse setRawHeader(@NonNull String key, @NonNull String value) {
		headers.setRawHeader(matchType, key, value);
		return this;
	}
	
	public @NonNull DebugHttpResponse setRawHeader(@NonNull HttpHeaderKey<?> key, @NonNull String value) {
		headers.setRawHeader(matchType,key,value);
		return this;
	}

	public @NonNull DebugHttpResponse addRawHeader(@NonNull String key, @NonNull String value) {
		headers.addRawHeader(matchType, key, value);
		return this;
	}	

	public @NonNull DebugHttpResponse addRawHeader(@NonNull HttpHeaderKey<?> key, @Nullable String value) {
		headers.addRawHeader(matchType, key, value);
		return this;
	}

	@Override
	public @NonNull Set<Map.@NonNull Entry<@NonNull String,@NonNull List<@NonNull String>>> rawHeaders() {
		return headers.rawHeaders();
	}

	public @NonNull DebugHttpResponse setOption(@NonNull String key, @NonNull String value) {
		options.put(key, value);
		return this;
	}
	
	public @NonNull DebugHttpResponse appendPayload(@NonNull ByteArray data) {
		payload.add(data);
		return this;
	}
	
	/**
	 * Creates an empty payload if there is none, so hasPayload is true afterwards even if nothing
	 * is written.
	 */
	public final @NonNull ByteWriterOutputStream openPayloadStream() {
		return payload.openOutputStream();
	}
	
	/**
	 * The expected request is the receiver and the actual request the argument, so each reported
	 * difference pairs an expected value with an actual one.
	 */
	public @NonNull DebugHttpDiff compareRequests() {
		@NonNull DebugHttpDiff diff = new DebugHttpDiff();
		expectedRequest.compare(diff,actualRequest);
		return diff;
	}
	
	public @NonNull DebugHttpDiff compare(@NonNull DebugHttpResponse req) {
		@NonNull DebugHttpDiff diff = new DebugHttpDiff();
		compare(diff, req);
		return diff;
	}
	
	/**
	 * Checks run in a fixed order: status and message, then headers under this response's
	 * matchType, then options, then payload. Option values are looked up for this response's keys
	 * only; a key missing from req gives null as the other value.
	 */
	protected void compare(@NonNull DebugHttpDiff diff, @NonNull DebugHttpResponse req) {
		@NonNull MultiPartName area = new MultiPartName("response");

		diff.check(area, "status", status, req.status);
		diff.check(area, "protocol", statusMessage,req.statusMessage);
		
		area = new MultiPartName("responseHeader");
		headers.compare(diff, matchType, area, req.headers);
		
		area = new MultiPartName("requestOption");
		@NonNull Collection<String> outOptionKeys = options.keySet();
		@NonNull Collection<String> reqOptionKeys = req.options.keySet();
		diff.check(area, "keys", outOptionKeys, reqOptionKeys);
		for (String key : outOptionKeys) {
			diff.check(area, key, options.get(key), req.options.get(key));
		}
		
		area = new MultiPartName("responsePayload");
		payload.compare(diff, area, req.payload);
	}
	
	public void generate(FormattedText.FormattedTextWriter out) {
		// The content type is read before any output because payload.generate uses it to choose
		// text or hex output.
		@Nullable String contentType = tryGetRawHeader(HttpHeaderKey.contentType);
		out.println("[meta]");
		out.printfln("matchType:$[#1]",matchType.name());
		out.println();
		out.println("[response]");
		out.printfln("status:$[#1]",status.code());
		// A null status message is printed as an empty string.
		out.printfln("message:$[#1]",CommonUtil.firstNonNull(statusMessage,""));
		out.println();
		
		headers.generate(out, "responseHeader");

		// The option section is left out entirely when there are no options.
		if (!options.isEmpty()) {
			out.println("[responseOption]");
			for (Map.Entry<String, @Nullable String> entry : options.entrySet()) {
				@NonNull String key = entry.getKey();
				@NonNull String value = entry.getValue();
				out.printfln("$[#1]:$[#2]",key,value);
			}
			out.println();
		}
		payload.generate(out,"responsePayload",contentType);
		
		actualRequest.generate(out,false);
	}

	/**
	 * Each block uses its own indented writer, which try-with-resources closes before the next
	 * heading is printed.
	 */
	@Override
	public void debug(@NonNull ActorContext ctx, FormattedText.@NonNull FormattedTextWriter out, @NonNull Level level) {
		out.println("Response:");
		try (FormattedText.FormattedTextWriter cout = out.start(IndentedText.format);) {
			HttpClientResponse.debug(this, ctx, cout, level);
		}

		out.println("Response Data:");
		try (FormattedText.FormattedTextWriter cout = out.start(IndentedText.format);) {
			generate(cout);
		}
	}
	


	/**
	 * Returns null when no payload was ever created; readResponse turns that into an empty stream.
	 */
	protected @Nullable InputStream getResponseInputStream() throws IOException {
		if (payload.hasPayload()) {
			return payload.openInputStream();
		} 
		return null;
	}
	
	public @NonNull DebugHttpResponse resetConsumed() {
		consumed = false;
		return this;
	}
	
	@Override
	public @NonNull InputStream readResponse() throws HttpClientException {
		try {
			// A second call throws "inputAlreadyConsumed" until resetConsumed is called.
			if (consumed) {
				throw HttpClientException.builder(id().append("inputAlreadyConsumed"), "HTTP response as it has already been consumed", null).toException();
			}
			// The flag is set before the stream is opened, so a call whose open fails with an
			// IOException still counts as consuming the response.
			consumed = true;
			@Nullable InputStream in = getResponseInputStream();
			if (in!=null) {
				return in;
			}

			// With no payload the caller gets an empty stream rather than null.
			return new ByteArrayInputStream(new byte[0]);
		} catch (IOException ioe) {
			throw HttpClientException.builder(id().append("cannotReadResponse"), "Unable to read HTTP response due to $[cause (debugString)]", ioe).toException();
		}	
	}

	/**
	 * Nothing to release, because readResponse only returns in-memory streams.
	 */
	@Override
	public void close() throws HttpClientException {
	}
	
}
