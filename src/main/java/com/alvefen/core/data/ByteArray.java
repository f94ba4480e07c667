/*
 * Defines read access to a sequence of byte values compared as 0 to 255. Implementations supply
 * length, getByte, getBytes and getByteArray, and the default helpers build on those. Static
 * valueOf factories encode numbers, strings and BigDecimal into ImmutableByteArray, and the as*
 * methods decode them back, mostly through BigInteger's big-endian two's-complement form.
 */
package com.alvefen.core.data;

import com.alvefen.core.data.bytereader.ByteArrayReader;
import com.alvefen.core.util.CommonUtil;

import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Random;

import org.checkerframework.checker.index.qual.NonNegative;
import org.checkerframework.checker.index.qual.Positive;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

public interface ByteArray {
	public static final @NonNull ImmutableByteArray emptyByteArray = new ImmutableByteArray();

	public int length();

	public default boolean isEmpty() {
		return length() == 0;
	}

	/**
	 * Compares only over the shorter length, so it is true when either side is a prefix of the
	 * other and always true when either is empty. For this = 01 02 and data = 01 it returns true.
	 */
	public default boolean matchesStartOf(byte @NonNull [] data) {
		int len = Math.min(data.length, length());
		for (int idx = 0; idx < len; idx++) {
			if (getByte(idx) != (data[idx] & 0xff)) {
				return false;
			}
		}
		return true;
	}

	public int getByte(@NonNegative int dataOffset);

	public int getBytes(int dataOffset, byte @NonNull [] buffer, int bufferOffset, int len);

	public @NonNull ByteArray getByteArray(int offset, int len);

	public default byte @NonNull [] getBytes() {
		int len = length();
		byte[] array = new byte[len];
		int read = getBytes(0, array, 0, len);
		// An empty array reads -1: nothing at offset 0.
		assert read == len || len == 0;
		return array;
	}

	public default byte @NonNull [] getBytes(int dataOffset, int len) {
		byte[] data = new byte[len];
		getBytes(dataOffset, data, 0, data.length);
		return data;
	}

	public default @NonNull ByteArrayReader openReader() {
		return new ByteArrayReader(this);
	}

	/**
	 * Folds getByte values into a 31-based polynomial. Because equals compares the same values,
	 * equal contents hash alike whatever the class. For 01 02: 1*31+1 = 32, then 32*31+2 = 994.
	 */
	public static int hashCode(@NonNull ByteArray byteArray) {
		int result = 1;
		int len = byteArray.length();

		for (int i = 0; i < len; i++) {
			result = 31 * result + byteArray.getByte(i);
		}

		return result;
	}

	public static boolean equals(@NonNull ByteArray v1, @NonNull ByteArray v2) {
		int len = v1.length();
		if (len != v2.length()) {
			return false;
		}

		for (int i = 0; i < len; i++) {
			if (v1.getByte(i) != v2.getByte(i)) {
				return false;
			}
		}

		return true;
	}

	/**
	 * The URL decoder accepts input with or without '=' padding, so it reads the unpadded output
	 * of base64UrlEncode.
	 */
	public static @NonNull ImmutableByteArray parseBase64UrlEncoded(@NonNull String str) {
		return new ImmutableByteArray(Base64.getUrlDecoder().decode(str));
	}

	public static @NonNull ImmutableByteArray parseHexString(@NonNull String str) {

		// Whitespace is stripped, then an odd trailing digit is dropped by rounding len down to
		// even. "0a 1" becomes "0a1", len 2, giving the single byte 0x0a.
		char[] strArray = str.replaceAll("\\s+", "").toCharArray();
		int len = strArray.length - strArray.length % 2;
		if (len == 0) {
			return emptyByteArray;
		}
		var byteArray = new MutableByteArray(len / 2);
		int cursor = 0;
		while (cursor < len) {
			int value = Character.digit(strArray[cursor], 16) << 4
					| Character.digit(strArray[cursor + 1], 16);
			byteArray.write(value);
			cursor += 2;
		}
		return byteArray.toImmutableByteArray();
	}

	/**
	 * A maxLen of 0 means no limit. The full form has no "0x" prefix and fits up to 15 bytes when
	 * maxLen is 32. When shortened, maxLen 32 keeps the first 6 and the last 7 bytes around
	 * "...".
	 */
	public default String toHexString(@Positive int maxLen) {
		int len = length();
		// The +2 counts two characters as if for a prefix. For maxLen 32, 16 bytes need 34
		// characters and take the shortened form.
		if (maxLen == 0 || len * 2 + 2 <= maxLen) {
			StringBuilder sb = new StringBuilder(len * 2);
			for (int idx = 0; idx < len; idx++) {
				sb.append(String.format("%02x", getByte(idx)));
			}
			return sb.toString();
		}
		// Five characters are reserved for "0x" and "...", so maxLen 32 yields 2 + 26 + 3 = 31
		// characters.
		int byteCount = (maxLen - 5) / 2;
		int before = byteCount / 2;
		int after = byteCount - before;
		StringBuilder sb = new StringBuilder(maxLen);
		sb.append("0x");
		for (int idx = 0; idx < before; idx++) {
			sb.append(String.format("%02x", getByte(idx)));
		}
		sb.append("...");
		for (int idx = len - after; idx < len; idx++) {
			sb.append(String.format("%02x", getByte(idx)));
		}
		return sb.toString();
	}

