/*
 * Collects ints in a growable array up to a fixed ceiling and hands out the filled prefix as an
 * ImmutableIntArray. Each write first calls ensureCapacity, which may replace the array with a
 * larger copy and bump generation, and then appends at dataLen.
 */
package com.alvefen.core.data.int32.array;

import com.alvefen.core.data.InsufficientDataRemaining;
import com.alvefen.core.data.int32.IntWriter;
import com.alvefen.core.text.writer.TextPrinter;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.dataflow.qual.SideEffectFree;

public class IntArrayBuilder implements IntWriter {
	private final int maxLength;

	private @NonNull int @NonNull [] data;

	private int dataLen;

	/**
	 * Counts array replacements and is shown only by toString.
	 */
	private int generation = 0;

	public IntArrayBuilder(int initialLength, int maxLength) {
		this.data = new int[initialLength];
		this.maxLength = maxLength;
	}

	/**
	 * Sets both limits to the same value: writing 4 ints into a builder of 4 still triggers growth
	 * to min(8, 4) = 4, a fresh array of the same size, and a fifth int then throws with 0
	 * remaining.
	 */
	public IntArrayBuilder(int fixedLength) {
		this(fixedLength,fixedLength);
	}

	@Override
	@SideEffectFree
	public @NonNull String toString() {
		return TextPrinter.forClass(getClass())
			.printKeyValueLine("len",dataLen)
			.printKeyValueLine("capacity",data.length)
			.printKeyValueLine("generation",generation)
			.done().toString();
	}

	/**
	 * Grows once dataLen + toWrite reaches data.length, even when the write would exactly fill it.
	 * The new length is the smaller of twice that total and maxLength: dataLen 3, toWrite 2, length
	 * 5 and maxLength 8 give 8.
	 */
	protected void ensureCapacity(int toWrite) {
		if (dataLen + toWrite >= data.length) {
			var newSize = Math.min((dataLen + toWrite)*2,maxLength);
			if (dataLen + toWrite <= newSize) {
				@NonNull int[] newData = new int[newSize];
				System.arraycopy(data,0,newData,0,dataLen);
				generation++;
				data = newData;
			} else {
				throw new InsufficientDataRemaining(toString(),dataLen,toWrite, maxLength - dataLen);
			}
		}
	}

	@Override
	public void write(int value) {
		ensureCapacity(1);
		data[dataLen++] = value;
	}

	@Override
	public void write(@NonNull int @NonNull [] buffer, int bufferOffset, int bufferLen) {
		ensureCapacity(bufferLen);
		System.arraycopy(buffer,bufferOffset,data,dataLen,bufferLen);
		dataLen += bufferLen;
	}

	public int length() {
		return dataLen;
	}

	/**
	 * Wraps the current array without copying. Later writes only append past dataLen or move to a
	 * new array, so the returned range keeps its contents.
	 */
	public @NonNull ImmutableIntArray done() {
		return new ImmutableIntArray(data, 0, dataLen);
	}

	@Override
	public void close() {
	}
}
