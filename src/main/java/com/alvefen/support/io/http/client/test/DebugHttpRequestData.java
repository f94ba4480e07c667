/*
 * Holds one HTTP request description for tests: method, protocol, host, port, path, query,
 * headers, options and payload. It can be filled from a test file or from a live request, then
 * compared or printed. Setting the query string parses it into an ordered multimap of decoded keys
 * and values. Every header call is passed on to DebugHttpHeaders together with the current
 * matchType. compare feeds the request fields, headers, options and payload into a DebugHttpDiff,
 * and generate prints the same data as [meta], [request], [requestHeader], [requestOption] and
 * [requestPayload] sections.
 */
package com.alvefen.support.io.http.client.test;

import com.alvefen.core.data.ByteArray;
import com.alvefen.core.data.ByteWriter;
import com.alvefen.core.data.ByteWriterOutputStream;
import com.alvefen.core.data.MutableByteArray;
import com.alvefen.core.lang.MultiPartName;
import com.alvefen.core.print.text.FormattedText;
import com.alvefen.core.system.ActorContext;
import com.alvefen.core.util.CommonUtil;
import com.alvefen.core.util.Debuggable;
import com.alvefen.core.util.Level;
import com.alvefen.core.util.WebUtil;
import com.alvefen.support.io.http.HttpHeaderKey;
import com.alvefen.support.io.http.HttpMethod;

import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/** This represents the data in test-file/expected request or generated in a test.
 *
 * You will generally create by reading from a test-file and you will compare it to data generated within a test.
 */
@SuppressWarnings("checkstyle:removeFinalMethod")
public class DebugHttpRequestData implements Debuggable,Cloneable {
	/**
	 * Each header call passes the current matchType, so a later setMatchType changes how the
	 * headers added earlier are looked up and compared.
	 */
	private final @NonNull DebugHttpHeaders headers;
	/**
	 * Maps each decoded query key to its values in first-seen order. A key without '=' stores a
	 * null value, and a repeated key appends to its list. setQueryString rebuilds this map from
	 * scratch.
	 */
	private final @NonNull LinkedHashMap<String,@NonNull List<@Nullable String>> queryParameters = new LinkedHashMap<>();
	/**
	 * Sorted by key, so generate prints the options in key order.
	 */
	private final @NonNull TreeMap<String,@NonNull String> options = new TreeMap<>();
	/**
	 * Placeholder host used by the no-argument constructor; hasBeenSet reports false while host
	 * still equals it.
	 */
	static public final @NonNull String unsetHost = "unset";
	private @NonNull String name;
	private @NonNull MatchType matchType;
	private @NonNull HttpMethod method;
	private @NonNull String protocol;
	private @NonNull String host;
	/**
	 * -1 means no explicit port, as URL.getPort returns when the URL names none; isStandardPort
	 * treats it as standard.
	 */
	private @NonNull int port;
	private @NonNull String path;
	/**
	 * The raw string is what compare checks and generate prints; canonicalQueryString works from
	 * the parsed map instead.
	 */
	private @Nullable String queryString;
	private @NonNull DebugPayload payload;

	/**
	 * Payload and headers are cloned, and each query value list is copied into a new ArrayList, so
	 * adding values to the copy leaves the source's lists alone.
	 */
	DebugHttpRequestData(@NonNull DebugHttpRequestData clone) {
		this.name = clone.name;
		this.matchType = clone.matchType;
		this.method = clone.method;
		this.protocol = clone.protocol;
		this.host = clone.host;
		this.port = clone.port;
		this.path = clone.path;
		this.payload = clone.payload.clone();
		this.headers = clone.headers.clone();
		this.queryString = clone.queryString;
		for (Map.Entry<String,@NonNull List<@Nullable String>> entry : clone.queryParameters.entrySet())
			queryParameters.put(entry.getKey(), new ArrayList<>(entry.getValue()));
		options.putAll(clone.options);
	}

