/*
 * Pulls ints one at a time from an IntReader into an array and exposes them as a window of readLen
 * values starting at readOffset, which read and peek consume from the front. readMore widens the
 * window by one value, taking it first from the pushed-back count and only then from the source.
 * pushBack hands the whole window back to that count, so later readMore calls re-admit the same
 * stored values in order. A caller can therefore look ahead with peek(int) and equals and then
 * rewind. The window prints as index/value lines or through a caller-supplied function over an
 * IntStream.
 */
package com.alvefen.core.data.int32.array;

import com.alvefen.core.data.InsufficientDataRemaining;
import com.alvefen.core.data.int32.IntReader;
import com.alvefen.core.data.int32.PeekableIntReader;
import com.alvefen.core.lang.Level;
import com.alvefen.core.system.ActorContext;
import com.alvefen.core.text.writer.TextPrinter;
import com.alvefen.core.text.writer.spi.ParameterizedTextPrintable;
import com.alvefen.core.text.writer.spi.TextPrintable;

import java.util.Arrays;
import java.util.function.Function;
import java.util.stream.IntStream;

import org.checkerframework.checker.index.qual.NonNegative;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.dataflow.qual.SideEffectFree;

public class BufferedIntReader implements PeekableIntReader, TextPrintable, ParameterizedTextPrintable<Function<IntStream, String>> {
	private final @NonNull IntReader source;
	private final int maxLength;
	/**
	 * Holds the window at indices readOffset to readOffset + readLen - 1, and pushed-back values
	 * sit directly after it.
	 */
	private int[] buffer;
	private int readLen;
	private int readOffset;
	/**
	 * Counts stored values removed from the window by pushBack; readMore re-admits them one per
	 * call without touching the source.
	 */
	private int pushBackLen = 0;
	private int readFromReader = 0;

	public BufferedIntReader(@NonNull IntReader reader,int bufferSize) {
		this.buffer = new int[bufferSize];
		this.maxLength = bufferSize;
		this.source = reader;
		readLen = 0;
		readOffset = 0;
	}

	public boolean readMore() {
		// Re-admitting a pushed-back value only widens the window, because its int is already
		// stored right after the window's end.
		if (pushBackLen > 0) {
			pushBackLen--;
			readLen++;
			return true;
		}
		// An empty window restarts at index 0. A window that reaches the array end is copied to
		// the front: capacity 4, offset 3 and len 1 move that int to index 0, and the new one
		// lands at index 1.
		if (readLen == 0)
			readOffset = 0;
		else if (readOffset > 0 && readOffset + readLen >= buffer.length) {
			System.arraycopy(buffer,readOffset,buffer,0,readLen);
			readOffset = 0;
		}
		if (source.hasMore()) {
			buffer[readOffset + readLen++] = source.read();
			readFromReader++;
			return true;
		}
		return false;
	}

	@Override
	public int available() {
		return pushBackLen + readLen;
	}

	public int size() {
		return readLen;
	}

	/**
	 * Only the unread window is handed back; values already consumed by read lie before readOffset
	 * and cannot be recovered this way.
	 */
	public void pushBack() {
		pushBackLen += readLen;
		readLen = 0;
	}

	@Override
	public boolean hasMore() {
		// Pulls a value only when the window is empty, so a non-empty window answers true without
		// touching the source.
		if (readLen == 0)
			return readMore();
		return true;
	}

	@Override
	public @NonNegative long getPosition() {
		// Reports the window's start index in the array, which readMore resets to 0; it is not a
		// count of values taken from the source.
		return readOffset;
	}

	@Override
	public int read() {
		this.assertHasMore();
		readLen--;
		return buffer[readOffset++];
	}

	@Override
	public int peek() {
		this.assertHasMore();
		return buffer[readOffset];
	}

	/**
	 *
	 * @param bufferOffset the offset of buffer data to test
	 * @param values the values to check against the buffer
	 * @param valuesOffset the offset of the values to begin with
	 * @param valuesLen the number of values to check
	 */
	public boolean equals(int bufferOffset,int[] values,int valuesOffset,int valuesLen) {
		// Matches values from valuesOffset against the window from bufferOffset on, and a range
		// running past readLen gives false rather than reading more: readLen 3, bufferOffset 2 and
		// valuesLen 2 fail the check.
		if (bufferOffset + valuesLen <= readLen) {
			for (var idx=0;idx<valuesLen;idx++) {
				if (buffer[readOffset + idx + bufferOffset] != values[idx + valuesOffset])
					return false;
			}
			return true;
		}
		return false;
	}

	private @NonNull IntStream stream() {
		return Arrays.stream(buffer,readOffset,readOffset + this.size());
	}

	public int peek(int idx) {
		// Looks only inside the current window and never calls readMore, so the caller must widen
		// the window first.
		if (idx < readLen) {
			return buffer[readOffset + idx];
		}
		throw new InsufficientDataRemaining(toString(),readOffset + idx,1,0);
	}

	@Override
	@SideEffectFree
	public @NonNull String toString() {
		return TextPrinter.forClass(getClass()).println(Level.INFO,this).done().toString();
	}

	@Override
	public void print(@NonNull ActorContext ctx, @NonNull TextPrinter writer, @NonNull Level level) {
		this.printKeyValues(ctx,level, writer);
		for (var idx=0;idx<readLen;idx++)
			writer.printKeyValueLine(readOffset+idx,buffer[readOffset+idx]);
	}

	@Override
	public void print(@NonNull ActorContext ctx, @NonNull TextPrinter writer, @NonNull Level level,@NonNull Function<IntStream, String> display) {
		this.printKeyValues(ctx,level, writer);
		writer.println(display.apply(this.stream()));
	}


	private void printKeyValues(@NonNull ActorContext ctx, @NonNull Level level, @NonNull TextPrinter writer) {
		// The counters print only when DETAIL is less than or equal to the requested level, while
		// both print methods list the window values at every level.
		if (Level.DETAIL.lessThanOrEqualTo(level))
			writer
				.printKeyValueLine("len",readLen)
				.printKeyValueLine("size",size())
				.printKeyValueLine("offset",readOffset)
				.printKeyValueLine("capacity",buffer.length)
				.printKeyValueLine("readFromSource",readFromReader)
				.printKeyValueLine("pushBack",pushBackLen, pushBackLen > 0)
		;
	}

	@Override
	public void close() {
		source.close();
	}
}
