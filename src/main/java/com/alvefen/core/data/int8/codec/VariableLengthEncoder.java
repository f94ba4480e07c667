/*
 * Encodes signed longs as one to nine bytes whose first byte starts with a length header: the
 * count of leading one bits equals the number of extra bytes, a zero bit ends the header, and 0xff
 * means eight extra bytes. writeValue sizes its output with calcEncodedByteCount, valueSize and
 * canReadValue look only at the header, and readValue rebuilds the value big-endian and
 * sign-extends it.
 */
package com.alvefen.core.data.int8.codec;

import com.alvefen.core.data.int8.ByteArray;
import com.alvefen.core.data.int8.ByteReader;
import com.alvefen.core.data.int8.ByteWriter;
import com.alvefen.core.data.int8.PeekableByteReader;
import com.alvefen.core.data.int8.array.ByteArrayBuilder;
import com.alvefen.core.util.MathUtil;

import org.checkerframework.checker.nullness.qual.NonNull;

public final class VariableLengthEncoder implements BytesCodec<@NonNull Long> {
	
	public static final @NonNull VariableLengthEncoder codec = new VariableLengthEncoder();
	
	private VariableLengthEncoder() {
		
	}
	
	@Override
	public @NonNull ByteArray toByteArray(@NonNull Long value) {
		try (ByteArrayBuilder out = new ByteArrayBuilder(9,9)) {
			out.write(this,value);
			return out.done();
		}
	}
	
	@Override
	public void writeValue(@NonNull ByteWriter writer, @NonNull Long valueObject) {
		long value = valueObject;
		int totalBytes = calcEncodedByteCount(value);
		byte[] data = new byte[totalBytes];
		// Stores the low totalBytes bytes of the value big-endian; the header then overwrites the
		// top bits of data[0].
		for (int i = 1;i <= totalBytes;i++) {
			data[totalBytes - i] = (byte)value;
			value = value >> 8;
		}
		// For 2 bytes the mask keeps the low 6 bits and the header casts to 0x80, giving 10xxxxxx;
		// for 1 byte the header casts to 0, leaving 0xxxxxxx; for 9 bytes the mask is 0 and the
		// header is 0xff.
		data[0] = (byte)(data[0] & (0xff >>> totalBytes));
		data[0] |= (0xff << (1 + (8 - totalBytes)));
		writer.write(data);
	}

	public static final boolean canReadValue(@NonNull PeekableByteReader in) {
		if (!in.hasMore())
			return false;
		int valueSize = valueSize(in.peek());
		// Checks that the whole encoded value is already buffered, so a following readValue does
		// not run short.
		if (in.available() < valueSize)
			return false;
		return true;
	}

	public static int valueSize(int firstByte) {
		int byteCount = 0;
		
		if (firstByte == 0xff)
			byteCount = 8;
		else
			for (int size = firstByte;(size & 0x80) == 0x80;size = size<<1)
				byteCount++;
		return 1 + byteCount;
	}

	@Override
	public @NonNull Long readValue(@NonNull ByteReader in) {
		int firstByte = 0;
		int currentByte = 0;
		int headerOneBits = 0;
		int bitsLeft = 7;
		//Covers the header bits of the first byte, including the terminating zero bit
		int highMask = 0x80;
		
		in.assertHasMore();
		firstByte = in.readAsInt();
		if (firstByte == 0xff) {
			highMask = 0;
			bitsLeft = 64;
			headerOneBits = 8;
		} else {
			for (int size = firstByte;(size & 0x80) == 0x80;size = size<<1) {
				headerOneBits++;
				bitsLeft--;
				highMask = (highMask >>> 1) | 0x80;
			}
		}
		long value = firstByte & ~highMask;
		for (int i = 1;i <= headerOneBits;i++) {
			in.assertHasMore();
			value = value << 8;
			currentByte = in.read() & 0xff;
			value |= currentByte;
			bitsLeft += 8;
		}
		// Sign-extends from the payload width; after one extra byte bitsLeft is 14, so bit 13 is
		// copied into the upper 50 bits.
		value = value << (64 - bitsLeft);
		value = value >> (64 - bitsLeft);
		return value;
	}
	
	public static int calcEncodedByteCount(long value) {
		int valueBits;
		if (value < 0)
			valueBits = 64 - Long.numberOfLeadingZeros(-value) + 1;
		else
			valueBits = 64 - Long.numberOfLeadingZeros(value) + 1;
		
		// Payloads wider than 7 bits also need room for the header bits; the cap of 72 bits equals
		// the nine-byte 0xff form.
		if (valueBits > 7) {
			valueBits = Math.min(72,valueBits + MathUtil.divideAndRound(valueBits,8) + 1);
		}
		return MathUtil.divideAndRound(valueBits,8);
	}
}
