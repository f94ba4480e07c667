package com.alvefen.core.util;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Modifier;
import java.time.Duration;
import java.util.Collection;
import java.util.stream.Collectors;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

public final class StringUtil {
	private StringUtil() {
	}

	/**
	 * The stack trace as printStackTrace writes it, causes included.
	 */
	public static @NonNull String toString(@NonNull Throwable t) {
		StringWriter out = new StringWriter();
		try (PrintWriter writer = new PrintWriter(out)) {
			t.printStackTrace(writer);
		}
		return out.toString();
	}

	/**
	 * The value in the radix, zero-padded on the left to width. For example, 10, 16, 2 gives "0a".
	 */
	public static @NonNull String toString(int value, int radix, int width) {
		String text = Integer.toString(value, radix);
		return text.length() >= width ? text : stringOf(width - text.length(), '0') + text;
	}

	/**
	 * The value padded on the right to width; a longer value is kept whole.
	 */
	public static @NonNull String toString(@NonNull String value, int width, char pad) {
		return rightPad(value, width, pad);
	}

	public static @NonNull String removePrefix(@NonNull String value, @NonNull String prefix) {
		return value.startsWith(prefix) ? value.substring(prefix.length()) : value;
	}

	/**
	 * For example "5 (java.lang.Integer)"; null gives "null".
	 */
	public static @NonNull String toStringAndClass(@Nullable Object value) {
		if (value == null)
			return "null";
		return value + " (" + value.getClass().getName() + ")";
	}

	public static @NonNull String cp(int codePoint) {
		return new String(Character.toChars(codePoint));
	}

	public static @NonNull String toModifierString(int modifiers) {
		return Modifier.toString(modifiers);
	}

	/**
	 * A prefix joins the capitalized name ("set", "foo" gives "setFoo"); an empty prefix lower-cases
	 * the first letter ("", "EntityType" gives "entityType").
	 */
	public static @NonNull String toMemberName(@NonNull String prefix, @NonNull String name) {
		if (name.isEmpty())
			return prefix;
		if (prefix.isEmpty())
			return Character.toLowerCase(name.charAt(0)) + name.substring(1);
		return prefix + Character.toUpperCase(name.charAt(0)) + name.substring(1);
	}

	public static @NonNull String spaces(int count) {
		return stringOf(count, ' ');
	}

	public static @NonNull String trimTrailingSpaces(@NonNull String value) {
		return value.stripTrailing();
	}

	public static @NonNull String toHexString(byte @NonNull [] bytes) {
		StringBuilder sb = new StringBuilder(bytes.length * 2);
		for (byte b : bytes)
			sb.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
		return sb.toString();
	}

	/**
	 * Null for null, empty or blank text, else the stripped text.
	 */
	public static @Nullable String trimToNull(@Nullable String value) {
		if (value == null)
			return null;
		String stripped = value.strip();
		return stripped.isEmpty() ? null : stripped;
	}

	public static @NonNull String toCsv(@NonNull Collection<?> values) {
		return values.stream().map(String::valueOf).collect(Collectors.joining(","));
	}

	public static @NonNull String stringOf(int count, int codePoint) {
		return count <= 0 ? "" : cp(codePoint).repeat(count);
	}

	public static @NonNull String rightPad(@NonNull String value, int width, char pad) {
		return value.length() >= width ? value : value + stringOf(width - value.length(), pad);
	}

	/**
	 * Repeats pad up to width, so " ." gives a dot leader; a longer value is kept whole.
	 */
	public static @NonNull String rightPad(@NonNull String value, int width, @NonNull String pad) {
		if (value.length() >= width || pad.isEmpty())
			return value;
		StringBuilder sb = new StringBuilder(value);
		while (sb.length() < width)
			sb.append(pad);
		sb.setLength(width);
		return sb.toString();
	}

	/**
	 * Under a minute "12.345s", else for example "1h02m03.456s" or "2m03.456s".
	 */
	public static @NonNull String toDurationString(@NonNull Duration duration) {
		long millis = duration.toMillis();
		long hours = millis / 3_600_000;
		long minutes = millis / 60_000 % 60;
		double seconds = (millis % 60_000) / 1000.0;
		if (hours > 0)
			return String.format("%dh%02dm%06.3fs", hours, minutes, seconds);
		if (minutes > 0)
			return String.format("%dm%06.3fs", minutes, seconds);
		return String.format("%.3fs", seconds);
	}
}
