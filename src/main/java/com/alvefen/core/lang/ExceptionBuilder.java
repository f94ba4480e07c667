/*
 * Builds SaCheckedException and SaRuntimeException values from a code, a message and an optional
 * cause. An instance does this from the message, cause and map fields it inherits from
 * SaExceptionBuilderBase. The static factories skip the builder and wrap the code string with
 * MultiPartName.valueOf into a single-entry map keyed by SaRuntimeException.code.
 */
package com.alvefen.core.lang;

import java.util.Collections;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

@Deprecated
public class ExceptionBuilder
		extends SaExceptionBuilderBase<ExceptionBuilder> {

	public ExceptionBuilder(@NonNull String code, @NonNull String message) {
		super(code, message);
	}

	public ExceptionBuilder(@NonNull String code, @NonNull String message, @Nullable Throwable cause) {
		super(code, message, cause);
	}

	public ExceptionBuilder(@NonNull MultiPartName code, @NonNull String message) {
		super(code, message);
	}

	public ExceptionBuilder(@NonNull MultiPartName code, @NonNull String message, @Nullable Throwable cause) {
		super(code, message, cause);
	}

	/**
	 * Passes the inherited message, cause and map as they stand at call time, and each call
	 * creates a new exception.
	 */
	public @NonNull SaCheckedException toException() {
		return new SaCheckedException(message, cause, map);
	}

	public @NonNull SaRuntimeException toRuntimeException() {
		return new SaRuntimeException(message, cause, map);
	}

	/**
	 * Never returns normally, because it always throws the exception that toRuntimeException
	 * builds.
	 */
	public void throwRuntimeException() throws SaRuntimeException {
		throw toRuntimeException();
	}

	public static @NonNull SaCheckedException
			toException(@NonNull String code, @NonNull String message) {
		// The singletonMap is immutable and holds only the parsed code, and this overload leaves
		// the cause null.
		return new SaCheckedException(message, null, 
				Collections.singletonMap(SaRuntimeException.code, 
						MultiPartName.valueOf(code)));
	}
	
	public static @NonNull SaCheckedException
			toException(@NonNull String code, @NonNull String message, 
					@Nullable Throwable cause) {
		return new SaCheckedException(message, cause, 
				Collections.singletonMap(SaRuntimeException.code, 
						MultiPartName.valueOf(code)));
	}

	public static @NonNull SaRuntimeException
			toRuntimeException(@NonNull String code, @NonNull String message) {
		return new SaRuntimeException(message, null, 
				Collections.singletonMap(SaRuntimeException.code, 
						MultiPartName.valueOf(code)));
	}
	
	public static @NonNull SaRuntimeException
			toRuntimeException(@NonNull String code, @NonNull String message, 
					@Nullable Throwable cause) {
		return new SaRuntimeException(message, cause, 
				Collections.singletonMap(SaRuntimeException.code, 
						MultiPartName.valueOf(code)));
	}
}
