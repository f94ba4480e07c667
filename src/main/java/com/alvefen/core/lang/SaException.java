/*
 * Contract for exceptions that carry named values keyed by MultiPartName. Implementations supply
 * tryGetValue and context-based message formatting, and the defaults build a required lookup and
 * the code on top of those. code and cause are the standard keys. The type constant registers the
 * interface with the type system when the interface is initialised.
 */
package com.alvefen.core.lang;

import com.alvefen.annotation.ClassType;
import com.alvefen.core.system.ActorContext;
import com.alvefen.core.type.SimpleJavaType;

import java.util.NoSuchElementException;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

public interface SaException {

    @ClassType
    @NonNull SimpleJavaType<SaException> type = SimpleJavaType
            .builder(SaException.class)
            .declaration(SaException.class, "type")
            .register();

    @NonNull
    MultiPartName code = new MultiPartName("code");

    @NonNull
    MultiPartName cause = new MultiPartName("cause");

    /**
     * Treats a missing key and a null value alike, throwing NoSuchElementException with the key's
     * full name.
     */
    default @NonNull Object getValue(@NonNull MultiPartName key) {
        @Nullable Object value = tryGetValue(key);
        if (value==null)
            throw new NoSuchElementException(key.fullName());
        return value;
    }

    @Nullable Object tryGetValue(@NonNull MultiPartName key);

    /**
     * The code is read under the code key, so this throws if no code was stored.
     */
    default @NonNull String getCode() {
        return getValue(code).toString();
    }

    @NonNull String getMessage(@NonNull ActorContext ctx);

    /**
     * Formats with the static context for callers that have no context of their own.
     */
    default @NonNull String getMessage() {
        return getMessage(ActorContext.staticContext());
    }

    public String getMessage(@NonNull ActorContext ctx, @NonNull String message);
}
