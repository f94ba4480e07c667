/*
 * Checks that ByteArrayBuilder grows from a small initial size up to a hard maximum and stays
 * usable after done.
 */
package com.alvefen.core.data.int8.array;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.alvefen.core.data.InsufficientDataRemaining;
import com.alvefen.core.data.int8.ByteArray;

import org.junit.jupiter.api.Test;

class ByteArrayBuilderTest {

	@Test
	void growsUpToMaxLength() {
		// Starts with room for 2 bytes and may grow to 6.
		try (ByteArrayBuilder builder = new ByteArrayBuilder(2, 6)) {
			builder.write(new byte[] {1, 2, 3, 4, 5}, 0, 5);
			builder.write((byte) 6);
			assertEquals(ByteArray.valueOf(new byte[] {1, 2, 3, 4, 5, 6}), builder.done());
			assertEquals(6, builder.get(5));
			// A seventh byte exceeds the maximum of 6.
			assertThrows(InsufficientDataRemaining.class, () -> builder.write((byte) 7));
			builder.removeLast();
			// removeLast shrank the content to five bytes, so index 5 is out of range.
			assertThrows(InsufficientDataRemaining.class, () -> builder.get(5));
		}
	}
}
