/*
 * The mutation side of header access, where every operation returns W. The typed overloads turn a
 * value into its raw string with toRawHeader and delegate to the string forms under the key's
 * name.
 */
package com.alvefen.support.http.header;

import org.checkerframework.checker.nullness.qual.NonNull;

public interface HttpHeaderWriter<W extends Object> {

    /**
     * indicates if one or more headers is present.
     */
    public @NonNull boolean hasHeaders();

    public @NonNull W removeHeader(@NonNull String key);

    public @NonNull W setHeader(@NonNull String key,@NonNull String value);

    public @NonNull W addHeader(@NonNull String key,@NonNull String value);

    public default <T extends Object> @NonNull W setHeader(@NonNull HttpHeaderKey<T> key,@NonNull T value) {
        // For example, setHeader(contentLength, 42L) becomes setHeader("Content-Length", "42").
        return setHeader(key.valueKey(),key.toRawHeader(value));
    }

    public default <T extends Object> @NonNull W addHeader(@NonNull HttpHeaderKey<T> key,@NonNull T value) {
        return addHeader(key.valueKey(),key.toRawHeader(value));
    }
}
