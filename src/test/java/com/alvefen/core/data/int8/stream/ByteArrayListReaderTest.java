/*
 * Drives ByteArrayListReader, which reads across ByteArrays appended by write: the blocking form
 * waits on a writer thread until closeWriter, while the nonblocking form fails at once when bytes
 * are missing.
 */
package com.alvefen.core.data.int8.stream;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.alvefen.core.data.InsufficientDataRemaining;
import com.alvefen.core.data.int8.ByteArray;
import com.alvefen.core.data.int8.codec.NumberCodecs;
import com.alvefen.core.data.int8.codec.TextCodec;
import com.alvefen.core.data.int8.codec.VariableLengthEncoder;

import org.junit.jupiter.api.Test;

class ByteArrayListReaderTest {

	@Test
	void blockingReaderWaitsForWriterThread() throws Exception {
		ByteArrayListReader reader = ByteArrayListReader.blockingReader();
		// Runs on another thread, so reads may overtake the writes and have to wait for data.
		Thread writer = new Thread(() -> {
			for (int idx = 0; idx < 100; idx++)
				reader.write(NumberCodecs.fixedLenInt32.toByteArray(idx));
			reader.write(TextCodec.utf8.toByteArray("done"));
			reader.closeWriter();
		});
		writer.start();
		for (int idx = 0; idx < 100; idx++)
			assertEquals(idx, reader.read(NumberCodecs.fixedLenInt32));
		// Four bytes of text remain after the ints.
		assertEquals("done", reader.read(TextCodec.utf8));
		assertFalse(reader.hasMore());
		// Position counts bytes read: 100 × 4 + 4 = 404.
		assertEquals(404, reader.position());
		writer.join();
	}

	@Test
	void nonblockingReaderSpansChunksAndNeverWaits() {
		ByteArrayListReader reader = ByteArrayListReader.nonblockingReader();
		ByteArray value = VariableLengthEncoder.codec.toByteArray(1L << 20);
		reader.write(value.slice(0, 1));
		// Only the first byte of the encoded value is present, so canReadValue answers false
		// instead of blocking.
		assertFalse(VariableLengthEncoder.canReadValue(reader));
		reader.write(value.slice(1, value.size() - 1));
		reader.write(ByteArray.valueOf(new byte[] {7, 8, 9}));
		assertEquals(true, VariableLengthEncoder.canReadValue(reader));
		assertEquals(1L << 20, reader.read(VariableLengthEncoder.codec));
		// Skips the byte 7, leaving 8 and 9.
		reader.skip(1);
		byte[] buffer = new byte[3];
		// Three bytes are asked for but only two remain; the failed read takes nothing, so the
		// next read still gets 8 and 9.
		assertThrows(InsufficientDataRemaining.class, () -> reader.read(buffer, 0, 3));
		reader.read(buffer, 0, 2);
		assertEquals(9, buffer[1]);
		assertThrows(InsufficientDataRemaining.class, reader::read);
	}
}
