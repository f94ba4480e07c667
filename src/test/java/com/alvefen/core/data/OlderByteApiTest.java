/*
 * Tests the com.alvefen.core.data byte API. It covers arrays with hex, Base64 and BigDecimal
 * conversions, and fixed- and variable-size numbers read back through several readers. It also
 * covers end-of-data results, the circular byte buffer in bounded and growing forms, and the
 * annotated hex dump of DebugByteArray. Each test builds its own data, so the tests share no
 * state.
 */
package com.alvefen.core.data;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alvefen.core.data.bytereader.ByteArrayReader;
import com.alvefen.core.data.bytereader.CircularBufferByteReader;
import com.alvefen.core.data.bytereader.InputStreamByteReader;
import com.alvefen.core.print.text.BufferWriter;
import com.alvefen.core.print.text.FormattedText;
import com.alvefen.core.system.ActorContext;
import com.alvefen.core.util.Level;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.math.BigDecimal;
import java.time.Duration;
import java.util.Base64;

import org.junit.jupiter.api.Test;

class OlderByteApiTest {

	@Test
	void arraysSlicesAndStrings() {
		ImmutableByteArray hello = ByteArray.valueOf("Hello");
		// getByteArray takes an offset and a length: (1, 3) gives bytes 1, 2 and 3 of Hello, which
		// is "ell".
		assertEquals("ell", hello.getByteArray(1, 3).asString());
		assertEquals("48656c6c6f", hello.toHexString());
		// Parsing accepts spaces between bytes and either letter case.
		assertEquals(hello, ByteArray.parseHexString("48 65 6C 6c 6f"));

		byte[] raw = { (byte) 0xfb, (byte) 0xff, 0x10, 0x7e };
		// The JDK's URL-safe encoder without padding is the reference. 0xfb 0xff starts with the
		// 6-bit values 62 and 63, exactly where URL-safe and standard Base64 use different
		// characters.
		String base64 = Base64.getUrlEncoder().withoutPadding().encodeToString(raw);
		assertEquals(base64, ByteArray.valueOf(raw).base64UrlEncode());
		assertArrayEquals(raw, ByteArray.parseBase64UrlEncoded(base64).getBytes());

		// A long array is shortened to at most maxLen characters, each byte printed once.
		MutableByteArray sixteen = new MutableByteArray();
		for (int idx = 0; idx < 16; idx++)
			sixteen.write(idx);
		String shortened = sixteen.toHexString(32);
		assertTrue(shortened.length() <= 32, shortened);
		// Six bytes from each end plus 0x and ... make 2 + 12 + 3 + 12 = 29 characters, within the
		// limit of 32.
		assertEquals("0x000102030405...090a0b0c0d0e0f", shortened);
	}

	@Test
	void numbersThroughWritersAndReadersWithIOException() throws IOException {
		// The list includes 63 and 64, which the assertions below show take one and two bytes, and
		// the extremes of long, which take the widest form.
		long[] longs = { 0, 1, -1, 63, -64, 64, 8191, -8192, 1L << 40, Long.MAX_VALUE, Long.MIN_VALUE };
		MutableByteArray data = new MutableByteArray();
		ByteWriter w = data.openWriter();
		w.writeFixedSizeInt(0xdeadbeef);
		w.writeFixedSizeLong(-2L);
		w.writeFixedSizeDouble(Math.PI);
		w.writeFixedSizeShort((short) -3);
		for (long value : longs)
			w.writeVarSizeLong(value);
		w.writeVarSizeByteArray(ByteArray.valueOf("abc"));

		// Fixed-size numbers are big-endian, as the JDK's ByteBuffer writes them.
		byte[] expected = java.nio.ByteBuffer.allocate(22).putInt(0xdeadbeef).putLong(-2L).putDouble(Math.PI)
				.putShort((short) -3).array();
		// The fixed-size values come first and take 4 + 8 + 8 + 2 = 22 bytes.
		assertArrayEquals(expected, data.getByteArray(0, 22).getBytes());
		// Var-size longs: a unary length prefix, then the value bits; 0xff and 8 bytes for the widest.
		assertEquals("3f", VariableLengthEncoder.encodeVarSizeLong(63).toHexString());
		// 0x8040 is 1000 0000 0100 0000: the leading bits 10 mark two bytes, and the remaining 14
		// bits hold 64.
		assertEquals("8040", VariableLengthEncoder.encodeVarSizeLong(64).toHexString());
		// 0x7f has a top bit of 0 for the one-byte form, and its other seven bits are all ones,
		// which is -1 in seven-bit two's complement.
		assertEquals("7f", VariableLengthEncoder.encodeVarSizeLong(-1).toHexString());
		// With argument 0, all nine bytes are printed in full.
		assertEquals("ff7fffffffffffffff", VariableLengthEncoder.encodeVarSizeLong(Long.MAX_VALUE).toHexString(0));

		// The bytes are read back through an InputStream-backed reader, so decoding is checked
		// apart from the array the writer filled.
		ByteReader r = new InputStreamByteReader(new ByteArrayInputStream(data.getBytes()));
		assertEquals(0xdeadbeef, r.readFixedSizeInt());
		assertEquals(-2L, r.readFixedSizeLong());
		assertEquals(Math.PI, r.readFixedSizeDouble());
		assertEquals(-3, r.readFixedSizeShort());
		for (long value : longs)
			assertEquals(value, r.readVarSizeLongFully());
		assertEquals("abc", r.readVarSizeByteArrayFully().asString());
		// At the end, read returns -1, readVarSizeLong returns null and a fixed-size read throws
		// EOFException.
		assertEquals(-1, r.read());
		assertNull(r.readVarSizeLong());
		assertThrows(EOFException.class, r::readFixedSizeInt);
	}

