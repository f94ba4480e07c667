/*
 * Declares a byte sink with two primitive writes and derives typed writes from them. Fixed-size
 * numbers are turned into bytes by ByteArray's factory methods, and floating-point values are
 * first reduced to their raw bit patterns. writeVarSizeLong does its own variable-length encoding,
 * and writeVarSizeByteArray uses it as the length prefix.
 */
package com.alvefen.core.data;

import com.alvefen.core.util.MathUtil;

import java.io.IOException;

import org.checkerframework.checker.nullness.qual.NonNull;

public interface ByteWriter {
	public void write(int value) throws IOException;

	public void write(byte[] b, int off, int len) throws IOException;

	default void writeFixedSizeByte(int value) throws IOException {
		write(value);
	}

	default void writeFixedSizeShort(short value) throws IOException {
		write(ByteArray.fixedSizeShort(value));
	}

	default void writeFixedSizeInt(int value) throws IOException {
		write(ByteArray.fixedSizeInt(value));
	}

	default void writeFixedSizeLong(long value) throws IOException {
		write(ByteArray.fixedSizeLong(value));
	}

	default void writeFixedSizeFloat(float value) throws IOException {
		write(ByteArray.fixedSizeInt(Float.floatToRawIntBits(value)));
	}

	default void writeFixedSizeDouble(double value) throws IOException {
		write(ByteArray.fixedSizeLong(Double.doubleToRawLongBits(value)));
	}
	
	/**
	 * Produces n bytes, big-endian and sign-extended, whose first byte starts with n-1 one-bits
	 * and then a zero bit, so the first byte tells a reader the total length. totalBits counts
	 * magnitude bits plus a sign bit. Past 7 bits, room for the prefix is added, capped at 72 bits
	 * (nine bytes).
	 */
	default void writeVarSizeLong(long value) throws IOException {
		// Variable length integer encoding

		int totalBits;
		if (value < 0)
			totalBits = 64-Long.numberOfLeadingZeros(-value)+1;
		else
			totalBits = 64-Long.numberOfLeadingZeros(value)+1;
		if (totalBits > 7) {
			totalBits = Math.min(72, totalBits + MathUtil.divideAndRound(totalBits, 8)+1);
		}

		int totalBytes = MathUtil.divideAndRound(totalBits,8);
		
		byte[] data = new byte[totalBytes];
		// Fills from the last byte backwards. The arithmetic shift keeps the sign bits, so leading
		// bytes of a negative value become 0xff.
		for (int idx=1; idx<=totalBytes; idx++) {
			data[totalBytes-idx] = (byte)value;
			value >>= 8;
		}
		// The mask keeps the low 8-n bits of the first byte, and the OR sets its top n-1 bits. For
		// n=2: mask 0x3f, OR 0x80, so the prefix is 10. For n=9: mask 0, OR 0xff, so the whole
		// first byte is prefix.
		data[0] &= 0xff>>>totalBytes;
		data[0] |= 0xff<<(1+(8-totalBytes));
		
		write(data,0,data.length);
	}
	
	/**
	 * Writes the length with writeVarSizeLong, then the raw bytes.
	 */
	default void writeVarSizeByteArray(@NonNull ByteArray byteArray) throws IOException {
		writeVarSizeLong(byteArray.length());
		write(byteArray);
	}

	default void write(@NonNull ByteArray byteArray) throws IOException {
		byte[] data = byteArray.getBytes();
		write(data,0,data.length);
	}
}
