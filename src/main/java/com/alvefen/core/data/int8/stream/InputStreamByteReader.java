/*
 * Adapts an InputStream to the ByteReader API with one byte of lookahead: hasMore reads a byte
 * ahead into nextByte and read hands it out, so the end of the stream is known before a read. done
 * records end of stream or close, and ignoreClose lets close leave the stream open. valueOf and
 * ByteReaderInputStream.valueOf unwrap each other's adapters.
 */
package com.alvefen.core.data.int8.stream;

import com.alvefen.core.data.int8.ByteReader;
import com.alvefen.core.io.SaIoRuntimeException;
import com.alvefen.core.text.writer.TextPrinter;
import com.alvefen.core.util.Wrapper;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.checkerframework.dataflow.qual.SideEffectFree;

public class InputStreamByteReader implements ByteReader,Wrapper,AutoCloseable {
	final @NonNull InputStream source;
	private final boolean ignoreClose;
	private int nextByte;
	/**
	 * True while nextByte holds a byte taken from the stream but not yet returned; package-visible
	 * for ByteReaderInputStream.valueOf.
	 */
	boolean hasNext = false;
	private boolean done = false;
	private int position = 0;
	
	public InputStreamByteReader(@NonNull File source) {
		try {
			this.source = new FileInputStream(source);
			ignoreClose = false;
		} catch (IOException e) {
			// A missing or unreadable file surfaces as SaIoRuntimeException, because
			// FileNotFoundException is an IOException.
			throw new SaIoRuntimeException(e);
		}
	}
	public InputStreamByteReader(@NonNull InputStream source) {
		this.source = source;
		
		ignoreClose = false;
	}
	
	public InputStreamByteReader(@NonNull InputStream source,boolean ignoreClose) {
		this.source = source;
		this.ignoreClose = ignoreClose;
	}

	
	@Override
	public <T extends Object> @Nullable T unwrap(@NonNull Class<T> wrapperType) {
		return Wrapper.unwrap(wrapperType, source);
	}
	
	@Override
	@SideEffectFree
	public @NonNull String toString() {
		return TextPrinter.forClass(getClass())
				.printKeyValueLine("source",source)
				.printKeyValueLine("pos", position)
				.printKeyValueLine("done", done)
				.printKeyValueLine("bytePreRead", hasNext)
				.printKeyValueLine("avail", available())
				.done().toString();
	}
	
	@Override
	public int position() {
		return position;
	}
	
	@Override
	public int available() {
		int avail;
		// After the end the stream is not queried again; a pending lookahead byte still counts as
		// 1, otherwise -1 is returned.
		if (done) {
			if (hasNext)
				return 1;
			return -1;
		}
		try {
			avail = source.available();
		} catch (IOException e) {
			throw new SaIoRuntimeException(e);
		}
		// The lookahead byte has already left the stream, so it is added to the stream's count: 3
		// buffered plus one pending gives 4.
		if (hasNext)
			return avail + 1;
		return avail;
	}

	@Override
	public boolean hasMore() {
		if (hasNext)
			return true;
		if (done)
			return false;
		try {
			// Reached only with no pending byte, so at most one byte is ever held ahead.
			nextByte = source.read();
			if (nextByte < 0) {
				done = true;
				return false;
			}
		} catch (IOException e) {
			throw new SaIoRuntimeException(e);
		}
		hasNext = true;
		return true;
	}

	@Override
	public byte read() {
		assertHasMore();
		position++;
		// Clearing hasNext makes the next hasMore fetch a new byte from the stream.
		hasNext = false;
		return (byte)nextByte;
	}

	@Override
	public void close() {
		// Setting done stops hasMore from reading the closed stream; a byte already read ahead
		// stays readable because hasNext is left as it is.
		done = true;
		if (!ignoreClose)
			try {
				source.close();
			} catch (IOException e) {
				throw new SaIoRuntimeException(e);
			}
	}
	
	public static @NonNull ByteReader valueOf(@NonNull InputStream stream) {
		if (stream instanceof ByteReaderInputStream)
			return ((ByteReaderInputStream)stream).reader;
		return new InputStreamByteReader(stream);
	}
}
