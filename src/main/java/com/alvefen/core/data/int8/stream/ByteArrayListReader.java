/*
 * Describes a byte reader fed by chunks: a producer calls write and then closeWriter to mark the
 * end, the reader consumes the bytes, and the factories choose blocking or nonblocking waiting.
 */
package com.alvefen.core.data.int8.stream;

import com.alvefen.core.data.int8.ByteArray;
import com.alvefen.core.data.int8.PeekableByteReader;

import java.io.Closeable;

import org.checkerframework.checker.nullness.qual.NonNull;

public interface ByteArrayListReader extends PeekableByteReader, Closeable {

	void write(@NonNull ByteArray chunk);
	
	void closeWriter();
	
	boolean isWriterClosed();

	static @NonNull ByteArrayListReader blockingReader() {
		return new BlockingByteArrayListReader();
	}
	
	static @NonNull ByteArrayListReader nonblockingReader() {
		return new NonblockingByteArrayListReader();
	}
}
