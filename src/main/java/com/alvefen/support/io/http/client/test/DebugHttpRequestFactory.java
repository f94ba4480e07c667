package com.alvefen.support.io.http.client.test;

import com.alvefen.core.data.ByteArray;
import com.alvefen.core.data.ByteWriterOutputStream;
import com.alvefen.core.lang.MultiPartName;
import com.alvefen.core.print.text.FormattedText;
import com.alvefen.core.system.ActorContext;
import com.alvefen.core.type.Type;
import com.alvefen.core.type.Types;
import com.alvefen.core.util.CommonUtil;
import com.alvefen.core.util.Debuggable;
import com.alvefen.core.util.Level;
import com.alvefen.core.util.StringUtil;
import com.alvefen.support.io.http.HttpMethod;
import com.alvefen.support.io.http.HttpStatus;
import com.alvefen.support.io.http.client.HttpClientException;
import com.alvefen.support.io.http.client.HttpClientPayloadProvider;
import com.alvefen.support.io.http.client.HttpClientRequest;
import com.alvefen.support.io.http.client.HttpClientResponseFactory;

import java.io.BufferedReader;
import java.io.IOException;
import java.net.URL;
import java.util.Map;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

// Creates and tracks canned responses for a name -- used for testing.
public class DebugHttpRequestFactory implements HttpClientResponseFactory<DebugHttpResponse>,Debuggable {
	/**
	 * Passed to every response built here; a meta.matchType line in the file overrides it on the
	 * parsed response and expected request only.
	 */
	private final @NonNull MatchType matchType;
	private final @NonNull String name;
	private @Nullable DebugHttpResponse cannedResponse;
	public DebugHttpRequestFactory(@NonNull String name,@NonNull MatchType matchType) {
		this.matchType = matchType;
		this.name = name;
		this.cannedResponse = null;
	}

	public final @NonNull String name() {
		return name;
	}

	public @Nullable DebugHttpResponse cannedResponse() {
		return cannedResponse;
	}

	/**
	 * Each call replaces any earlier canned response with a fresh one, filled from the file
	 * together with its expectedRequest.
	 */
	public @NonNull DebugHttpRequestFactory readResponse(@NonNull ActorContext ctx,@NonNull BufferedReader in) throws IOException {
		cannedResponse = new DebugHttpResponse(name,matchType,new MultiPartName(name),new URL("http://unset"));
		read(ctx,cannedResponse.expectedRequest(),cannedResponse,in);
		return this;
	}

	/**
	 * Builds a response from the canned one when present, otherwise an empty response for the
	 * given id and URL.
	 */
	public @NonNull DebugHttpResponse generateReponse(@NonNull MultiPartName id,URL url) {
		@Nullable DebugHttpResponse cannedResponse = this.cannedResponse;
		if (cannedResponse != null)
			return new DebugHttpResponse(name,matchType,id,url,this.cannedResponse);
		return new DebugHttpResponse(name,matchType,id,url);
	}

	@Override
	public @NonNull DebugHttpResponse submitRequest(@NonNull HttpClientRequest req) throws HttpClientException {
		try {
			@NonNull DebugHttpResponse resp = generateReponse(req.id(),req.toUrl());
			@NonNull DebugHttpRequestData request = resp.actualRequest()
				.setMethod(req.getMethod())
				.setProtocol(req.getProtocol())
				.setHost(req.getHost())
				.setPort(req.getPort())
				.setPath(req.getPath())
				.setQueryString(StringUtil.trimToNull(req.canonicalQueryString(true)));
			for (final Map.Entry<String,String> h : req.rawHeaders().entrySet())
				request.setRawHeader(h.getKey(), h.getValue());
			// Each connection generator becomes an option keyed by its class name with its
			// toString as value, so two generators of the same class leave only one option.
			req.connectionGeneratorStream().forEach(c->request.setOption(c.getClass().getName(),c.toString()));

			@Nullable HttpClientPayloadProvider payloadProvider = req.tryGetPayloadProvider();
			if (payloadProvider != null) {
				@Nullable Long fixedPayloadSize = payloadProvider.fixedSize();
				@Nullable Integer chunkSize = payloadProvider.chunkSize();

				// A fixed size wins over a chunk size; if neither is set, no streaming option is
				// recorded.
				if (fixedPayloadSize != null)
					request.setOption("fixedLengthStreamingMode",fixedPayloadSize.toString());
				else if (chunkSize != null)
					request.setOption("chunkedStreamingMode",chunkSize.toString());

				// The stream is closed by try-with-resources once the provider has written the
				// body into the recorded payload.
				try (final ByteWriterOutputStream out = request.openPayloadStream()) {
					payloadProvider.write(out);
				}
			}
			return resp;
		} catch (IOException e) {
			// Any IOException from building the URL or writing the payload is reported as a
			// "connectionFailed" HttpClientException for the request id.
			throw HttpClientException.builder(req.id(),"connectionFailed",e.getMessage(),e).toException();
		}
	}

	@Override
	public void debug(@NonNull ActorContext ctx, FormattedText.@NonNull FormattedTextWriter out, @NonNull Level level) {
		// Prints nothing until readResponse has supplied a canned response.
		@Nullable DebugHttpResponse resp = cannedResponse;
		if (resp != null)
			resp.debug(ctx, out, level);
	}

	/**
	 * Plain headings map to these names through valueOf on the text between brackets, so
	 * "[request]" selects request and an unknown name throws IllegalArgumentException. Payload
	 * sections are chosen from prefixed headings instead.
	 */
	enum DebugHttpSection {
		none,
		meta,
		requestPayload,
		responsePayload,
		request,
		response,
		requestHeader,
		requestOption,
		responseHeader,
		responseOption,
		endPayload
	}

