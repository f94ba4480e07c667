package com.alvefen.core.util;

import com.alvefen.core.lang.MultiPartName;
import com.alvefen.core.lang.NoSuchElementException;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.time.ZoneId;
import java.util.TimeZone;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Null checks and shared constants. Generated wrapper classes call asNonNull too.
 */
public final class CommonUtil {
	public static final @NonNull Charset utf8 = StandardCharsets.UTF_8;
	public static final @NonNull TimeZone utc = TimeZone.getTimeZone("UTC");
	public static final @NonNull ZoneId pst8pdtId = ZoneId.of("PST8PDT");

	private CommonUtil() {
	}

	public static <T> @NonNull T asNonNull(@Nullable T value) {
		if (value == null)
			throw new NullPointerException("Unexpected null value");
		return value;
	}

	/**
	 * what names the missing value in the message; it may be a label or the object asked.
	 */
	public static <T> @NonNull T asNonNull(@NonNull Object what, @Nullable T value) {
		if (value == null)
			throw new NullPointerException(what + " is null");
		return value;
	}

	/**
	 * A null value means key does not exist in source.
	 */
	public static <T> @NonNull T asNonNull(@NonNull Object source, @NonNull Object key, @Nullable T value) {
		if (value == null) {
			if (source instanceof MultiPartName)
				throw new NoSuchElementException((MultiPartName) source, key);
			throw new NoSuchElementException(source.toString(), key);
		}
		return value;
	}

	/**
	 * Returns the first value that is not null, or null when all are.
	 */
	@SafeVarargs
	public static <T> T firstNonNull(T @NonNull ... values) {
		for (T value : values)
			if (value != null)
				return value;
		return null;
	}

	/**
	 * For values that cannot be null unless the code is wrong.
	 */
	public static <T> @NonNull T assertNotNull(@Nullable T value) {
		if (value == null)
			throw new AssertionError("Unexpected null value");
		return value;
	}

	public static <T> @Nullable T tryCast(@NonNull Class<T> cls, @Nullable Object obj) {
		return cls.isInstance(obj) ? cls.cast(obj) : null;
	}

	@SafeVarargs
	public static <T extends Comparable<? super T>> @NonNull T min(@NonNull T @NonNull ... values) {
		T result = values[0];
		for (T value : values)
			if (value.compareTo(result) < 0)
				result = value;
		return result;
	}
}
