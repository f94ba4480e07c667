/*
 * Pairs a header name with a value type and two conversions: toRawHeader turns a typed value into
 * the header string, and toValue parses it back. This lets reader and writer code handle typed
 * values while storing plain strings. Equality, hashing and ordering depend only on the name
 * string, never on the value type. The static constants supply keys for common request, response,
 * entity, cross-origin and custom headers. Most of them are StringHttpHeaderKey instances, two
 * parse as a long and one parses as a zone id.
 */
package com.alvefen.support.http.header;

import com.alvefen.core.type.DateTimes;
import com.alvefen.core.type.Type;
import com.alvefen.core.type.typedkey.TypedValueKey;

import java.time.ZoneId;

import org.checkerframework.checker.nullness.qual.EnsuresNonNullIf;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.checkerframework.dataflow.qual.Pure;
import org.checkerframework.dataflow.qual.SideEffectFree;

/**
 * Maps between a typed value and the raw string value of an http header with a given key.
 * @param <T> the typed value for the http header key.
 */
public abstract class HttpHeaderKey<T extends Object>
implements Comparable<HttpHeaderKey<?>>, TypedValueKey<String,T>{
    /**
     * The header name as given, returned unchanged by both toString and valueKey.
     */
    private final @NonNull String key;
    private final @NonNull Type<T> valueType;

    public HttpHeaderKey(@NonNull String key,@NonNull Type<T> valueType) {
        this.key = key;
        this.valueType = valueType;
    }

    @Override
    @SideEffectFree
    public @NonNull String toString() {
        return key;
    }

    @Override
    @Pure
    public int compareTo(@NonNull HttpHeaderKey<?> o) {
        // Ordering ignores case, so "content-type" and "Content-Type" compare as 0, and "Accept"
        // sorts before "age".
        return String.CASE_INSENSITIVE_ORDER.compare(key, o.key);
    }

    @Override
    @Pure
    public int hashCode() {
        // Hashes only the name, which is also the only thing equals looks at.
        return key.hashCode();
    }

    @Pure
    @Override
    @EnsuresNonNullIf(result=true, expression="#1")
    public @NonNull boolean equals(@Nullable Object obj) {
        if (obj instanceof HttpHeaderKey<?> comp) {
            // Compares names with exact case and ignores valueType and subclass, so a
            // LongHttpHeaderKey and any other key with the same name are equal.
            return comp.key.equals(key);
        }
        return false;
    }

    @Override
    public @NonNull Type<T> valueType() {
        return valueType;
    }

    @Override
    public @NonNull String valueKey() {
        return key;
    }

    /**
     * Converts a typed value into the string stored as the header value; the typed setHeader and
     * addHeader in HttpHeaderWriter call it before delegating.
     */
    public abstract @NonNull String toRawHeader(@NonNull T value);

    /**
     * Parses a stored header string into the typed value. HttpHeaderReader calls it only for
     * non-empty strings in tryGetHeader and tryGetHeaders, but getHeader passes the raw value
     * through as is.
     */
    public abstract @NonNull T toValue(@NonNull String rawValue);


    /**
     * This first group holds request header names plus Transfer-Encoding; only maxForwards parses
     * its value as a long.
     */
    public static final @NonNull StringHttpHeaderKey accept = new StringHttpHeaderKey("Accept");
    public static final @NonNull StringHttpHeaderKey acceptCharset = new StringHttpHeaderKey("Accept-Charset");
    public static final @NonNull StringHttpHeaderKey acceptEncoding = new StringHttpHeaderKey("Accept-Encoding");
    public static final @NonNull StringHttpHeaderKey acceptLanguage = new StringHttpHeaderKey("Accept-Language");
    public static final @NonNull StringHttpHeaderKey authorization = new StringHttpHeaderKey("Authorization");
    public static final @NonNull StringHttpHeaderKey expect = new StringHttpHeaderKey("Expect");
    public static final @NonNull StringHttpHeaderKey host = new StringHttpHeaderKey("Host");
    public static final @NonNull StringHttpHeaderKey ifMatch = new StringHttpHeaderKey("If-Match");
    public static final @NonNull StringHttpHeaderKey ifModifiedSince = new StringHttpHeaderKey("If-Modified-Since");
    public static final @NonNull StringHttpHeaderKey ifNoneMatch = new StringHttpHeaderKey("If-None-Match");
    public static final @NonNull StringHttpHeaderKey ifRange = new StringHttpHeaderKey("If-Range");
    public static final @NonNull StringHttpHeaderKey ifUnmodifiedSince = new StringHttpHeaderKey("If-Unmodified-Since");
    public static final @NonNull LongHttpHeaderKey maxForwards = new LongHttpHeaderKey("Max-Forwards");
    public static final @NonNull StringHttpHeaderKey proxyAuthorization = new StringHttpHeaderKey("Proxy-Authorization");
    public static final @NonNull StringHttpHeaderKey range = new StringHttpHeaderKey("Range");
    public static final @NonNull StringHttpHeaderKey referer = new StringHttpHeaderKey("Referer");
    public static final @NonNull StringHttpHeaderKey te = new StringHttpHeaderKey("TE");
    public static final @NonNull StringHttpHeaderKey userAgent = new StringHttpHeaderKey("User-Agent");
    public static final @NonNull StringHttpHeaderKey transferEncoding = new StringHttpHeaderKey("Transfer-Encoding");

    /**
     * Response header names, all held as string keys, so values such as Age and Retry-After are
     * not parsed into numbers or dates here.
     */
    public static final @NonNull StringHttpHeaderKey acceptRanges = new StringHttpHeaderKey("Accept-Ranges");
    public static final @NonNull StringHttpHeaderKey age = new StringHttpHeaderKey("Age");
    public static final @NonNull StringHttpHeaderKey eTag = new StringHttpHeaderKey("ETag");
    public static final @NonNull StringHttpHeaderKey location = new StringHttpHeaderKey("Location");
    public static final @NonNull StringHttpHeaderKey retryAfter = new StringHttpHeaderKey("Retry-After");
    public static final @NonNull StringHttpHeaderKey server = new StringHttpHeaderKey("Server");
    public static final @NonNull StringHttpHeaderKey vary = new StringHttpHeaderKey("Vary");
    public static final @NonNull StringHttpHeaderKey wwwAuthenticate = new StringHttpHeaderKey("WWW-Authenticate");

    /**
     * Entity and general header names; contentLength is the only one parsed as a long, so a
     * non-numeric value makes Long.valueOf throw.
     */
    public static final @NonNull StringHttpHeaderKey allow = new StringHttpHeaderKey("Allow");
    public static final @NonNull StringHttpHeaderKey cacheControl = new StringHttpHeaderKey("Cache-Control");
    public static final @NonNull StringHttpHeaderKey contentEncoding = new StringHttpHeaderKey("Content-Encoding");
    public static final @NonNull StringHttpHeaderKey contentLanguage = new StringHttpHeaderKey("Content-Language");
    public static final @NonNull LongHttpHeaderKey contentLength = new LongHttpHeaderKey("Content-Length");
    public static final @NonNull StringHttpHeaderKey contentDisposition = new StringHttpHeaderKey("Content-Disposition");
    public static final @NonNull StringHttpHeaderKey contentRange = new StringHttpHeaderKey("Content-Range");
    public static final @NonNull StringHttpHeaderKey contentType = new StringHttpHeaderKey("Content-Type");
    public static final @NonNull StringHttpHeaderKey connection = new StringHttpHeaderKey("Connection");
    public static final @NonNull StringHttpHeaderKey expires = new StringHttpHeaderKey("Expires");
    public static final @NonNull StringHttpHeaderKey lastModified = new StringHttpHeaderKey("Last-Modified");

    /**
     * Cross-origin response header names.
     */
    public static final @NonNull StringHttpHeaderKey allowOrigin = new StringHttpHeaderKey("Access-Control-Allow-Origin");
    public static final @NonNull StringHttpHeaderKey exposeHeaders = new StringHttpHeaderKey("Access-Control-Expose-Headers");

    /**
     * Custom header names carrying the X- prefix.
     */
    public static final @NonNull StringHttpHeaderKey message = new StringHttpHeaderKey("X-Message");
    public static final @NonNull StringHttpHeaderKey errorCode = new StringHttpHeaderKey("X-Error-Code");
    public static final @NonNull StringHttpHeaderKey errorMessage = new StringHttpHeaderKey("X-Error-Message");
    public static final @NonNull StringHttpHeaderKey version = new StringHttpHeaderKey("X-Version");

    /**
     * An anonymous subclass that writes a ZoneId as its id string and parses it back with
     * ZoneId.of, so "Europe/Paris" becomes a region zone. An unknown or malformed id makes
     * ZoneId.of throw a DateTimeException.
     */
    public static final @NonNull HttpHeaderKey<ZoneId> zoneId = new HttpHeaderKey<ZoneId>("X-Zone-Id",DateTimes.timeZoneId) {

        @Override
        public @NonNull String toRawHeader(@NonNull ZoneId value) {
            return value.getId();
        }

        @Override
        public @NonNull ZoneId toValue(@NonNull String rawValue) {
            return ZoneId.of(rawValue);
        }
    };
}