	public default @NonNull String toHexString(boolean shorten) {
		if (shorten)
			return toHexString(32);
		return toHexString(0);
	}

	public default @NonNull String base64UrlEncode() {
		return Base64.getUrlEncoder().encodeToString(getBytes()).replaceAll("=", "");
	}

	public default @NonNull ImmutableByteArray toImmutableByteArray() {
		return new ImmutableByteArray(getBytes());
	}

	public default @NonNull String toHexString() {
		return toHexString(32);
	}

	public static @NonNull ImmutableByteArray valueOf(@NonNull ByteArray buffer) {
		if (buffer instanceof ImmutableByteArray immutable) {
			return immutable;
		}
		return new ImmutableByteArray(buffer.getBytes());
	}

	public static @NonNull ImmutableByteArray valueOf(byte @NonNull [] buffer) {
		return new ImmutableByteArray(buffer);
	}

	public static @NonNull ImmutableByteArray valueOf(byte @NonNull [] buffer, int offset, int len) {
		return new ImmutableByteArray(buffer, offset, len);
	}

	public static @NonNull ImmutableByteArray valueOf(@NonNull String value) {
		return new ImmutableByteArray(value.getBytes(CommonUtil.utf8));
	}

	/**
	 * Stores the raw IEEE bits as a minimal big-endian int, so NaN payloads are kept. 1.0f has
	 * bits 0x3f800000 and encodes to 3f 80 00 00, which asFloat reverses.
	 */
	public static @NonNull ImmutableByteArray valueOf(float value) {
		return valueOf(Float.floatToRawIntBits(value));
	}

	public static @NonNull ImmutableByteArray valueOf(double value) {
		return valueOf(Double.doubleToRawLongBits(value));
	}

	public default @NonNull String asString() {
		return asString(StandardCharsets.UTF_8);
	}

	public default @NonNull String asString(@NonNull Charset charSet) {
		return new String(getBytes(), charSet);
	}

	public static @NonNull ImmutableByteArray randomBytes(@NonNull Random r, int minSize,
			int maxSize) {
		// The size falls from minSize inclusive to maxSize exclusive. Random.nextInt throws
		// IllegalArgumentException unless maxSize is greater than minSize.
		return randomBytes(r, r.nextInt(maxSize - minSize) + minSize);
	}

	public static @NonNull ImmutableByteArray randomBytes(@NonNull Random r, int len) {
		byte[] data = new byte[len];
		r.nextBytes(data);
		return new ImmutableByteArray(data);
	}

	public static @NonNull ImmutableByteArray valueOf(@NonNull BigInteger value) {
		return new ImmutableByteArray(value.toByteArray());
	}

	/**
	 * BigInteger's byte-array constructor throws NumberFormatException on zero bytes. So this
	 * method, and asLong, asInteger, asFloat and asDouble built on it, fail for an empty array.
	 */
	public default @NonNull BigInteger asBigInteger() {
		return new BigInteger(getBytes());
	}

	public static @NonNull ImmutableByteArray valueOf(Base64.@NonNull Decoder decoder, @NonNull String encoded) {
		return valueOf(decoder.decode(encoded));
	}

	public static @NonNull ImmutableByteArray valueOf(@NonNull BigDecimal value) {
		// The layout is the scale, written with writeVarSizeByteArray, followed by the unscaled
		// value's bytes. asBigDecimal reads them back in that order.
		var data = new MutableByteArray();
		data.writeVarSizeByteArray(ByteArray.valueOf(value.scale()));
		data.write(ByteArray.valueOf(value.unscaledValue()));
		return data.toImmutableByteArray();
	}

	public default @NonNull BigDecimal asBigDecimal() throws IOException {
		@NonNull
		ByteArrayReader r = openReader();

		@Nullable
		ByteArray scale = r.readVarSizeByteArray();
		@Nullable
		ByteArray unscaledValue = r.readRawByteArray();
		if (scale == null || unscaledValue == null)
			throw new EOFException();
		return new BigDecimal(unscaledValue.asBigInteger(), scale.asInteger());
	}

	/**
	 * BigInteger gives the minimal two's-complement form, so lengths vary and a positive value may
	 * gain a leading zero byte: 255 encodes as 00 ff, and -1 as ff.
	 */
	public static @NonNull ImmutableByteArray valueOf(int value) {
		return new ImmutableByteArray(BigInteger.valueOf(value).toByteArray());
	}

