/*
 * Defines a checked exception for I/O failures whose add methods return this type, so detail
 * entries can be chained without casting back to the base class.
 */
package com.alvefen.core.io;

import com.alvefen.core.lang.MultiPartName;
import com.alvefen.core.lang.SaCheckedException;
import com.alvefen.core.type.typedkey.TypedValueKey;

import java.util.Map;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

public class SaIoException
    extends SaCheckedException {

    private static final long serialVersionUID = 1L;

    public SaIoException(@NonNull Exception cause) {
        // Builds the key from the cause's class via MultiPartName.fromClass and reuses the cause's
        // message, so a wrapped exception keeps both.
        super(MultiPartName.fromClass(cause.getClass()), cause.getMessage(), cause);
    }

    public SaIoException(@NonNull MultiPartName key, @NonNull String message, @Nullable Throwable cause) {
        super(key, message, cause);
    }

    public SaIoException(@Nullable String message, @Nullable Throwable cause, @NonNull Map<MultiPartName, Object> details) {
        super(message, cause, details);
    }


    @Override
    public <T> @NonNull SaIoException add(@NonNull TypedValueKey<String, T> key, @Nullable T value) {
        // The typed key is reduced to its string value key before delegating. The cast relies on
        // the base add returning the exception it was called on.
        return (SaIoException) super.add(key.valueKey(), value);
    }

    @Override
    public @NonNull SaIoException add(@NonNull String key, @Nullable Object value) {
        return (SaIoException) super.add(key, value);
    }
}