	/**
	 * Defaults to the "unset" host, port -1, path "/" and no query, so hasBeenSet is false until a
	 * host is given.
	 */
	DebugHttpRequestData() {
		this("Test",MatchType.flexible,HttpMethod.StandardHttpMethod.GET,"http",unsetHost,-1,"/",null);
	}

	/**
	 * Always uses GET. A URL without a port gives -1, and one without a query gives null, which
	 * leaves the parameter map empty.
	 */
	public DebugHttpRequestData(@NonNull String name,@NonNull MatchType matchType,@NonNull URL url) {
		this(name,matchType,HttpMethod.StandardHttpMethod.GET,url.getProtocol(),url.getHost(),url.getPort(),url.getPath(),url.getQuery());
	}

	/**
	 * setQueryString runs last so the parameter map is parsed from the given string.
	 */
	public DebugHttpRequestData(@NonNull String name,@NonNull MatchType matchType,@NonNull HttpMethod method,@NonNull String protocol,@NonNull String host,int port,@NonNull String path,@Nullable String queryString) {
		this.name = name;
		this.matchType = matchType;
		this.method = method;
		this.protocol = protocol;
		this.host = host;
		this.port = port;
		this.path = path;
		this.payload = new DebugPayload();
		this.headers = new DebugHttpHeaders();
		setQueryString(queryString);
	}

	public boolean hasBeenSet() {
		return !unsetHost.equals(host);
	}

	@Override
	public @NonNull DebugHttpRequestData clone() {
		return new DebugHttpRequestData(this);
	}

	public @NonNull String getName() {
		return name;
	}

	public @NonNull DebugHttpRequestData setName(@NonNull String name) {
		this.name = name;
		return this;
	}

	public @NonNull DebugHttpRequestData setMatchType(@NonNull MatchType matchType) {
		this.matchType = matchType;
		return this;
	}

	public @NonNull MatchType getMatchType() {
		return matchType;
	}

	@Deprecated
	public @NonNull DebugHttpRequestData setRequestMethod(@NonNull HttpMethod method) {
	    return setMethod(method);
	}

    public @NonNull DebugHttpRequestData setMethod(@NonNull HttpMethod method) {
		this.method = method;
		return this;
	}

	public @NonNull DebugHttpRequestData setProtocol(@NonNull String protocol) {
		this.protocol = protocol;
		return this;
	}
	public @NonNull DebugHttpRequestData setHost(@NonNull String host) {
		this.host = host;
		return this;
	}
	public @NonNull DebugHttpRequestData setPort(int port) {
		this.port = port;
		return this;
	}
	public @NonNull DebugHttpRequestData setPath(@NonNull String path) {
		this.path = path;
		return this;
	}
	/**
	 * Splits on '&' and cuts each part at its first '=', then URL-decodes key and value. For
	 * example, "a=1&b&a=2" gives a→["1","2"] and b→[null]. Because '=' must come after at least
	 * one character, a part like "=v" becomes the key "=v" with a null value.
	 */
	public @NonNull DebugHttpRequestData setQueryString(@Nullable String queryString) {
		this.queryString = queryString;
		// Cleared first so that replacing the query does not merge with the old parameters.
		queryParameters.clear();
		if (queryString != null && !queryString.isEmpty()) {
			for (String part : queryString.split("&")) {
				int sep = part.indexOf('=');
				if (sep > 0) {
					String key = part.substring(0,sep);
					String value = part.substring(sep+1);
					addValue(queryParameters,WebUtil.urlDecode(key),WebUtil.urlDecode(value));
				} else
					addValue(queryParameters,WebUtil.urlDecode(part),null);
			}
		}
		return this;
	}

	public @NonNull HttpMethod getMethod() {
		return method;
	}
	public @NonNull String getProtocol() {
		return protocol;
	}

	public @NonNull String getHost() {
		return host;
	}

	public @NonNull String getPath() {
		return path;
	}

	public int getPort() {
		return port;
	}

