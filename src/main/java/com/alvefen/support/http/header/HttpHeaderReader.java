/*
 * Read-only access to headers stored as names mapped to lists of raw strings. Implementers supply
 * only the presence checks, rawHeaders and tryGetRawHeaders, and the default methods build
 * everything else on those. Typed lookups go through an HttpHeaderKey, using valueKey for the name
 * and toValue for the raw strings. The try forms return null when a header is absent, while the
 * get forms hand that result to CommonUtil.asNonNull with a label and the key.
 */
package com.alvefen.support.http.header;

import com.alvefen.core.util.CommonUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

public interface HttpHeaderReader {

    /**
     * indicates if one or more headers is present.
     */
    public @NonNull boolean hasHeaders();

    public @NonNull boolean hasHeader(@NonNull String key);

    public default @NonNull boolean hasHeader(@NonNull HttpHeaderKey<?> key) {
        return hasHeader(key.valueKey());
    }

    public @NonNull Iterable<Map.Entry<@NonNull String,@NonNull List<@NonNull String>>> rawHeaders();

    /**
     * An absent name gives null, and a name with an empty list gives "". Otherwise only the first
     * value is returned, so ["a","b"] yields "a".
     */
    public default @Nullable String tryGetRawHeader(@NonNull String key) {
        @Nullable List<@NonNull String> values = tryGetRawHeaders(key);
        if (values != null) {
            if (values.isEmpty()) {
                return "";
            }
            return values.get(0);
        }
        return null;
    }

    public @Nullable List<@NonNull String> tryGetRawHeaders(@NonNull String key);

    public default @NonNull String getRawHeader(@NonNull String key) {
        @NonNull String result = CommonUtil.asNonNull("HttpHeader",key,tryGetRawHeader(key));
        return result;
    }

    public default @NonNull List<@NonNull String> getRawHeaders(@NonNull String key) {
        @NonNull
        List<@NonNull String> result = CommonUtil.asNonNull("HttpHeaders",key,tryGetRawHeaders(key));
        return result;
    }

    public default @Nullable String tryGetRawHeader(@NonNull HttpHeaderKey<?> key) {
        return tryGetRawHeader(key.valueKey());
    }

    public default @Nullable List<@NonNull String> tryGetRawHeaders(@NonNull HttpHeaderKey<?> key) {
        return tryGetRawHeaders(key.valueKey());
    }

    public default @NonNull String getRawHeader(@NonNull HttpHeaderKey<?> key) {
        return getRawHeader(key.valueKey());
    }

    public default @NonNull List<@NonNull String> getRawHeaders(@NonNull HttpHeaderKey<?> key) {
        return getRawHeaders(key.valueKey());
    }

    public default <T extends Object> @Nullable T tryGetHeader(@NonNull HttpHeaderKey<T> key) {
        // A header present with no values, or with a blank first value, gives null rather than
        // reaching toValue, which a numeric key such as Content-Length cannot parse.
        @Nullable String headerValue = tryGetRawHeader(key);
        if (headerValue != null && !headerValue.isEmpty()) {
            return key.toValue(headerValue);
        }
        return null;
    }

    /**
     * Empty raw values are skipped, so for Content-Length the list ["5","","7"] yields [5, 7]. An
     * absent header gives null rather than an empty list.
     */
    public default <T extends Object> @Nullable List<@NonNull T> tryGetHeaders(@NonNull HttpHeaderKey<T> key) {
        @Nullable List<@NonNull String> rawValues = tryGetRawHeaders(key);
        if (rawValues != null) {
            @NonNull ArrayList<@NonNull T> results = new ArrayList<>(rawValues.size());
            for (@NonNull String rawValue : rawValues) {
                if (!rawValue.isEmpty()) {
                    results.add(key.toValue(rawValue));
                }
            }
            return results;
        }
        return null;
    }

    /**
     * Unlike tryGetHeader, a present but empty value still reaches toValue, so for a long key
     * Long.valueOf("") throws NumberFormatException.
     */
    public default <T extends Object> @NonNull T getHeader(@NonNull HttpHeaderKey<T> key) {
        return key.toValue(getRawHeader(key));
    }

    public default <T extends Object> @NonNull List<@NonNull T> getHeaders(@NonNull HttpHeaderKey<T> key) {
        return CommonUtil.asNonNull("HttpHeaders",key,tryGetHeaders(key));
    }
}
