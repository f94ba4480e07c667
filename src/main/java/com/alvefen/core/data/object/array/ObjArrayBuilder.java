/*
 * Accumulates objects into a growable array and hands the result out as an ImmutableObjArray. Each
 * write first calls ensureCapacity, which reallocates to twice the required length, capped at
 * maxLength, and increments generation, so generation counts reallocations. done wraps the
 * builder's current array and length without copying.
 */
package com.alvefen.core.data.object.array;

import com.alvefen.core.data.InsufficientDataRemaining;
import com.alvefen.core.data.object.ObjWriter;
import com.alvefen.core.text.writer.TextPrinter;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.dataflow.qual.SideEffectFree;

public class ObjArrayBuilder implements ObjWriter {
	private final int maxLength;
	private @NonNull Object[] data;
	private int dataLen;
	private int generation = 0;

	public ObjArrayBuilder(int initialLength,int maxLength) {
		this.data = new Object[initialLength];
		this.maxLength = maxLength;
	}

	/**
	 * Initial and maximum lengths are equal, so the capacity is fixed from the start.
	 */
	public ObjArrayBuilder(int fixedLength) {
		this(fixedLength,fixedLength);
	}

	@SideEffectFree
	@Override
	public @NonNull String toString() {
		return TextPrinter.forClass(getClass())
				.printKeyValueLine("len",dataLen)
				.printKeyValueLine("capacity",data.length)
				.printKeyValueLine("generation", generation)
				.done().toString();

	}

	protected void ensureCapacity(int toWrite) {
		if (dataLen + toWrite >= this.data.length) {
			// Doubles the needed size, but never goes above maxLength. Example: 3 + 2 needed gives
			// min(10, maxLength).
			int newSize = Math.min((dataLen+toWrite) * 2, maxLength);
			// Throws before anything is copied. With maxLength 8, 6 held and 3 requested, newSize
			// is min(18, 8) = 8, 9 exceeds 8, and the exception reports 2 remaining.
			if (dataLen + toWrite > newSize)
				throw new InsufficientDataRemaining(toString(),dataLen,toWrite,this.maxLength - dataLen);
			@NonNull Object[] newData = new Object[newSize];
			System.arraycopy(data,0,newData,0,dataLen);
			generation++;
			data = newData;
		}
	}

	@Override
	public void write(@NonNull Object value) {
		ensureCapacity(1);
		data[dataLen++] = value;
	}

	@Override
	public void write(@NonNull Object @NonNull [] buffer, int bufferOffset, int bufferLen) {
		ensureCapacity(bufferLen);
		System.arraycopy(buffer,bufferOffset,data,dataLen,bufferLen);
		dataLen += bufferLen;
	}

	public int length() {
		return dataLen;
	}

	public ImmutableObjArray done() {
		// The result shares this builder's backing array, and its length is fixed at dataLen as of
		// this call.
		return new ImmutableObjArray(this.data,0,this.dataLen);
	}

	@Override
	public void close() {}
}
