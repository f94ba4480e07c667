/*
 * Slices a ByteArray, decodes it as UTF-8, and reads a fixed-length int and the remaining bytes
 * through a ByteReader.
 */
package com.alvefen.core.data.int8;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.alvefen.core.data.InsufficientDataRemaining;
import com.alvefen.core.data.int8.codec.NumberCodecs;
import com.alvefen.core.data.int8.codec.TextCodec;

import org.junit.jupiter.api.Test;

class ByteArrayTest {

	@Test
	void sliceReadAndDecode() {
		ByteArray all = ByteArray.valueOf("xxhello world".getBytes());
		// 13 bytes; slice(2, 11) drops "xx" and slice(0, 5) keeps "hello".
		ByteArray hello = all.slice(2, 11).slice(0, 5);
		assertEquals("hello", hello.read(TextCodec.utf8));
		assertArrayEquals("hello".getBytes(), hello.toArray());
		assertEquals(ByteArray.valueOf("hello".getBytes()), hello);

		ByteReader reader = ByteArray.valueOf(new byte[] {0, 0, 1, 0, 'a', 'b'}).openReader();
		// Bytes 0, 0, 1, 0 read big-endian give 1 × 256 = 256.
		assertEquals(256, reader.read(NumberCodecs.fixedLenInt32));
		assertEquals("ab", reader.readArrayFully().read(TextCodec.utf8));
		assertThrows(InsufficientDataRemaining.class, reader::read);
		// Start 3 plus length 3 passes the five-byte end, so slicing fails.
		assertThrows(InsufficientDataRemaining.class, () -> hello.slice(3, 3));
	}
}
