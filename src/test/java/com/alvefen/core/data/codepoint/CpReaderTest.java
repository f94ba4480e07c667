/*
 * Reads code points from UTF-8 bytes through Utf8CpReader, then checks code point counting in
 * CpArray, unescaping in readEscapedString and the lookahead buffer of BufferedCpReader.
 */
package com.alvefen.core.data.codepoint;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.alvefen.core.data.codepoint.array.BufferedCpReader;
import com.alvefen.core.data.codepoint.array.Utf8CpReader;
import com.alvefen.core.data.int8.ByteArray;
import com.alvefen.core.data.int8.codec.TextCodec;

import org.junit.jupiter.api.Test;

class CpReaderTest {

	@Test
	void decodesUtf8AndEscapes() {
		String text = "a\u00e9\r\n\u20ac\uD83D\uDE00";
		try (CpReader reader = new Utf8CpReader(ByteArray.valueOf(TextCodec.utf8, text).openReader())) {
			StringBuilder read = new StringBuilder();
			while (reader.hasMore())
				read.appendCodePoint(reader.read());
			// The expected string lacks the \r, so the reader turns \r\n into a single \n.
			assertEquals("a\u00e9\n\u20ac\uD83D\uDE00", read.toString());
		}
		try (CpReader reader = new Utf8CpReader(ByteArray.valueOf(TextCodec.utf8, "h\u00e9\u00e9").openReader())) {
			assertArrayEquals(new int[] {'h', 0xe9, 0xe9}, reader.readArrayFully().toArray());
		}
		// Six chars but five code points: the surrogate pair counts once.
		assertEquals(5, CpArray.valueOf("ab\uD83D\uDE00cd").size());

		String escaped = "q\\\"\\n\\u00e9\\x";
		// Backslash-quote, backslash-n and backslash-u00e9 are decoded, while backslash-x simply
		// yields x.
		assertEquals("q\"\n\u00e9x", CpReader.valueOf(escaped).readEscapedString(escaped.length()));

		BufferedCpReader buffered = BufferedCpReader.valueOf("line\nnext", 16);
		// Six readMore calls buffer "line\nn" without consuming it.
		for (int idx = 0; idx < 6; idx++)
			buffered.readMore();
		// peekString shows the buffered newline as the two characters backslash and n.
		assertEquals("line\\nn", buffered.peekString());
		// pushBack returns the buffer to the stream, so reading restarts at the first 'l'.
		buffered.pushBack();
		assertEquals('l', buffered.read());
		assertEquals('i', buffered.peek());
	}
}