	public static @NonNull ImmutableByteArray fixedSizeShort(short value) {
		// BigInteger yields only the bytes needed, just fe for -2. So leftPad gets the fixed width
		// and a fill that matches the sign: 0xff for negative values, 0 otherwise.
		return new ImmutableByteArray(BigInteger.valueOf(value).toByteArray()).leftPad(2,
				value < 0 ? 0xff : 0);
	}

	public static @NonNull ImmutableByteArray fixedSizeInt(int value) {
		return new ImmutableByteArray(BigInteger.valueOf(value).toByteArray()).leftPad(4,
				value < 0 ? 0xff : 0);
	}

	public static @NonNull ImmutableByteArray fixedSizeLong(long value) {
		return new ImmutableByteArray(BigInteger.valueOf(value).toByteArray()).leftPad(8,
				value < 0 ? 0xff : 0);
	}

	public static @NonNull ImmutableByteArray valueOf(long value) {
		return new ImmutableByteArray(BigInteger.valueOf(value).toByteArray());
	}

	public default long asLong() {
		return asBigInteger().longValue();
	}

	public default int asInteger() {
		return asBigInteger().intValue();
	}

	public default float asFloat() {
		return Float.intBitsToFloat(asBigInteger().intValue());
	}

	public default double asDouble() {
		return Double.longBitsToDouble(asBigInteger().longValue());
	}

	/**
	 * Treat this array as a big endian byte array. it will be converted to and
	 * returned as a signed long value.
	 */
	public default long asUnsigned() {
		// Each byte shifts the total left by 8, so past 8 bytes the first ones fall off the top.
		// An empty array gives 0, and 0x80 gives 128.
		int byteCount = length();
		long value = 0;
		for (int i = 0; i < byteCount; i++) {
			value <<= 8;
			value |= (getByte(i) & 0xff);
		}
		return value;
	}

	/**
	 * Treat this array as a big endian byte array. it will be converted to and
	 * returned as a signed long value.
	 */
	public default long asSigned() {
		int byteCount = length();
		long value = 0;
		for (int i = 0; i < byteCount; i++) {
			value <<= 8;
			value |= (getByte(i) & 0xff);
		}
		// Sign-extends from the first byte's top bit: a single 0xff shifts left 56, then
		// arithmetically right 56, giving -1.
		if (byteCount < 8) {
			int shiftAmount = 8 * (8 - byteCount); // largest size is 8
			value <<= shiftAmount; // move the top bit of the value into the sign bit
			value >>= shiftAmount; // this will sign force extend.
		}
		return value;
	}

	/**
	 * Gives the total encoded length of a sized value from its first byte: one plus the count of
	 * leading one bits in its low eight bits. 0xc0 gives 3 and 0xff gives 9, matching what
	 * asSizedValue reads.
	 */
	public static int calcBytes(int read) {
		int byteCount = 1;
		while ((read & 0x80) == 0x80) {
			byteCount++;
			read <<= 1;
		}
		return byteCount;
	}

	/**
	 * Treat this array as a byte array that is encoding a sized value.
	 * The number of leading one bits in the first byte is the count of bytes
	 * that follow it; the remaining bits of the first byte are the top bits of
	 * the value. A first byte of 0xff is followed by 8 bytes holding the whole
	 * value.
	 * 
	 * Negative numbers will be sign extended. Values larger than 64 bits will be
	 * truncated (data is presumed to have lost information)
	 */
	public default long asSizedValue() {
		int size = getByte(0);

		int highMask = 0x80;
		int byteCount = 0;
		int bitCount = 7;
		// With highMask 0, the whole 0xff stays in value. The eight following 8-bit shifts push it
		// out of the long, and bitCount 64 makes the final shifts no-ops.
		if (size == 0xff) {
			highMask = 0;
			bitCount = 64;
			byteCount = 8;
		} else {
			// Each leading one adds a following byte and costs the value one bit, while highMask
			// grows to cover the ones and the zero after them. For 0xc0 this ends with byteCount
			// 2, bitCount 5 and highMask 0xe0.
			while ((size & 0x80) == 0x80) {
				byteCount++;
				size <<= 1;
				bitCount--;
				highMask = (highMask >>> 1) | 0x80;
			}
		}

		long value = getByte(0) & ~highMask;

		for (int offset = 1; offset <= byteCount; offset++) {
			value <<= 8;
			value |= getByte(offset);
			bitCount += 8;
		}

		// Shifting up and arithmetically back sign-extends from the value's top bit. A lone first
		// byte 0x7f has 7 value bits and becomes -1, while 0x05 stays 5.
		value <<= (64 - bitCount);
		value >>= (64 - bitCount);
		return value;
	}

	public default @NonNull String encodeToString(Base64.@NonNull Encoder encoder) {
		return encoder.encodeToString(getBytes());
	}

	public default void write(@NonNull OutputStream out) throws IOException {
		out.write(getBytes());
	}

	public default void write(java.nio.@NonNull ByteBuffer out) {
		byte @NonNull [] data = getBytes();
		out.put(data, 0, data.length);
	}

}
