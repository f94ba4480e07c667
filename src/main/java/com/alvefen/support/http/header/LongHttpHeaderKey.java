/*
 * A header key whose value is a long, written with Long.toString and parsed with Long.valueOf. So
 * "42" becomes 42L, and a non-numeric string throws NumberFormatException.
 */
package com.alvefen.support.http.header;

import com.alvefen.core.type.JavaTypes;

import org.checkerframework.checker.nullness.qual.NonNull;

public class LongHttpHeaderKey
extends HttpHeaderKey<Long> {

    public LongHttpHeaderKey(@NonNull String key) {
        super(key,JavaTypes.int64);
    }

    @Override
    public @NonNull Long toValue(@NonNull String rawValue) {
        return Long.valueOf(rawValue);
    }

    @Override
    public @NonNull String toRawHeader(@NonNull Long value) {
        return value.toString();
    }
}
