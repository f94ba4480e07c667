package com.alvefen.core.data.ch.impl;

import com.alvefen.core.data.InsufficientDataRemaining;
import com.alvefen.core.data.ch.CharReader;
import com.alvefen.core.data.ch.PeekableCharReader;
import com.alvefen.core.lang.Level;
import com.alvefen.core.system.ActorContext;
import com.alvefen.core.text.writer.TextPrinter;
import com.alvefen.core.text.writer.spi.TextPrintable;

import org.checkerframework.checker.index.qual.NonNegative;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.dataflow.qual.SideEffectFree;

public class BufferedCharReader implements PeekableCharReader,TextPrintable {
	private final @NonNull CharReader source;
	private final @NonNegative int maxLength;
	/** Actual data buffer holding the characters. */
	private @NonNull char[] buffer;
	/** The total number of available characters across the buffer and pushBack. */
	private @NonNull int readLen;
	/** The offset into buffer to read from. */
	private @NonNull int readOffset;
	/** The number of characters pushed back since the last read. */
	private @NonNull int pushBackLen = 0;
	/** The total number of unique characters read from source. */
	private @NonNull int readFromReader = 0;

	public BufferedCharReader(@NonNull CharReader reader,@NonNegative int bufferSize) {
		this.buffer = new char[bufferSize];
		this.maxLength = bufferSize;
		this.source = reader;
		readLen = 0;
		readOffset = 0;
	}
	/**
	 * Re-exposes one pushed-back character per call before touching the source again, so
	 * characters returned by pushBack are reread in their original order from readOffset.
	 */
	public @NonNull boolean readMore() {
		if (pushBackLen>0) {
			// There are characters in the pushback buffer that need to be reread.  Just increase the readLen by 1.
			pushBackLen--;
			readLen++;
			return true;
		}
		// With nothing buffered, new source characters are stored from the front of the buffer
		// again. The buffer is never enlarged, so readOffset+readLen must stay below its length.
		if (readLen==0) {
			readOffset = 0;
		} else if (readOffset+readLen==buffer.length && readOffset>0) {
			// Move the unread characters to the front so the freed slots can be reused.
			System.arraycopy(buffer, readOffset, buffer, 0, readLen);
			readOffset = 0;
		}
		if (source.hasMore()) {
			// There is data available from the source.
			buffer[readOffset+readLen++] = source.read();
			readFromReader++;
			return true;
		}
		return false;
	}
	@Override
	public @NonNull int available() {
		// Return the number of characters available for reading.. This includes both the current buffer and the pushback.
		return readLen;
	}

	public @NonNull int size() {
		// This class behaves as a reader and not a writer.  This means all characters written will always be read,
		// and thus the size is always the same as available().
		return readLen;
	}
	/**
	 * readOffset is left alone, so the unread characters still sit at readOffset and readMore can
	 * re-expose them without going back to the source.
	 */
	public void pushBack() {
		// All characters read from the current buffer position are now available to read again.
		pushBackLen += readLen;
		readLen = 0;
	}
	@Override
	public @NonNull boolean hasMore() {
		// Pulls at most one character from the source, and only when nothing is buffered.
		if (readLen==0) {
			return readMore();
		}
		return true;
	}

	@Override
	public @NonNull long getPosition() {
		// This is an offset into the buffer, not a stream position, and drops back to 0 whenever
		// readMore finds the buffer empty.
		return readOffset;
	}

	@Override
	public @NonNull char read() {
		assertHasMore();
		readLen--;
		return buffer[readOffset++];
	}

	@Override
	public @NonNull char peek() {
		assertHasMore();
		return buffer[readOffset];
	}
	/**
	 * Compares only already-buffered characters and never reads from the source. For example, with
	 * readLen 3, bufferOffset 1 and valuesLen 2, it checks buffer[readOffset+1] and
	 * buffer[readOffset+2].
	 */
	public @NonNull boolean equals(@NonNegative int bufferOffset,@NonNull int[] values,@NonNegative int valuesOffset,@NonNegative int valuesLen) {
		if ((bufferOffset + valuesLen)<=readLen) {
			for (int idx = 0;idx < valuesLen;idx++) {
				if (buffer[readOffset + idx + bufferOffset] != values[idx + valuesOffset]) {
					return false;
				}
			}
			return true;
		}
		return false;
	}

	public @NonNull int peek(@NonNegative int idx) {
		// Looks only at buffered characters; call readMore first to make deeper lookahead
		// available.
		if (idx<readLen) {
			return buffer[readOffset+idx];
		}
		throw new InsufficientDataRemaining(toString(),readOffset+idx,1,0);
	}


	@Override
	@SideEffectFree
	public @NonNull String toString() {
		return TextPrinter.forClass(getClass())
				.printKeyValueLine("len", readLen)
				.printKeyValueLine("size", size())
				.printKeyValueLine("offset", readOffset)
				.printKeyValueLine("capacity", buffer.length)
				.printKeyValueLine("readFromSource", readFromReader)
				.printKeyValueLine("pushBack", pushBackLen)
				.done().toString();
	}

	@Override
	public void print(@NonNull ActorContext ctx, @NonNull TextPrinter writer, @NonNull Level level) {
		writer.print(toString());
		for (int idx = 0;idx< readLen;idx++) {
			writer.printKeyValueLine(readOffset + idx, buffer[readOffset + idx]);
		}
	}
	@Override
	public void close() {
		source.close();
	}

}
