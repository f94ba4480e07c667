/*
 * Checks MappedByteFile. Named regions are written and read at an offset, a periodic flush clears
 * the dirty flag, overlapping locks within one JVM are refused, and the written bytes reach the
 * disk. A second test checks that opening at an offset maps from there without changing the file's
 * length.
 */
package com.alvefen.core.data;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.EOFException;
import java.io.File;
import java.nio.channels.OverlappingFileLockException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.Duration;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MappedByteFileTest {

	@Test
	void regionsLocksAndPeriodicFlush(@TempDir Path dir) throws Exception {
		File path = dir.resolve("mapped.data").toFile();
		try (MappedByteFile file = MappedByteFile.openForWrite(path, 64, StandardOpenOption.CREATE)) {
			assertEquals(64, file.fileSize());
			// The loop below waits up to 5 seconds for the periodic flush to clear the
			// mayNeedFlush flag that toString shows.
			file.periodicFlush(500);
			// The region starts at offset 8 and spans 16 bytes.
			try (MappedByteFile.MappedByteWriter writer = file.newWriter("header", 8, 16)) {
				writer.writeFixedSizeInt(0x01020304);
				writer.writeVarSizeLong(-1000);
				writer.write("abc".getBytes(), 0, 3);
			}
			assertTrue(file.toString().contains("mayNeedFlush=true"), file::toString);
			long end = System.currentTimeMillis() + 5000;
			while (file.toString().contains("mayNeedFlush=true") && System.currentTimeMillis() < end)
				Thread.sleep(10);
			assertFalse(file.toString().contains("mayNeedFlush=true"), file::toString);

			try (MappedByteFile.MappedByteReader reader = file.newReader("header", 8, 16)) {
				assertEquals(0x01020304, reader.readFixedSizeInt());
				assertEquals(-1000, reader.readVarSizeLongFully());
				assertEquals(ByteArray.valueOf("abc"), reader.readFully(3));
				// The offset counts from the start of the file: 8 for the region start, 4 for the
				// int, 2 for the var-size -1000 and 3 for abc, giving 17.
				assertEquals(8 + 4 + 2 + 3, reader.getOffset());
				// Skipping far past the 16-byte region must fail, and the timeout catches a skip
				// that loops instead.
				assertTimeoutPreemptively(Duration.ofSeconds(5),
						() -> assertThrows(EOFException.class, () -> reader.skipFully(100)));
			}

			try (MappedByteFile.MappedByteFileLock lock = file.newExclusiveLock("a", 0, 16)) {
				// The shared range starting at 8 overlaps the exclusive lock on the first 16
				// bytes, so the JDK refuses it within the same JVM.
				assertThrows(OverlappingFileLockException.class, () -> file.newSharedLock("b", 8, 16));
			}
			// Once the exclusive lock is closed, the same shared lock is granted.
			file.newSharedLock("b", 8, 16).close();
		}
		byte[] onDisk = Files.readAllBytes(path.toPath());
		assertEquals(64, onDisk.length);
		// The int is stored big-endian at offset 8.
		assertArrayEquals(new byte[] {1, 2, 3, 4}, Arrays.copyOfRange(onDisk, 8, 12));
		// Index 16 holds 'c': after the 4-byte int and the 2-byte var-size value, a is at 14 and b
		// at 15.
		assertEquals('c', onDisk[8 + 4 + 2 + 2]);

		try (MappedByteFile file = MappedByteFile.openForRead(path)) {
			assertTrue(file.isReadOnly());
			try (MappedByteFile.MappedByteReader reader = file.newReader(null, 0, 8)) {
				// The first 8 bytes were never written, so they read back as zero.
				assertEquals(0L, reader.readFixedSizeLong());
			}
		}
	}

	@Test
	void openedAtAnOffsetKeepsTheFileLength(@TempDir Path dir) throws Exception {
		File path = dir.resolve("offset.data").toFile();
		Files.write(path.toPath(), new byte[4096]);
		try (MappedByteFile file = new MappedByteFile(path, 40, 64, MappedByteFile.FileMode.writable)) {
			// Opening at offset 40 maps the rest of the 4096-byte file, so len is 4056. Closing
			// leaves the file 4096 bytes long.
			assertEquals(4096 - 40, file.len());
		}
		assertEquals(4096, path.length());
	}
}
