/*
 * Holds a dotted name as a slice of a string array (the array, a start offset and a part count),
 * so removeFirst and removeLast make new names that share the same array, while prepend, append
 * and combine copy into a fresh one. Names are built from varargs, packages or classes, or parsed
 * from text by fromFullyQualifiedString, whose quoting rules read back what partEncoder writes.
 * toString encodes each part with partEncoder, joins the parts with dots and caches the result.
 * Equality and hashing go part by part, while ordering and startsWith compare the encoded string.
 * A name also serves as a property source and as digest input.
 */
package com.alvefen.core.lang;

import com.alvefen.core.crypto.digest.DigestWriter;
import com.alvefen.core.crypto.digest.Digestible;
import com.alvefen.core.lang.valuesource.PropertySource;
import com.alvefen.core.system.ActorContext;
import com.alvefen.core.type.JavaType;
import com.alvefen.core.type.Type;
import com.alvefen.core.type.Typed;
import com.alvefen.core.type.typedkey.TypedValueKey;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.function.IntPredicate;
import java.util.regex.Pattern;

import org.checkerframework.checker.index.qual.NonNegative;
import org.checkerframework.checker.nullness.qual.EnsuresNonNullIf;
import org.checkerframework.checker.nullness.qual.MonotonicNonNull;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.checkerframework.dataflow.qual.Pure;
import org.checkerframework.dataflow.qual.SideEffectFree;

