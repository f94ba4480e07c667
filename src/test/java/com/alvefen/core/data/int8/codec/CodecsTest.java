/*
 * Checks the text codecs for base64, base64url, hex and UTF-8 against fixed vectors, then writes a
 * run of variable- and fixed-length integers and a varLenUtf8 string into one builder and reads
 * them back in the same order.
 */
package com.alvefen.core.data.int8.codec;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.alvefen.core.data.InsufficientDataRemaining;
import com.alvefen.core.data.int8.ByteArray;
import com.alvefen.core.data.int8.ByteReader;
import com.alvefen.core.data.int8.array.ByteArrayBuilder;

import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class CodecsTest {

	/**
	 * Decodes a hex literal so expected bytes can be written compactly.
	 */
	private static ByteArray bytes(String hex) {
		return TextCodec.hex.toByteArray(hex);
	}

	@Test
	void textCodecsMatchRfc4648() {
		// RFC 4648 section 10 vectors
		assertEquals("Zm9vYmFy", ByteArray.valueOf("foobar".getBytes()).read(TextCodec.base64));
		assertEquals("Zm9vYg==", ByteArray.valueOf("foob".getBytes()).read(TextCodec.base64));
		// Decoding skips the newline inside the base64 text.
		assertEquals("foob", TextCodec.base64.toByteArray("Zm9v\nYg==").read(TextCodec.utf8));
		// The bytes fb ff use the URL alphabet's - and _, and the padding is left off.
		assertEquals("-_8", bytes("fbff").read(TextCodec.base64url));
		assertEquals(bytes("fbff"), TextCodec.base64url.toByteArray("-_8"));
		assertEquals("666f6f", ByteArray.valueOf("foo".getBytes()).read(TextCodec.hex));
		// hexString ignores case, colons and spaces.
		assertEquals(bytes("abcd01"), TextCodec.hexString.toByteArray("AB:cd 01"));
		assertEquals(HexString.valueOf("abcd01"), HexString.valueOf("AB:cd 01"));
		String text = "h\u00e9\uD83D\uDE00";
		assertEquals(ByteArray.valueOf(text.getBytes(StandardCharsets.UTF_8)), ByteArray.valueOf(TextCodec.utf8, text));
		// The four UTF-8 bytes decode to the single code point 0x1F600.
		assertEquals(0x1F600, bytes("f09f9880").read(Utf8CodePoints.codec));
	}

	@Test
	void integersRoundTripInSequence() {
		// 63 and 64 sit on either side of the one-byte limit, as the expected encodings below
		// show; the other pairs and the two extremes probe larger sizes.
		long[] values = {0, 1, -1, 63, -64, 64, 8191, -8192, 8192, 1L << 40, Long.MAX_VALUE, Long.MIN_VALUE};
		try (ByteArrayBuilder out = new ByteArrayBuilder(4, 200)) {
			for (long value : values)
				out.write(NumberCodecs.varLenInt64, value);
			out.write(TextCodec.varLenUtf8, "end");
			out.write(NumberCodecs.fixedLenInt16, (short) -2);
			ByteReader in = out.done().openReader();
			// Values come back in write order, so each codec must read exactly the bytes it wrote.
			for (long value : values)
				assertEquals(value, in.read(NumberCodecs.varLenInt64));
			assertEquals("end", in.read(TextCodec.varLenUtf8));
			assertEquals((short) -2, in.read(NumberCodecs.fixedLenInt16));
			assertEquals(false, in.hasMore());
		}
		// 64 takes two bytes while 63 fits in one.
		assertEquals(bytes("8040"), VariableLengthEncoder.codec.toByteArray(64L));
		assertEquals(bytes("3f"), VariableLengthEncoder.codec.toByteArray(63L));
		// Long.MIN_VALUE needs nine bytes, one more than the fixed 64-bit form.
		assertEquals(bytes("ff8000000000000000"), VariableLengthEncoder.codec.toByteArray(Long.MIN_VALUE));
		assertEquals(bytes("01020304"), NumberCodecs.fixedLenInt32.toByteArray(0x01020304));
		assertEquals(bytes("fffffffffffffffe"), NumberCodecs.fixedLenInt64.toByteArray(-2L));
		// The four ff bytes are read as a signed int, giving -1.
		assertEquals(Integer.valueOf(-1), bytes("ffffffff").read(NumberCodecs.fixedLenInt32));
		// A lone c0 byte is not a complete value, so reading fails with InsufficientDataRemaining.
		assertThrows(InsufficientDataRemaining.class, () -> bytes("c0").read(NumberCodecs.varLenInt32));
	}
}
