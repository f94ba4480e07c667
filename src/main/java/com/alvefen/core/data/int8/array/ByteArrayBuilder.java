/*
 * Collects bytes written through ByteWriter into a growable array that is reallocated on demand up
 * to a maximum length. Both write methods call ensureCapacity first, which copies the filled
 * prefix into a larger array and increments the generation counter. done and reset hand out an
 * ImmutableByteArray view over the current buffer instead of a copy. reset also rewinds the
 * length, so the same buffer is reused for the next round of writes.
 */
package com.alvefen.core.data.int8.array;

import com.alvefen.core.data.InsufficientDataRemaining;
import com.alvefen.core.data.int8.ByteWriter;
import com.alvefen.core.text.writer.TextPrinter;

import org.checkerframework.checker.index.qual.NonNegative;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.dataflow.qual.SideEffectFree;

public class ByteArrayBuilder implements ByteWriter {

	private final @NonNull int maxLength;
	private @NonNull byte @NonNull [] data;
	private @NonNull int dataLen;
	/**
	 * Counts buffer reallocations since construction or the last reset; it is only reported by
	 * toString.
	 */
	private @NonNull int generation = 0;

	// The returned array shares the internal buffer, so later writes may overwrite its contents.
	public @NonNull ImmutableByteArray reset() {
		var results = new ImmutableByteArray(data, 0, dataLen);
		dataLen = 0;
		generation = 0;
		return results;
	}

	public ByteArrayBuilder(@NonNull int initialLength,@NonNull int maxLength) {
		this.data = new byte[initialLength];
		this.maxLength = maxLength;
	}

	// Starts at fixedLength and grows as needed; only the two-argument form caps the length.
	public ByteArrayBuilder(@NonNull int fixedLength) {
		this(fixedLength,Integer.MAX_VALUE);
	}

	@Override
	@SideEffectFree
	public @NonNull String toString() {
		return TextPrinter.forClass(getClass())
			.printKeyValueLine("len", dataLen)
			.printKeyValueLine("capacity", data.length)
			.printKeyValueLine("generation", generation)
			.done()
			.toString();
	}

	protected void ensureCapacity(@NonNull int toWrite) {
		if ((dataLen + toWrite) > data.length) {
			// Grows to twice the needed length, capped at maxLength. For example, dataLen 3,
			// toWrite 2 and maxLength 8 give min(10, 8) = 8.
			var newSize = Math.min((dataLen + toWrite)*2, maxLength);
			// Only reached when maxLength caps the growth below the needed length. The write then
			// throws before any of its bytes is stored.
			if ((dataLen + toWrite) > newSize)
				throw new InsufficientDataRemaining(toString(), dataLen, toWrite, maxLength - dataLen);

			var newData = new byte[newSize];
			System.arraycopy(data, 0, newData, 0, dataLen);
			++generation;
			data = newData;
		}
	}

	public void removeLast() {
		// Removing from an empty builder does nothing instead of failing.
		if (dataLen > 0)
			--dataLen;
	}

	@Override
	public void write(@NonNull byte value) {
		ensureCapacity(1);
		data[dataLen++] = value;
	}

	@Override
	public void write(@NonNull byte @NonNull [] buffer,@NonNull int bufferOffset,@NonNull int bufferLen) {
		ensureCapacity(bufferLen);
		System.arraycopy(buffer, bufferOffset, data, dataLen, bufferLen);
		dataLen += bufferLen;
	}

	public boolean isEmpty() {
		return dataLen==0;
	}

	public int length() {
		return dataLen;
	}

	public @NonNegative int get(@NonNull int offset) {
		if (offset >= dataLen)
			throw new InsufficientDataRemaining(toString(), offset, 1, dataLen - offset);
		// Masks to an unsigned value from 0 to 255, so a stored byte -1 is returned as 255.
		return data[offset] & 0xff;
	}

	/**
	 * Shares the buffer like reset but keeps the length, so further writes append after the bytes
	 * this view covers.
	 */
	public @NonNull ImmutableByteArray done() {
		return new ImmutableByteArray(data, 0, dataLen);
	}

	@Override
	public void close() {
	}

}
