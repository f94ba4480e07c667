package com.alvefen.core.data.int8;

import com.alvefen.core.data.InsufficientDataRemaining;
import com.alvefen.core.data.int8.array.ImmutableByteArray;
import com.alvefen.core.data.int8.codec.BytesCodec;

import java.util.Arrays;

import org.checkerframework.checker.index.qual.NonNegative;
import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * Reads bytes without checked exceptions. A read past the end throws InsufficientDataRemaining.
 */
public interface ByteReader
	extends AutoCloseable {

	public int position();

	/**
	 * Bytes that can be read without waiting; an estimate for streams.
	 */
	public int available();

	public boolean hasMore();

	/**
	 * Throws with the current position and a request of 1.
	 */
	public default void assertHasMore() {
		if (!hasMore())
			throw new InsufficientDataRemaining(toString(),position(),1,0);
	}

	public byte read();

	/**
	 * The byte as 0..255.
	 */
	public default int readAsInt() {
		return read() & 0xff;
	}

	public default <T> @NonNull T read(@NonNull BytesCodec<T> codec) {
		return codec.readValue(this);
	}

	/**
	 * Reads as many bytes as remain before throwing, so on failure the reader is left exhausted.
	 */
	public default void skip(@NonNegative int count) {
		for (;count>0;count--) {
			assertHasMore();
			read();
		}
	}

	/**
	 * Checks before every byte, so a short input throws after filling part of buffer.
	 */
	public default void read(byte @NonNull[] buffer,@NonNegative int bufferOffset,@NonNegative int len) {
		for (int idx = 0;idx<len;idx++) {
			assertHasMore();
			buffer[bufferOffset+idx] = read();
		}
	}

	/**
	 * Copies everything that is left to writer.
	 */
	public default void read(@NonNull ByteWriter writer) {
		while (hasMore())
			writer.write(read());
	}

	/**
	 * A len of 0 or less returns the shared empty array without reading.
	 */
	public default @NonNull ByteArray readArray(@NonNegative int len) {
		if (len<=0)
			return ImmutableByteArray.emptyByteArray;
		byte @NonNull[] data = new byte[len];
		read(data,0,len);
		return new ImmutableByteArray(data);
	}

	/**
	 * Reads up to the end. The buffer starts at available() and doubles when full.
	 */
	public default @NonNull ByteArray readArrayFully() {
		byte @NonNull[] data = new byte[Math.max(16,available())];
		int len = 0;
		while (hasMore()) {
			if (len==data.length)
				data = Arrays.copyOf(data,len*2);
			data[len++] = read();
		}
		return new ImmutableByteArray(data,0,len);
	}

	@Override
	public void close();
}