	public boolean isStandardPort() {
		// && binds tighter than ||, so -1 is standard for any protocol, 80 only for http and 443
		// only for https, compared case-insensitively; https on port 80 is not standard.
		return port == -1 || "http".equalsIgnoreCase(protocol) && port == 80 || "https".equalsIgnoreCase(protocol) && port == 443;
	}

	/**
	 * Rebuilds the query from the map in insertion order, with all values of one key together. The
	 * map for "b&a=1&b=2" is b→[null,"2"], a→["1"], which gives "b&b=2&a=1", or "b=&b=2&a=1" when
	 * includeNulls is true. Returns "" when there are no parameters.
	 */
	public @NonNull String canonicalQueryString(boolean includeNulls) {
		if (queryParameters.isEmpty())
			return "";

		boolean first = true;
		@NonNull StringBuilder sb = new StringBuilder();

		for (Map.@NonNull Entry<String,List<@Nullable String>> entry : queryParameters.entrySet()) {
			@NonNull String key = entry.getKey();
			for (@Nullable String value : entry.getValue()) {
				if (!first)
					sb.append('&');
				first = false;
				sb.append(WebUtil.urlEncode(key));
				if (value != null) {
					sb.append('=');
					sb.append(WebUtil.urlEncode(value));
				} else if (includeNulls)
					sb.append('=');
			}
		}

		return sb.toString();
	}

	public @NonNull DebugPayload payload() {
		return payload;
	}

	@Deprecated
	public @Nullable MutableByteArray tryGetPayload() {
	    return payload.tryGetPayload();
	}

	/**
	 * All header accessors below pass the current matchType through to the headers object.
	 */
	public final boolean hasHeader(@NonNull String key) {
		return headers.hasHeader(matchType,key);
	}

	public final boolean hasHeader(@NonNull HttpHeaderKey<?> key) {
		return headers.hasHeader(matchType,key);
	}

	public final @Nullable String tryGetRawHeader(@NonNull HttpHeaderKey<?> key) {
		return headers.tryGetRawHeader(matchType,key);
	}

	public final @Nullable String tryGetRawHeader(@NonNull String key) {
		return headers.tryGetRawHeader(matchType,key);
	}

	public final @NonNull String getRawHeader(@NonNull HttpHeaderKey<?> key) {
		return headers.getRawHeader(matchType,key);
	}

	public final @NonNull String getRawHeader(@NonNull String key) {
		return headers.getRawHeader(matchType,key);
	}

	/**
	 * Creates and stores an empty list on first use, so a lookup alone adds the key to the map.
	 */
	private @NonNull List<@Nullable String> getValues(Map<String,@NonNull List<@Nullable String>> map,@NonNull String key) {
		@Nullable List<@Nullable String> optValues = map.get(key);
		if (optValues != null)
			return optValues;
		optValues = new ArrayList<>(1);
		map.put(key, optValues);
		return optValues;
	}
	private void addValue(Map<String,@NonNull List<@Nullable String>> map,@NonNull String key,@Nullable String value) {
		getValues(map,key).add(value);
	}

	public @NonNull DebugHttpRequestData setRawHeader(@NonNull String key,@Nullable String value) {
		headers.setRawHeader(matchType,key,value);
		return this;
	}

	public @NonNull DebugHttpRequestData setRawHeader(@NonNull HttpHeaderKey<?> key,@Nullable String value) {
		headers.setRawHeader(matchType,key,value);
		return this;
	}

	public @NonNull DebugHttpRequestData addRawHeader(@NonNull String key,@Nullable String value) {
		headers.addRawHeader(matchType,key,value);
		return this;
	}

	public @NonNull DebugHttpRequestData addRawHeader(@NonNull HttpHeaderKey<?> key,@Nullable String value) {
		headers.addRawHeader(matchType,key,value);
		return this;
	}

	/**
	 * A second value for the same key replaces the first.
	 */
	public @NonNull DebugHttpRequestData setOption(@NonNull String key,@NonNull String value) {
		options.put(key,value);
		return this;
	}

