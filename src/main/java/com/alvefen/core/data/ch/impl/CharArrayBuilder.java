package com.alvefen.core.data.ch.impl;

import com.alvefen.core.data.InsufficientDataRemaining;
import com.alvefen.core.data.ch.CharWriter;
import com.alvefen.core.text.writer.TextPrinter;

import org.checkerframework.checker.index.qual.NonNegative;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.dataflow.qual.SideEffectFree;

public class CharArrayBuilder implements CharWriter {
	private final @NonNull int maxLength;
	private @NonNull char[] data;
	private @NonNull int dataLen;
	private @NonNull int generation = 0;

	public CharArrayBuilder(@NonNull int initialLength,@NonNull int maxLength) {
		this.data = new char[initialLength];
		this.maxLength = maxLength;
	}
	/**
	 * Creates a CharArrayBuilder that has a fixed length
	 *
	 * @param fixedLength The length of the builder.
	 */
	public CharArrayBuilder(@NonNull int fixedLength) {
		this(fixedLength,fixedLength);
	}

	@Override
	@SideEffectFree
	public @NonNull String toString() {
		return TextPrinter.forClass(getClass())
				.printKeyValueLine("len", dataLen)
				.printKeyValueLine("capacity", data.length)
				.printKeyValueLine("generation", generation)
				.done().toString();
	}

	protected void ensureCapacity(@NonNegative @NonNull int toWrite) {
		// Reallocates only when the write would not fit in the array. For example,
		// dataLen 10, toWrite 7, a length of 16 and maxLength 64 give min(34, 64) = 34.
		if (dataLen+toWrite>data.length) {
			// We need to allocate a new buffer.
			int newSize = Math.min((dataLen+toWrite)*2, maxLength);
			if (dataLen+toWrite<=newSize) {
				var newData = new char[newSize];
				System.arraycopy(data,0,newData,0,dataLen);
				// Counts reallocations so that toString can show how often the contents were
				// copied.
				generation++;
				data = newData;
			} else {
				throw new InsufficientDataRemaining(toString(), dataLen, toWrite, maxLength-dataLen);
			}
		}
	}
	@Override
	public void write(@NonNull char value) {
		ensureCapacity(1);
		data[dataLen++] = value;
	}

	@Override
	public void write(@NonNull char[] buffer, @NonNegative int bufferOffset, @NonNegative int bufferLen) {
		ensureCapacity(bufferLen);
		System.arraycopy(buffer,bufferOffset,data,dataLen,bufferLen);
		dataLen += bufferLen;
	}
	public @NonNull int length() {
		return dataLen;
	}

	public @NonNull ImmutableCharArray done() {
		// The result shares this builder's array without copying. Later writes only land at or
		// beyond dataLen, so they do not change what the result sees.
		return new ImmutableCharArray(data,0,dataLen);
	}
	@Override
	public void close() {
	}
}
