/*
 * Holds a byte sequence whose text form is lowercase hexadecimal, two digits per byte. The
 * JavaType registration lets conversions run between HexString, ByteArray and String through
 * toByteArray, toString and the two valueOf factories. Equality and hashCode follow the byte
 * content, and toString caches its result. Parsing accepts either letter case and skips common
 * separators and whitespace.
 */
package com.alvefen.core.data.int8.codec;

import com.alvefen.core.data.int8.ByteArray;
import com.alvefen.core.data.int8.array.ByteArrayBuilder;
import com.alvefen.core.io.SaIoRuntimeException;
import com.alvefen.core.lang.MultiPartName;
import com.alvefen.core.type.JavaType;
import com.alvefen.core.type.JavaTypes;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.checkerframework.dataflow.qual.Pure;
import org.checkerframework.dataflow.qual.SideEffectFree;

public class HexString {

	public static final @NonNull JavaType<HexString> type = 
			JavaType.forClass(HexString.class)
				.convertsTo(ByteArray.rawType, (c,v)->v.toByteArray())
				.convertsFrom(ByteArray.rawType, (c,v)->valueOf(v))
				.convertsTo(JavaTypes.string, (c,v)->v.toString())
				.convertsFrom(JavaTypes.string, (c,v)->valueOf(v));
	
	private final @NonNull ByteArray data;
	
	public HexString(@NonNull ByteArray data) {
		this.data = data;
	}
	
	public @NonNull ByteArray toByteArray() {
		return data;
	}
	
	@Override
	@Pure
	public int hashCode() {
		int len = data.size();
		int hashCode = 0;
		for (int idx = 0; idx < len; idx++)
			hashCode = (31 * hashCode) + data.get(idx);
		return hashCode;
	}

	@Override
	@Pure
	public boolean equals(@Nullable Object obj) {
		if (this == obj)
			return true;
		return obj instanceof HexString other && ByteArray.equals(data, other.data);
	}

	/**
	 * Filled lazily by toString(); transient, so it is not serialized.
	 */
	private transient @Nullable String cachedValue = null;

	@Override
	@SideEffectFree
	public @NonNull String toString() {
		// The field is read once into a local, so the null check and the return see the same
		// value.
		@Nullable String cachedValue = this.cachedValue;
		if (cachedValue != null)
			return cachedValue;
		int len = data.size();
		StringBuilder sb = new StringBuilder(data.size()*2);
		for (int idx = 0; idx < len; idx++) {
			// The mask stops sign extension: byte -1 becomes 255 and prints as "ff".
			int digit = data.get(idx) & 0xff;
			// High nibble first; forDigit gives lowercase, so 0xAB becomes "ab".
			sb.append(Character.forDigit((digit>>>4)&0xf, 16));
			sb.append(Character.forDigit(digit&0xf, 16));
		}
		@NonNull String result = sb.toString();
		this.cachedValue = result;
		return result;
	}

	public @NonNull String toString(@NonNull String sep, int maxLineLen) {
		int calcLen = data.size()*2;

		if (data.size() > 1) {
			calcLen+=(data.size()-1)*sep.length();
		}

		// This is only a capacity estimate for the builder. maxLineLen must not be zero, or this
		// division throws ArithmeticException.
		calcLen += calcLen / maxLineLen;

		int len = data.size();
		@NonNull StringBuilder sb = new StringBuilder(calcLen);
		int lineLen = 0;
		for (int idx = 0; idx < len; idx++) {
			int digit = data.get(idx) & 0xff;
			// A line break replaces the separator, and the check comes before the digits are
			// added, so a line can run past maxLineLen. Example: bytes 01 02 03 with sep ":" and
			// maxLineLen 5 give "01:02\n03".
			if (lineLen >= maxLineLen) {
				sb.append("\n");
				lineLen = 0;
			} else {
				if (idx != 0) {
					sb.append(sep);
					lineLen += sep.length();
				}
			}
			sb.append(Character.forDigit((digit>>>4)&0xf, 16));
			sb.append(Character.forDigit(digit&0xf, 16));
			lineLen += 2;
		}
		return sb.toString();
	}

	
	
	public static @NonNull HexString valueOf(@NonNull String str) {
		try (@NonNull ByteArrayBuilder data = new ByteArrayBuilder(str.length()/2)) {
			int value = 0;
			boolean first = true;
			// Example: "0A:ff" gives {0x0a, 0xff}. A separator may also sit between the two digits
			// of one byte, and a trailing unpaired digit is never written.
			for (char ch : str.toCharArray()) {
				int n;
				if (Character.isDigit(ch)) {
					n = ch - '0';
				} else if (ch >= 'a' && ch <= 'f') {
					n = ch - 'a' + 10;
				} else if (ch >= 'A' && ch <= 'F') {
					n = ch - 'A' + 10;
				} else if (ch == ':' || ch == '/' || ch == ';' || ch == '.' || ch == ',' || Character.isWhitespace(ch) ) {
					continue;
				} else {
					throw new SaIoRuntimeException(new MultiPartName("sacore", "hexstring", "invalid"),
							"The character $[char] is not a hex digit",null).add("char", Character.valueOf(ch));
				}

				if (first) {
					// The first digit of a pair becomes the high nibble.
					value = n << 4;
					first = false;
				} else {
					// The low nibble is ORed in, then the state resets for the next pair.
					data.write((byte)value | n);
					value = 0;
					first = true;
				}
			}
			return new HexString(data.done());
		}
	}

	/**
	 * Wraps the given array without copying it.
	 */
	public static @NonNull HexString valueOf(@NonNull ByteArray byteArray) {
		return new HexString(byteArray);
	}
	
}