	@Test
	void arrayReaderEndsWithMinusOneAndNeverLoops() throws IOException {
		BigDecimal value = new BigDecimal("-1234.5678");
		assertEquals(value, ByteArray.valueOf(value).asBigDecimal());

		ByteArrayReader r = ByteArray.valueOf(new byte[] { 1, 2, 3 }).openReader();
		assertEquals(1, r.read());
		// Only two bytes remain, so skip returns 2 rather than 100.
		assertEquals(2, r.skip(100));
		assertEquals(-1, r.read());
		assertEquals(-1, r.read(new byte[4], 0, 4));
		assertNull(r.readRawByteArray());
		// skipFully must throw at the end instead of looping; the timeout catches a loop.
		assertTimeoutPreemptively(Duration.ofSeconds(5), () -> assertThrows(EOFException.class, () -> r.skipFully(1)));
		// A var-size long cut short after its prefix byte is an error, not a made-up value.
		ByteArray truncated = ByteArray.valueOf(new byte[] { (byte) 0x80 });
		// 0x80 starts a two-byte value but nothing follows. The encoder throws
		// InsufficientDataRemaining, while the reader's own method throws EOFException.
		assertThrows(InsufficientDataRemaining.class, () -> VariableLengthEncoder.readVarSizeLong(truncated.openReader()));
		assertThrows(EOFException.class, () -> truncated.openReader().readVarSizeLong());
	}

	@Test
	void circularBufferReaderEndsWithMinusOne() throws IOException {
		try (CircularBufferByteReader r = new CircularBufferByteReader(new ByteArrayReader(new byte[] { 1, 2, 3 }), 16)) {
			// A 16-byte buffer over a 3-byte source returns all three bytes, then -1.
			assertEquals(3, r.read(new byte[8], 0, 8));
			assertEquals(-1, r.read(new byte[8], 0, 8));
			// Setting a mark at the end does not make more data appear.
			r.mark();
			assertEquals(-1, r.read(new byte[8], 0, 8));
		}
	}

	@Test
	void ringBufferWrapsAroundAtItsMaximum() throws IOException {
		CircularByteBuffer b = new CircularByteBuffer(16, 16);
		// The buffer holds at most 16 bytes, so only A to P are taken from the 18 offered.
		assertEquals(16, b.tryWrite("ABCDEFGHIJKLMNOPQR".getBytes()));
		assertEquals("ABC", b.read(3).asString());
		// After ABC is read, 13 bytes remain, so only three of the seven offered bytes fit.
		assertEquals(3, b.tryWrite("0123456".getBytes()));
		// In DEFGHIJKLMNOP012, the P sits at index 12, counting from D.
		assertEquals(12, b.indexOf("P0".getBytes()));
		assertEquals("DEFGHIJKLMNOP012", b.peek(0, 100).asString());
		// peek leaves the contents in place, so read returns the same 16 bytes and empties the
		// buffer.
		assertEquals("DEFGHIJKLMNOP012", b.read(100).asString());
		assertEquals(0, b.size());
		// readFully on an empty buffer throws EOFException.
		assertThrows(EOFException.class, b::readFully);
	}

	@Test
	void unboundedRingBufferGrowsWhenFull() throws IOException {
		// With only an initial size of 4, writing a fifth and sixth byte enlarges the buffer
		// instead of dropping bytes.
		CircularByteBuffer b = new CircularByteBuffer(4);
		b.write("ABCD".getBytes());
		b.write("EF".getBytes());
		assertEquals("ABCDEF", b.read(100).asString());
	}

	@Test
	void debugByteArrayPrintsAnAnnotatedHexDump() throws IOException {
		BufferWriter.StringBufferWriter out = new BufferWriter.StringBufferWriter();
		try (ActorContext ctx = ActorContext.toCommandLineContext();
				DebugByteArray.DebugByteWriterStream w = new DebugByteArray().openWriter();
				FormattedText.FormattedTextWriter text = FormattedText.format.newTextWriter(ctx, out)) {
			// Each annotation labels the bytes written after it and starts its own line in the
			// dump.
			w.annotate("Start");
			w.writeFixedSizeInt(0xdeadbeef);
			w.annotate("Text");
			w.write(ByteArray.valueOf("Hi!"));
			w.debug(ctx, text, Level.INFO);
		}
		// Each line shows the offset in hex, the bytes, their printable characters with dots for
		// the others, and the annotation in brackets.
		assertEquals("""
				00000000: de ad be ef                                     : ....                    [Start]
				00000004: 48 69 21                                        : Hi!                     [Text]
				""", out.toString());
	}
}