	/**
	 * Adds to any payload already present, so several calls build up one body.
	 */
	public @NonNull DebugHttpRequestData appendPayload(@SuppressWarnings("null")@NonNull ByteArray data) {
		payload.add(data);
		return this;
	}

	public final @NonNull ByteWriter openPayloadWriter() {
		return payload.writer();
	}

	public final @NonNull ByteWriterOutputStream openPayloadStream() {
		return payload.openOutputStream();
	}

	public void generate(FormattedText.@NonNull FormattedTextWriter out) {
		generate(out,true);
	}

	/**
	 * Returns a new diff each call; the checks run in compare(DebugHttpDiff,
	 * DebugHttpRequestData).
	 */
	public @NonNull DebugHttpDiff compare(@NonNull DebugHttpRequestData req) {
		@NonNull DebugHttpDiff diff = new DebugHttpDiff();
		compare(diff,req);
		return diff;
	}

	/**
	 * Checks request fields, then headers, options and payload, each under its own area name.
	 * Option keys are compared as whole collections first. The loop then checks only this object's
	 * keys, so a key present only in req shows up through the "keys" check.
	 */
	protected void compare(@NonNull DebugHttpDiff notices,@NonNull DebugHttpRequestData req) {
		@NonNull MultiPartName area = new MultiPartName("request");

		notices.check(area,"method",method,req.method);
		notices.check(area,"protocol",protocol,req.protocol);
		notices.check(area,"host",host,req.host);
		notices.check(area,"port",port,req.port);
		notices.check(area,"path",path,req.path);
		notices.check(area,"queryString",queryString,req.queryString);

		area = new MultiPartName("requestHeader");
		headers.compare(notices,matchType,area,req.headers);

		area = new MultiPartName("requestOption");

		@NonNull Collection<String> outOptionKeys = options.keySet();
		@NonNull Collection<String> reqOptionKeys = req.options.keySet();

		notices.check(area,"keys",outOptionKeys,reqOptionKeys);
		for (String key : outOptionKeys)
			notices.check(area,key, options.get(key), req.options.get(key));

		area = new MultiPartName("requestPayload");
		payload.compare(notices,area,req.payload);
	}

	/**
	 * With full false the [meta] section is left out. The content type is read first so
	 * payload.generate can choose how to print the body.
	 */
	protected void generate(FormattedText.@NonNull FormattedTextWriter out,boolean full) {
		@Nullable String contentType = tryGetRawHeader(HttpHeaderKey.contentType);


		if (full) {
			out.println("[meta]");
			out.printfln("matchType:$[#1]", matchType.name());
			out.println();
		}
		out.println("[request]");
		out.printfln("method:$[#1]",method);
		out.printfln("protocol:$[#1]",protocol);
		out.printfln("host:$[#1]",host);
		out.printfln("port:$[#1]",port);
		out.printfln("path:$[#1]",path);
		// A null query prints as an empty value, which the reader turns back into null.
		out.printfln("queryString:$[#1]",CommonUtil.firstNonNull(queryString, ""));
		out.println();

		headers.generate(out,"requestHeader");

		// The [requestOption] heading appears only when options exist, but the blank separator
		// line is printed either way.
		if (!options.isEmpty()) {
			out.println("[requestOption]");
			for (Map.Entry<String,@Nullable String> entry : options.entrySet()) {
				@NonNull String key = entry.getKey();
				@NonNull String value = entry.getValue();
				out.printfln("$[#1]:$[#2]",key,value);
			}
		}
		out.println();

		payload.generate(out, "requestPayload", contentType);
	}

	/**
	 * Ignores ctx and level and always prints the full form, including [meta].
	 */
	@Override
	public void debug(@NonNull ActorContext ctx, FormattedText.@NonNull FormattedTextWriter out, @NonNull Level level) {
		generate(out);
	}
}