	/**
	 * A non-null payload buffer means the reader is inside a payload block; other lines are
	 * headings or "key:value" entries for the current section. On "[/payload]" the buffered text
	 * is converted to bytes as text or hex and appended to req or resp by section.
	 */
	private void read(@NonNull ActorContext ctx,@NonNull DebugHttpRequestData req,@Nullable DebugHttpResponse resp,@NonNull BufferedReader reader) throws IOException {
		@NonNull DebugHttpSection section = DebugHttpSection.none;
		@NonNull Type<String> payloadType = Types.string;
		@Nullable StringBuilder payload = null;
		boolean payloadLineSeen = false;

		@Nullable String line;

		while ((line = reader.readLine()) != null) {
			if (payload != null) {
				if (line.equals("[/payload]")) {
					@SuppressWarnings("null")
					@NonNull
					ByteArray payloadData = Types.byteArray.convert(ctx,payloadType,CommonUtil.asNonNull("payload",payload).toString());
					payload = null;
					switch (section) {
					case responsePayload:
						CommonUtil.asNonNull("response", resp).appendPayload(payloadData);
						break;
					case requestPayload:
						req.appendPayload(payloadData);
						break;
					default:
						throw new IllegalStateException(section.name());
					}
					// The section resets to none, so key lines after a payload need a new heading
					// or they fail.
					section = DebugHttpSection.none;
					continue;
				}
				// Puts a newline between lines but not after the last, so lines "ab" and "cd"
				// become "ab\ncd".
				if (payloadLineSeen)
					payload.append('\n');
				payloadLineSeen = true;
				payload.append(line);
				continue;
			}
			if (line.startsWith("[") && line.endsWith("]")) {
				if (line.startsWith("[requestPayload ") || line.startsWith("[responsePayload ")) {
					if (line.startsWith("[requestPayload "))
						section = DebugHttpSection.requestPayload;
					else if (line.startsWith("[responsePayload "))
						section = DebugHttpSection.responsePayload;
					else
						throw new IOException("Unexpected payloadType in "+line);
					// The type token must be followed by a space, as in "[requestPayload type=b16
					// ]"; "type=b16]" is rejected.
					if (line.indexOf("type=text ")>=0)
						payloadType=Types.string;
					else if (line.indexOf("type=b16 ")>=0)
						payloadType=Types.hexString;
					else
						throw new IOException("Unexpected type in "+line);
					payload=new StringBuilder();
					payloadLineSeen=false;
				} else
					section = DebugHttpSection.valueOf(line.substring(1, line.length() - 1));
				continue;
			}
			// Only the first ':' separates, so "path:/a:b" gives key "path" and value "/a:b". An
			// empty value becomes null, but header and option sections store "" instead.
			int sep = line.indexOf(':');
			if (sep >= 0) {
				@NonNull String key = line.substring(0,sep);
				@Nullable String value = line.substring(sep+1);
				if (value.isEmpty()) value = null;
				switch (section) {
				case responseHeader:
					CommonUtil.asNonNull("response",resp).addRawHeader(key, CommonUtil.firstNonNull(value, ""));
					continue;
				case responseOption:
					CommonUtil.asNonNull("response",resp).setOption(key, CommonUtil.firstNonNull(value, ""));
					continue;
				case requestHeader:
					req.addRawHeader(key, CommonUtil.firstNonNull(value, ""));
					continue;
				case requestOption:
					req.setOption(key, CommonUtil.firstNonNull(value, ""));
					continue;
				default:
					// Remaining sections are matched on "section.key", for example "request.port";
					// an entry before any heading becomes "none.key" and throws.
					switch (section.name()+"."+key) {
					case "meta.name":
						@NonNull String metaName = CommonUtil.asNonNull("name", value);
						if (resp != null)
							resp.setName(metaName);
						req.setName(metaName);
						continue;
					case "meta.matchType":
						@NonNull MatchType matchType = MatchType.valueOf(CommonUtil.asNonNull("matchType",value));
						if (resp != null)
							resp.setMatchType(matchType);
						req.setMatchType(matchType);
						continue;
					case "response.status":
						// An empty status value reaches Short.valueOf as null, which throws
						// NumberFormatException; the same happens to an empty port through
						// Integer.parseInt.
						CommonUtil.asNonNull("response",resp).setStatus(HttpStatus.valueOf(Short.valueOf(value)));
						continue;
					case "response.message":
						CommonUtil.asNonNull("response",resp).setStatusMessage(value);
						continue;
					case "request.method":
						req.setMethod(HttpMethod.valueOf(value));
						continue;
					case "request.protocol":
						req.setProtocol(CommonUtil.asNonNull("protocol",value));
						continue;
					case "request.host":
						req.setHost(CommonUtil.asNonNull("host",value));
						continue;
					case "request.port":
						req.setPort(Integer.parseInt(value));
						continue;
					case "request.path":
						req.setPath(CommonUtil.asNonNull("path",value));
						continue;
					case "request.queryString":
						req.setQueryString(value);
						continue;
					default:
						throw new IOException("Unsupported option"+section+"."+key);
					}
				}
			}
			// Only lines without ':' reach here, and they must be blank.
			if (!line.trim().isEmpty())
				throw new IOException("Invalid entry: "+line);
		}
		// Reaching end of input inside a payload block is an error.
		if (payload != null)
			throw new IOException("Missing [/payload] for "+section);
	}
}
