/*
 * Concrete builder that uses itself as the self type, so chained add and include calls return
 * SaExceptionBuilder. Constructors forward to the base class. toException and toRuntimeException
 * turn the collected message, cause and value map into a checked or an unchecked exception. The
 * static helpers build and convert in one call when no extra values are needed.
 */
package com.alvefen.core.lang;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

public class SaExceptionBuilder extends SaExceptionBuilderBase<SaExceptionBuilder> {


    public SaExceptionBuilder(@NonNull String code,@NonNull String message) {
        super(code,message);
    }

    public SaExceptionBuilder(@NonNull String code,@NonNull String message,@Nullable Throwable cause) {
        super(code,message,cause);
    }

    public SaExceptionBuilder(@NonNull MultiPartName code,@NonNull String message) {
        super(code,message);
    }

    public SaExceptionBuilder(@NonNull MultiPartName code,@NonNull String message,@Nullable Throwable cause) {
        super(code,message,cause);
    }

    public @NonNull SaCheckedException toException() {
        return new SaCheckedException(message, cause, map);
    }

    /**
     * Unchecked variant built from the same message, cause and values, for call sites that cannot
     * declare checked exceptions.
     */
    public @NonNull SaRuntimeException toRuntimeException() {
        return new SaRuntimeException(message, cause, map);
    }

    /**
     * One-step shortcuts: each creates a builder holding only the code, the message and an
     * optional cause, then converts it at once.
     */
    public static @NonNull SaCheckedException toException(@NonNull String code,@NonNull String message) {
        return new SaExceptionBuilder(code,message).toException();
    }

    public static @NonNull SaCheckedException toException(@NonNull String code,@NonNull String message,@Nullable Throwable cause) {
        return new SaExceptionBuilder(code,message,cause).toException();
    }

    public static @NonNull SaRuntimeException toRuntimeException(@NonNull String code,@NonNull String message) {
        return new SaExceptionBuilder(code,message).toRuntimeException();
    }

    public static @NonNull SaRuntimeException toRuntimeException(@NonNull String code,@NonNull String message,@Nullable Throwable cause) {
        return new SaExceptionBuilder(code,message,cause).toRuntimeException();
    }
}
