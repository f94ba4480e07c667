/*
 * Checks the char containers: a builder assembles a CharArray from single chars and ranges, slices
 * are read through a CharReader, and a BufferedCharReader buffers chars ahead that pushBack
 * returns for reading again.
 */
package com.alvefen.core.data.ch;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.alvefen.core.data.ch.impl.BufferedCharReader;
import com.alvefen.core.data.ch.impl.CharArrayBuilder;

import org.junit.jupiter.api.Test;

class CharArrayTest {

	@Test
	void buildReadAndLookAhead() {
		CharArray built;
		try (CharArrayBuilder builder = new CharArrayBuilder(2, 32)) {
			builder.write('h');
			// Offset 1 and length 10 skip the leading x, so 'h' plus "ello world" gives "hello
			// world".
			builder.write("xello world".toCharArray(), 1, 10);
			built = builder.done();
		}
		assertEquals(CharArray.valueOf("hello world"), built);
		// Slice arguments are start and length: 6 and 5 select "world".
		CharReader reader = built.slice(6, 5).openReader();
		assertEquals('w', reader.read());
		assertEquals(CharArray.valueOf("orld"), reader.readArrayFully());
		assertFalse(reader.hasMore());

		try (BufferedCharReader ahead = new BufferedCharReader(built.openReader(), 8)) {
			ahead.readMore();
			ahead.readMore();
			assertEquals('e', ahead.peek(1));
			// pushBack hands the two buffered chars back, so reading starts again at 'h'.
			ahead.pushBack();
			assertEquals('h', ahead.read());
			assertEquals('e', ahead.read());
			assertEquals('l', ahead.read());
		}
	}
}
