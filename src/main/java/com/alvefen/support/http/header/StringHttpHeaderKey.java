/*
 * Defines a header key whose typed value is the raw header text itself, so toValue and toRawHeader
 * both return their argument unchanged.
 */
package com.alvefen.support.http.header;

import com.alvefen.core.type.JavaTypes;

import org.checkerframework.checker.nullness.qual.NonNull;

public class StringHttpHeaderKey extends HttpHeaderKey<String> {
    public StringHttpHeaderKey(@NonNull String key) {
        super(key, JavaTypes.string);
    }

    @Override
    public @NonNull String toValue(@NonNull String rawValue) {
        return rawValue;
    }

    @Override
    public @NonNull String toRawHeader(@NonNull String value) {
        return value;
    }
}
