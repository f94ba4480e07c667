/*
 * An exception subtype of SyncException that callers create through its nested builder:
 * builder(code, message) starts a SyncClosedExceptionBuilder with no cause, details are added
 * through the inherited builder methods, and toException() passes the builder's message, cause and
 * detail map to the protected constructor.
 */
package com.alvefen.core.lang.sync;

import com.alvefen.core.lang.MultiPartName;

import java.util.Map;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

public class SyncClosedException extends SyncException {

	private static final long serialVersionUID = 1;

	protected SyncClosedException(@NonNull String message, @Nullable Throwable cause,
			@NonNull Map<MultiPartName,Object> details) {
		super(message, cause, details);
	}

	public static @NonNull SyncClosedExceptionBuilder builder(@NonNull MultiPartName code, @NonNull String message) {
		return new SyncClosedExceptionBuilder(code, message, null);
	}

	public static class SyncClosedExceptionBuilder extends SyncExceptionBuilder {

		protected SyncClosedExceptionBuilder(@NonNull MultiPartName code, @NonNull String message,
				@Nullable Throwable cause) {
			super(code, message, cause);
		}

		@Override
		public @NonNull SyncClosedException toException() {
			// Hands the builder's own detail map, filled through the inherited builder methods, to
			// the exception as its details.
			return new SyncClosedException(message, cause, this.map);
		}

	}

}
