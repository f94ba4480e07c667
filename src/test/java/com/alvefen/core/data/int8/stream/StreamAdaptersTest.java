/*
 * Adapts between java.io streams and ByteWriter or ByteReader in both directions, and checks that
 * wrapping an adapter again hands back the object it wraps instead of adding another layer.
 */
package com.alvefen.core.data.int8.stream;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.alvefen.core.data.int8.ByteArray;
import com.alvefen.core.data.int8.ByteReader;
import com.alvefen.core.data.int8.ByteWriter;
import com.alvefen.core.data.int8.codec.NumberCodecs;
import com.alvefen.core.data.int8.codec.TextCodec;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import org.junit.jupiter.api.Test;

class StreamAdaptersTest {

	@Test
	void bytesPassThroughStreamsBothWays() throws Exception {
		ByteArrayOutputStream sink = new ByteArrayOutputStream();
		try (ByteWriter writer = OutputStreamByteWriter.valueOf(sink);
				OutputStream out = ByteWriterOutputStream.valueOf(writer)) {
			// Wrapping the stream-backed writer as an OutputStream gives the original sink back.
			assertSame(sink, out);
			writer.write(NumberCodecs.varLenInt32, 300);
			writer.write(TextCodec.utf8, "\u00e9t\u00e9");
		}
		byte[] written = sink.toByteArray();
		// 300 takes two bytes as varLenInt32, and the text five in UTF-8, as each é takes two.
		assertEquals(2 + 5, written.length);

		try (ByteReader reader = InputStreamByteReader.valueOf(new ByteArrayInputStream(written))) {
			assertEquals(300, reader.read(NumberCodecs.varLenInt32));
			// Position counts the two bytes consumed by the integer.
			assertEquals(2, reader.position());
			assertEquals("\u00e9t\u00e9", reader.read(TextCodec.utf8));
			assertEquals(false, reader.hasMore());
		}
		ByteReader preRead = InputStreamByteReader.valueOf(new ByteArrayInputStream(written));
		// hasMore is called before wrapping; any byte it looked at must still come through the
		// InputStream.
		assertEquals(true, preRead.hasMore());
		try (InputStream in = ByteReaderInputStream.valueOf(preRead)) {
			assertArrayEquals(written, in.readAllBytes());
		}

		ByteReader arrayReader = ByteArray.valueOf(written).openReader();
		try (InputStream in = ByteReaderInputStream.valueOf(arrayReader)) {
			assertArrayEquals(written, in.readAllBytes());
			// At the end read returns -1 as java.io requires.
			assertEquals(-1, in.read());
			// Turning the adapter back into a ByteReader yields the array reader it wraps.
			assertSame(arrayReader, InputStreamByteReader.valueOf(in));
		}
		ByteArrayOutputStream copy = new ByteArrayOutputStream();
		try (ByteWriterOutputStream out = new ByteWriterOutputStream(new OutputStreamByteWriter(copy), false)) {
			out.write(written, 1, 3);
			// Only the low 8 bits of the int are written, so 0x1ff becomes 0xff.
			out.write(0x1ff);
		}
		assertArrayEquals(new byte[] {written[1], written[2], written[3], (byte) 0xff}, copy.toByteArray());
	}
}
