/*
 * Decodes UTF-8 bytes into code points and compares them with the JDK's own decoding of the same
 * text, tracking line and column on the way. The buffered reader's startsWith and indexOf search
 * ahead, and with false they leave the reader where it was.
 */
package com.alvefen.core.data.charreader;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.alvefen.core.data.ByteArray;
import com.alvefen.core.data.charreader.BufferedCharReader.SearchResult;

import java.io.EOFException;
import java.io.IOException;

import org.junit.jupiter.api.Test;

class Utf8CharReaderTest {
	/**
	 * Mixes characters of one to four UTF-8 bytes, the last written as a surrogate pair, with a
	 * newline so line counting is exercised.
	 */
	private static final String text = "H\u00e9\u2020\ud83c\udc0d\nab";

	@Test
	void codePointsMatchTheJdkDecoder() throws IOException {
		try (Utf8CharReader r = new Utf8CharReader(ByteArray.valueOf(text).openReader())) {
			// Asks for exactly the number of code points, seven, so the surrogate pair must come
			// back as one int.
			assertArrayEquals(text.codePoints().toArray(), r.readFully((int) text.codePoints().count()));
			assertEquals(2, r.lineNo());
			// Columns restart after the newline, so "ab" ends at column 2.
			assertEquals(2, r.colNo());
			assertEquals(-1, r.read());
			// Past the end, read gives -1 but readFully of even one code point throws
			// EOFException.
			assertThrows(EOFException.class, () -> r.readFully(1));
		}
	}

	@Test
	void bufferedReaderLooksAheadAndGivesBack() throws IOException {
		try (BufferedUtf8CharReader r = new BufferedUtf8CharReader(ByteArray.valueOf(text).openReader(), 16)) {
			// A failed match leaves the reader in place, so the next startsWith still sees "H".
			assertEquals(SearchResult.notFound, r.startsWith("Hx", true));
			assertEquals(SearchResult.found, r.startsWith("H\u00e9", false));
			assertEquals('H', r.read());
			// The four-byte character is one code point, three away from here.
			assertEquals(3, r.indexOf("\nab", 10, false));
			// The search with false only looks ahead, so the same search below finds offset 3
			// again.
			assertEquals(2, r.colNo());
			assertEquals(3, r.indexOf("\nab", 10, true));
			assertEquals(2, r.lineNo());
			// After the search with true the reader sits at the end, so startsWith reports
			// endOfStream rather than notFound.
			assertEquals(SearchResult.endOfStream, r.startsWith("x", true));
			assertEquals(-1, r.read());
		}
	}
}
