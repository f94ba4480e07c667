package com.alvefen.core.io;

import java.util.Locale;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * A MIME type without parameters, such as "text/plain".
 */
public interface BaseMimeType {
	@NonNull String mimeType();

	/**
	 * The CommonMimeType of that name when there is one (case is ignored), else a new base type.
	 */
	static @NonNull BaseMimeType valueOf(@NonNull String mimeType) {
		String name = mimeType.trim().toLowerCase(Locale.ROOT);
		for (CommonMimeType common : CommonMimeType.values())
			if (common.mimeType().equals(name))
				return common;
		return new BaseMimeTypeImpl(name);
	}

	final class BaseMimeTypeImpl implements BaseMimeType {
		private final @NonNull String mimeType;

		BaseMimeTypeImpl(@NonNull String mimeType) {
			this.mimeType = mimeType;
		}

		@Override
		public @NonNull String mimeType() {
			return mimeType;
		}

		@Override
		public int hashCode() {
			return mimeType.hashCode();
		}

		@Override
		public boolean equals(@Nullable Object obj) {
			return obj instanceof BaseMimeTypeImpl && mimeType.equals(((BaseMimeTypeImpl) obj).mimeType);
		}

		@Override
		public @NonNull String toString() {
			return mimeType;
		}
	}
}