public class MultiPartName implements PropertySource, Comparable<MultiPartName>, Reusable, Typed<MultiPartName>,
		Digestible {
	/**
	 * Shared empty name, built with no parts; removeFirst, removeLast, fromPackage(null) and reuse
	 * hand it out instead of making new empty names.
	 */
	public static final @NonNull MultiPartName emptyName = new MultiPartName();

	@Override
	public @NonNull Type<? extends MultiPartName> type() {
		return type;
	}

	/**
	 * The no-arg constructor registered with the type hands back the shared emptyName rather than
	 * making a new instance.
	 */
	public static final @NonNull JavaType<MultiPartName> type
		= JavaType.forClass(MultiPartName.class)
			.setNoArgConstructor((c,a) -> emptyName);

	/**
	 * Stores the given array itself, with offset 0 and the array's full length as size.
	 */
	public MultiPartName(@NonNull String @NonNull ... parts) {
		this(parts, 0, parts.length);
	}

	/**
	 * The older form of combine(parent, parts) for a non-null parent.
	 */
	public MultiPartName(@NonNull MultiPartName parent, @NonNull String @NonNull ... parts) {
		this(append(parent.parts, parent.offset, parent.size, parts, 0, parts.length));
	}

	/**
	 * Slots parts[offset] through parts[offset+size-1] are this name's parts; other slots may
	 * belong to names that share the same array.
	 */
	private final @NonNull String @NonNull [] parts;
	private final @NonNegative int offset;
	private final @NonNegative int size;

	/**
	 * Keeps the array without copying, so callers must not change it afterwards and must keep
	 * offset+size within its length.
	 */
	public MultiPartName(@NonNull String @NonNull [] parts, @NonNegative int offset, @NonNegative int size) {
		this.parts = parts;
		this.offset = offset;
		this.size = size;
	}

	/**
	 * Copies lLen entries of left starting at lOffset, then rLen entries of right, into a new
	 * array; for example, a left slice [a,b] and a right slice [c] give [a,b,c].
	 */
	private static final @NonNull String @NonNull [] append(
			@NonNull String @NonNull [] left, @NonNegative int lOffset, @NonNegative int lLen,
			@NonNull String @NonNull [] right, @NonNegative int rOffset, @NonNegative int rLen) {
		@NonNegative int newSize = lLen + rLen;
		@NonNull String @NonNull[] newParts = new String[newSize];
		System.arraycopy(left, lOffset, newParts, 0, lLen);
		System.arraycopy(right, rOffset, newParts, lLen, rLen);
		return newParts;
	}

	/**
	 * Returns this unchanged when given no parts; otherwise the new parts come first, so
	 * [b,c].prepend("a") gives [a,b,c].
	 */
	public @NonNull MultiPartName prepend(@NonNull String @NonNull ... prepend) {
		if (prepend.length > 0)
			return new MultiPartName(append(prepend, 0, prepend.length, parts, offset, size));
		else
			return this;
	}

	public @NonNull MultiPartName append(@NonNull String @NonNull ... append) {
		if (append.length > 0)
			return new MultiPartName(append(parts, offset, size, append, 0, append.length));
		else
			return this;
	}

	public @NonNull MultiPartName append(@NonNull MultiPartName append) {
		if (append.parts.length > 0)
			return new MultiPartName(append(parts, offset, size, append.parts, append.offset, append.size));
		else
			return this;
	}

	/**
	 * Answers the keys "" (the name itself), shortName, first (the root part, "" when the name is
	 * empty) and size; any other key gives null, and each value found is converted through
	 * key.asType.
	 */
	@Override
	public <@Nullable T> @Nullable T tryGetValue(@NonNull ActorContext ctx,
			@NonNull TypedValueKey<@NonNull String, T> key) {
		@Nullable Object rawValue;
		switch (key.valueKey()) {
			case "":
				rawValue = this;
				break;
			case "shortName":
				rawValue = shortName();
				break;
			case "first":
				rawValue = part(0);
				break;
			case "size":
				rawValue = size();
				break;
			default:
				rawValue = null;
		}
		if (rawValue != null)
			return key.asType(ctx, rawValue);
		return null;
	}

	public @NonNegative int size() {
		return size;
	}

	public boolean isEmpty() {
		return size == 0;
	}

	/**
	 * Joins the parts with dots and lets the encoder write each part; with noEncoding, ["a.b"] and
	 * ["a","b"] both give a.b.
	 */
	public @NonNull String toString(@NonNull StringBuilderWritable partEncoder) {
		@NonNull StringBuilder sb = new StringBuilder();
		for (int idx=0; idx < size; idx++) {
			if (idx != 0)
				sb.append('.');
			partEncoder.write(sb, parts[offset+idx]);
		}
		return sb.toString();
	}

	protected static final @NonNull IntPredicate specialCharacters = (ch)
		-> ch == '\'' || ch == '\\' | ch == '/' || ch == ',' || ch == '"'
		|| ch == '.' || (Character.isISOControl(ch));

	/**
	 * Writes a part as it is unless it holds a single or double quote, a backslash, slash, comma,
	 * dot or control character; then the part is wrapped in double quotes, a backslash or double
	 * quote gets a backslash before it, and a control character becomes a backslash plus four hex
	 * digits, so a.b becomes "a.b" and a newline becomes \000a.
	 */
	public static final @NonNull StringBuilderWritable partEncoder = (sb,part)-> {
		if (part.codePoints().anyMatch(specialCharacters)) {
			sb.append('"');
			part.codePoints().forEach(ch -> {
				if (ch == '\\')
					sb.append("\\\\");
				else if (ch == '\"')
					sb.append("\\\"");
				else if (!Character.isISOControl(ch))
					sb.appendCodePoint(ch);
				else
					sb.append('\\').append(String.format("%04x", ch));
			});
			sb.append('"');
		} else
			sb.append(part);
	};

	public static final @NonNull StringBuilderWritable noEncoding = (sb,part) -> sb.append(part);

	/**
	 * Cache for toString(), filled on the first call and kept because the parts never change;
	 * being transient, it is not serialized.
	 */
	private transient @MonotonicNonNull String asString;

	@Override
	@SideEffectFree
	public @NonNull String toString() {
		if (asString == null)
			asString = toString(partEncoder);
		return asString;
	}


	/**
	 * The result shares this name's array with the start moved up by one; a one-part name gives
	 * emptyName, and an empty one throws the JDK NoSuchElementException, not the one in this
	 * package.
	 */
	public @NonNull MultiPartName removeFirst() {
		if (size > 1) {
			return new MultiPartName(parts, offset+1, size-1);
		} else if (size == 1)
			return emptyName;
		else
			throw new java.util.NoSuchElementException();
	}

	/**
	 * Works like removeFirst but drops the final slot by shrinking size.
	 */
	public @NonNull MultiPartName removeLast() {
		if (size > 1) {
			return new MultiPartName(parts, offset, size-1);
		} else if (size == 1)
			return emptyName;
		else
			throw new java.util.NoSuchElementException();
	}


	/**
	 * Index 0 of an empty name returns "" rather than failing, so rootName and the first property
	 * give "" for emptyName; any other index out of range throws.
	 */
	public @NonNull String part(@NonNegative int idx) {
		@NonNull String s;
		if (idx < size)
			s = parts[offset+idx];
		else if (idx == 0 && size == 0)
			s = "";
		else
			throw new java.util.NoSuchElementException();
		return s;
	}

	@Override
	public void digest(@NonNull DigestWriter writer) {
		// Only the visible slice is fed in, each part as its UTF-8 bytes in order, so names that
		// share an array digest only their own parts.
		for (int idx = offset; idx < offset + size; idx++) {
			writer.write(parts[idx].getBytes(StandardCharsets.UTF_8));
		}
	}

	public @NonNull String shortName() {
		if (size > 0)
			return part(size - 1);
		else
			return "";
	}

	@Pure
	@Override
	public int hashCode() {
		// Polynomial hash over the parts, so [a,b] gives 31*"a".hashCode() + "b".hashCode(); it
		// depends only on the parts, matching equals, which also ignores offset and the backing
		// array.
		int hashCode = 0;
		int size = size();
		for (int idx=0; idx < size; idx++)
			hashCode = hashCode*31 + part(idx).hashCode();
		return hashCode;

	}

	@EnsuresNonNullIf(expression = {"#1"}, result = true)
	@Pure
	@Override
	public boolean equals(@Nullable Object obj) {
		if (obj instanceof MultiPartName comp) {
			int size = this.size();
			if (size == comp.size()) {
				for (int idx=0; idx < size; idx++)
					if (!this.part(idx).equals(comp.part(idx))) {
						return false;
					}
				return true;
			}
		}
		return false;
	}

	public boolean beginsWith(@NonNull MultiPartName comp) {
		return startsWith(comp);
	}

	/**
	 * For example, [ab,c] does not start with [a], since "ab.c." does not begin with "a.", while
	 * [a,bc] does.
	 */
	public boolean startsWith(@NonNull MultiPartName comp) {
		// Trailing separator keeps a partial last part from matching.
		return comp.isEmpty() || (this.toString()+".").startsWith(comp.toString()+".");
	}

	@Pure
	@Override
	public int compareTo(@NonNull MultiPartName o) {
		// Orders by the encoded text, so [a,b] ("a.b") sorts before [ab] because '.' comes before
		// 'b'.
		return this.toString().compareTo(o.toString());
	}

	/**
	 * With a null parent the given array becomes the name directly; otherwise append copies, and
	 * it returns parent itself when parts is empty.
	 */
	public static @NonNull MultiPartName combine(@Nullable MultiPartName parent, @NonNull String @NonNull ... parts) {
		if (null != parent)
			return parent.append(parts);
		else
			return new MultiPartName(parts);
	}

	/**
	 * Ignores ctx and always returns the shared empty name.
	 */
	@Override
	public @NonNull MultiPartName reuse(@NonNull ActorContext ctx) {
		return emptyName;
	}

	/**
	 * Splits the package name on every dot, so java.util gives [java,util]; a null package gives
	 * emptyName.
	 */
	public static @NonNull MultiPartName fromPackage(@Nullable Package pkg) {
		if (pkg != null)
			return new MultiPartName(pkg.getName().split("\\."));
		else
			return emptyName;
	}

	/**
	 * Nested-class markers become separators, so a class Outer$Inner in package p gives
	 * [p,Outer,Inner].
	 */
	public static @NonNull MultiPartName fromClass(@NonNull Class<?> clazz) {
		return new MultiPartName(clazz.getName().replaceAll("\\$", ".").split("\\."));
	}

	/**
	 * A quote toggles quoting and a backslash takes the next character literally, except that inside
	 * quotes a backslash and four hex digits give the character with that code. A dot splits
	 * only until the first unquoted slash, after which only slashes split, so a/b.c gives
	 * ["a","b.c"]. A leading separator keeps an empty first part, a trailing one adds nothing, and
	 * "" gives an empty name.
	 */
	public static @NonNull MultiPartName fromFullyQualifiedString(@NonNull String value) {
		@NonNull ArrayList<String> parts = new ArrayList<>();
		@NonNull StringBuilder sb = new StringBuilder();
		boolean quoted = false;
		boolean escaped = false;
		boolean slashed = false;
		int hexDigits = 0;
		int hexValue = 0;
		for (char ch : value.toCharArray()) {
			// After a backslash and a first hex digit inside quotes, the next three chars complete
			// the code, so \000a reads the digits 0, 0, 0 and 10 and appends a newline.
			if (hexDigits > 0) {
				hexValue = hexValue * 16 + Character.digit(ch, 16);
				if (--hexDigits == 0)
					sb.append((char) hexValue);
			} else if (ch == '"') {
				if (escaped) {
					sb.append(ch);
					escaped = false;
				} else if (quoted)
					quoted = false;
				else
					quoted = true;
			} else if (ch == '\\') {
				if (escaped) {
					sb.append(ch);
					escaped = false;
				} else
					escaped = true;
			} else if (ch == '.') {
				if (escaped || quoted || slashed) {
					sb.append(ch);
					escaped = false;
				} else {
					// An unquoted dot closes the current part even when that part is empty, which
					// is how a leading or doubled dot yields an empty part.
					parts.add(sb.toString());
					sb.setLength(0);
				}
			} else if (ch == '/') {
				if (escaped || quoted) {
					sb.append(ch);
					escaped = false;
				} else {
					slashed = true;
					parts.add(sb.toString());
					sb.setLength(0);
				}
			} else if (escaped && quoted && Character.digit(ch, 16) >= 0) {
				escaped = false;
				hexValue = Character.digit(ch, 16);
				hexDigits = 3;
			} else {
				escaped = false;
				sb.append(ch);
			}
		}
		// The last part is added only if it has text, which is why a trailing separator adds
		// nothing and "" gives an empty name; an empty quoted last part is dropped the same way.
		if (!sb.isEmpty())
			parts.add(sb.toString());
		return new MultiPartName(parts.toArray(new String[parts.size()]));
	}

	@SuppressWarnings("null")
	private @NonNull String buildFullName(@NonNull String separator) {
		@NonNull StringBuilder sb = new StringBuilder();
		for (int idx = 0; idx < size; idx++) {
			if (idx != 0)
				sb.append(separator);
			sb.append(parts[idx + offset]);
		}
		return sb.toString();
	}

	@SuppressWarnings("null")
	public @NonNull String rootName() {
		return part(0);
	}

	/**
	 * Only the dot separator gets the quoted, cached form; any other separator joins the raw
	 * parts, so ["a.b"] with "/" gives a.b, not "a.b".
	 */
	public @NonNull String toString(@NonNull String separator) {
		if (".".equals(separator))
			return toString();
		return buildFullName(separator);
	}

	/**
	 * The older forms of fromFullyQualifiedString, combine, fromClass, toString() and toString(separator).
	 */
	public static @NonNull MultiPartName valueOf(@NonNull String value) {
		return fromFullyQualifiedString(value);
	}

	public static @NonNull MultiPartName valueOf(@Nullable MultiPartName parent, @NonNull String @NonNull ... parts) {
		return combine(parent, parts);
	}

	public static @NonNull MultiPartName valueOf(@NonNull Class<?> clazz) {
		return fromClass(clazz);
	}

	public @NonNull String fullName() {
		return toString();
	}

	public @NonNull String fullName(@NonNull String separator) {
		return toString(separator);
	}

	@SuppressWarnings("null")
	public static @NonNull MultiPartName valueOf(@NonNull char separator, @NonNull String value) {
		return new MultiPartName(value.split(Pattern.quote(Character.toString(separator))));
	}
}
