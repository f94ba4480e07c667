/*
 * Exercises DataPipe as a byte ring buffer: one test streams it between threads through its
 * InputStream and OutputStream adapters while a listener counts PUT and CLOSE events, the other
 * fills and drains it directly across the wrap point and up to its maximum size.
 */
package com.alvefen.core.data.pipe;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

class DataPipeTest {

	@Test
	void streamsBytesBetweenThreads() throws Exception {
		byte[] data = new byte[1000];
		for (int idx = 0; idx < data.length; idx++)
			data[idx] = (byte) (idx * 7);
		DataPipe pipe = new DataPipe(16);
		AtomicInteger puts = new AtomicInteger();
		AtomicInteger closes = new AtomicInteger();
		pipe.addListener((p, reason) -> {
			if (reason == DataPipeListener.PUT)
				puts.incrementAndGet();
			else if (reason == DataPipeListener.CLOSE)
				closes.incrementAndGet();
		});
		InputStream in = new DataPipeInputStream(pipe);
		Thread writer = new Thread(() -> {
			try (OutputStream out = new DataPipeOutputStream(pipe)) {
				out.write(data, 0, 600);
				out.write(data[600]);
				out.write(data, 601, 399);
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		});
		writer.start();
		assertArrayEquals(data, in.readAllBytes());
		writer.join();
		// With a 16-byte pipe, 1000 bytes are expected to need at least 1000 / 16 = 62 puts.
		assertTrue(puts.get() >= 1000 / 16);
		// Closing the output stream closes the pipe exactly once.
		assertEquals(1, closes.get());
		assertEquals(-1, in.read());
		// A closed pipe refuses further puts.
		assertFalse(pipe.put(new byte[] {1}));
	}

	@Test
	void ringBufferWrapsAndGrowsToMaximum() throws Exception {
		try (DataPipe pipe = new DataPipe(8, 16)) {
			assertTrue(pipe.put("abcdef".getBytes()));
			assertEquals("abcd", new String(pipe.get(4)));
			// 2 bytes remain and 5 more make 7, which still fit in 8 but run past the end of the
			// buffer.
			assertTrue(pipe.put("ghijk".getBytes()));
			// peek(1, 3) reads from offset 1 without removing anything: "fgh" out of "efghijk".
			assertEquals("fgh", new String(pipe.peek(1, 3)));
			// 14 bytes exceed 8, so the pipe grows, staying within the maximum of 16.
			assertTrue(pipe.put("lmnopqr".getBytes()));
			// 22 bytes would pass the maximum of 16, so put returns false and adds nothing, as the
			// later get of 12 shows.
			assertFalse(pipe.put("stuvwxyz".getBytes()));
			assertEquals(2, pipe.skip(2));
			assertEquals("ghijklmnopqr", new String(pipe.get(12)));
			// With nothing buffered, get() returns -1.
			assertEquals(-1, pipe.get());
		}
	}
}
