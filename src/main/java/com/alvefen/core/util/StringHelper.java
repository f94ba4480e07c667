package com.alvefen.core.util;

import com.alvefen.core.type.SimpleJavaType;

import java.util.StringJoiner;
import java.util.function.Supplier;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Builds toString text such as "Name[a, k=v]". With a width only, it is a plain buffer that
 * concatenates what is appended.
 */
public class StringHelper {
	public static final @NonNull SimpleJavaType<StringHelper> type = SimpleJavaType.builder(StringHelper.class).register();
	static {
		// An instance created through the type collects debug text under the label "Debug".
		type.setNoArgConstructor((c, args) -> new StringHelper("Debug"));
	}

	private final @NonNull StringJoiner joiner;

	public StringHelper(@NonNull String name) {
		this(name + "[", "]", ", ");
	}

	public StringHelper(@NonNull Class<?> cls) {
		this(cls.getSimpleName());
	}

	public StringHelper(@NonNull String prefix, @NonNull String suffix, @NonNull String separator) {
		joiner = new StringJoiner(separator, prefix, suffix);
	}

	public StringHelper(int width) {
		this("", "", "");
	}

	public @NonNull StringHelper append(@Nullable Object value) {
		joiner.add(String.valueOf(value));
		return this;
	}

	public @NonNull StringHelper append(@NonNull String key, @Nullable Object value) {
		joiner.add(key + "=" + value);
		return this;
	}

	public @NonNull StringHelper append(@NonNull String key, @Nullable Object value, boolean include) {
		return include ? append(key, value) : this;
	}

	/**
	 * The value is only computed when include is true.
	 */
	public @NonNull StringHelper append(@NonNull String key, @NonNull Supplier<?> value, boolean include) {
		return include ? append(key, value.get()) : this;
	}

	/**
	 * The value padded with pad to width, on the left when rightAlign is set.
	 */
	public @NonNull StringHelper append(int width, boolean rightAlign, @NonNull String pad, @NonNull String value) {
		StringBuilder padding = new StringBuilder();
		while (padding.length() + value.length() < width && !pad.isEmpty())
			padding.append(pad);
		if (padding.length() + value.length() > width && value.length() < width)
			padding.setLength(width - value.length());
		return append(rightAlign ? padding + value : value + padding);
	}

	public @NonNull DebugString toDebugString() {
		return new DebugString(toString());
	}

	@Override
	public @NonNull String toString() {
		return joiner.toString();
	}
}
