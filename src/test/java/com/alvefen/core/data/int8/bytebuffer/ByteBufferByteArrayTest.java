/*
 * Wraps a java.nio ByteBuffer as a ByteArray: writes go into the buffer, and the array sees the
 * bytes from the buffer's position to its limit.
 */
package com.alvefen.core.data.int8.bytebuffer;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.alvefen.core.data.int8.ByteArray;
import com.alvefen.core.data.int8.ByteWriter;
import com.alvefen.core.data.int8.codec.NumberCodecs;
import com.alvefen.core.data.int8.codec.TextCodec;

import java.nio.ByteBuffer;

import org.junit.jupiter.api.Test;

class ByteBufferByteArrayTest {

	@Test
	void writesAndReadsThroughBuffer() {
		ByteBuffer buffer = ByteBuffer.allocate(16);
		ByteBufferByteArray array = new ByteBufferByteArray(buffer);
		try (ByteWriter writer = array.openWriter()) {
			writer.write(NumberCodecs.fixedLenInt32, 0x01020304);
			writer.write(TextCodec.utf8, "abc");
		}
		// flip sets the limit to the 7 bytes written and the position to 0, which is the range the
		// array then exposes.
		buffer.flip();
		assertEquals(7, array.size());
		// Bytes 1, 2, 3, 4 read big-endian give 0x01020304.
		assertEquals(0x01020304, array.read(NumberCodecs.fixedLenInt32));
		assertEquals("abc", array.slice(4, 3).read(TextCodec.utf8));
		assertEquals(ByteArray.valueOf(new byte[] {1, 2, 3, 4, 'a', 'b', 'c'}), array.toStableForm());
		assertEquals(ByteArray.valueOf(new byte[] {3, 4}), ByteArray.valueOf(array.toArray()).slice(2, 2));
		// Reads and copies leave the buffer's position alone, so the size is still 7.
		assertEquals(7, array.size());
	}

	@Test
	void readsFromTheBufferPosition() {
		ByteBuffer buffer = ByteBuffer.wrap(new byte[] {0, 1, 2, 3, 4, 5, 6, 7, 8, 9});
		// The array starts at position 2, so index 0 is the byte 2.
		buffer.position(2);
		ByteBufferByteArray array = new ByteBufferByteArray(buffer);
		assertEquals(2, array.get(0));
		assertEquals(ByteArray.valueOf(new byte[] {2, 3, 4, 5, 6, 7, 8, 9}), array.toStableForm());
		// Bytes 2, 3, 4, 5 read big-endian give 0x02030405.
		assertEquals(0x02030405, array.read(NumberCodecs.fixedLenInt32));
	}
}
