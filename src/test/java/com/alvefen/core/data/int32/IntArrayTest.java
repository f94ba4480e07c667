/*
 * Covers IntArray's builder, slicing and sequential reading, and BufferedIntReader's lookahead,
 * where readMore pulls ints into a buffer, peek and equals inspect it, and pushBack gives them
 * back for reading.
 */
package com.alvefen.core.data.int32;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.alvefen.core.data.InsufficientDataRemaining;
import com.alvefen.core.data.int32.array.BufferedIntReader;
import com.alvefen.core.data.int32.array.IntArrayBuilder;

import org.junit.jupiter.api.Test;

class IntArrayTest {

	@Test
	void buildSliceReadAndLookAhead() {
		IntArray built;
		try (IntArrayBuilder builder = new IntArrayBuilder(2, 16)) {
			// Offset 1, length 5 drops the leading 9, so with the 6 written next the array holds 1
			// to 6.
			builder.write(new int[] {9, 1, 2, 3, 4, 5}, 1, 5);
			builder.write(6);
			built = builder.done();
		}
		assertEquals(IntArray.valueOf(new int[] {1, 2, 3, 4, 5, 6}), built);
		// Start 1, length 4 gives {2, 3, 4, 5}; toArray(1, 2) of that is {3, 4}.
		IntArray middle = built.slice(1, 4);
		assertArrayEquals(new int[] {3, 4}, middle.toArray(1, 2));

		IntReader reader = middle.openReader();
		reader.skip(1);
		assertEquals(3, reader.read());
		assertEquals(IntArray.valueOf(new int[] {4, 5}), reader.readArrayFully());
		assertFalse(reader.hasMore());
		// Reading past the end throws InsufficientDataRemaining instead of returning a marker.
		assertThrows(InsufficientDataRemaining.class, reader::read);

		try (BufferedIntReader ahead = new BufferedIntReader(built.openReader(), 4)) {
			ahead.readMore();
			ahead.readMore();
			ahead.readMore();
			// equals compares the buffered ints from index 1, {2, 3}, with two ints of the given
			// array.
			assertEquals(true, ahead.equals(1, new int[] {2, 3}, 0, 2));
			assertEquals(3, ahead.peek(2));
			ahead.pushBack();
			// After pushBack nothing is buffered, yet reads still return 1 and 2 from the start.
			assertEquals(0, ahead.size());
			assertEquals(1, ahead.read());
			assertEquals(2, ahead.read());
			assertEquals(3, ahead.peek());
		}

		try (BufferedIntReader ahead = new BufferedIntReader(built.openReader(), 4)) {
			// Reading while keeping one int of lookahead moves the window past the buffer end.
			ahead.readMore();
			for (int value = 1; value <= 6; value++) {
				// On the last pass no seventh int exists, and readMore must return without
				// failing.
				ahead.readMore();
				assertEquals(value, ahead.read());
			}
		}
	}
}
