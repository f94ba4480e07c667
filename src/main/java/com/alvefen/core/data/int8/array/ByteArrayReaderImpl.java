/*
 * Reads a ByteArray sequentially from its first byte, keeping the next offset and the count still
 * left in step. Each read advances offset and decrements remaining together, so position plus
 * available always equals the size taken at construction. peek returns the next byte without
 * consuming it.
 */
package com.alvefen.core.data.int8.array;

import com.alvefen.core.data.int8.ByteArray;
import com.alvefen.core.data.int8.PeekableByteReader;

import org.checkerframework.checker.index.qual.NonNegative;
import org.checkerframework.checker.nullness.qual.NonNull;

public class ByteArrayReaderImpl implements PeekableByteReader {

	private final @NonNull ByteArray array;
	private @NonNegative @NonNull int offset;
	private @NonNegative @NonNull int remaining;

	public ByteArrayReaderImpl(@NonNull ByteArray array) {
		this.array = array;
		this.offset = 0;
		this.remaining = array.size();
	}

	@Override
	public int position() {
		return offset;
	}

	@Override
	public boolean hasMore() {
		return remaining > 0;
	}

	@Override
	public @NonNegative int available() {
		return remaining;
	}

	@Override
	public @NonNull byte read() {
		assertHasMore();
		--remaining;
		return array.get(offset++);
	}

	@Override
	public int peek() {
		assertHasMore();
		return array.get(offset);
	}

	@Override
	public void close() {

	}


}
