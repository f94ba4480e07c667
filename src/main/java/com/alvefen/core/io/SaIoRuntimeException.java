/*
 * Unchecked counterpart of the checked I/O exception, with the same wrapping constructor and the
 * same self-typed add methods for chaining detail entries.
 */
package com.alvefen.core.io;

import com.alvefen.core.lang.MultiPartName;
import com.alvefen.core.lang.SaRuntimeException;
import com.alvefen.core.type.typedkey.TypedValueKey;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

public class SaIoRuntimeException
    extends SaRuntimeException {

    private static final long serialVersionUID = 1L;

    public SaIoRuntimeException(@NonNull Exception cause) {
        // The key comes from the wrapped exception's class and the message is copied from it,
        // matching how the checked variant wraps a cause.
        super(MultiPartName.fromClass(cause.getClass()), cause.getMessage(), cause);
    }

    public SaIoRuntimeException(@NonNull MultiPartName key, @NonNull String message, @Nullable Throwable cause) {
        super(key, message, cause);
    }

    @Override
    public <T> @NonNull SaIoRuntimeException add(@NonNull TypedValueKey<String, T> key, @Nullable T value) {
        // Converts the typed key to its string value key and narrows the base result back to this
        // type, so chained calls keep the subtype.
        return (SaIoRuntimeException) super.add(key.valueKey(), value);
    }

    @Override
    public @NonNull SaIoRuntimeException add(@NonNull String key, @Nullable Object value) {
        return (SaIoRuntimeException) super.add(key, value);
    }
}
