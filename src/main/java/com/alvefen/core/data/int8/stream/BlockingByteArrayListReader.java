/*
 * Queues byte chunks from a writer and hands them to a reader byte by byte, blocking the reader
 * until data arrives or the writer is closed. write, closeWriter and close change the queue or the
 * done flag under monitor and wake any waiter. Every read path goes through currentChunk(), which
 * drops an exhausted chunk and takes the next one from the queue. readPosition, currentChunk and
 * chunkOffset are changed without holding monitor.
 */
package com.alvefen.core.data.int8.stream;

import com.alvefen.core.data.InsufficientDataRemaining;
import com.alvefen.core.data.int8.ByteArray;
import com.alvefen.core.io.SaIoRuntimeException;
import com.alvefen.core.text.writer.TextPrinter;

import java.util.LinkedList;

import org.checkerframework.checker.index.qual.NonNegative;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.checkerframework.dataflow.qual.SideEffectFree;

/*package*/ class BlockingByteArrayListReader implements ByteArrayListReader {
	/**
	 * Chunks written but not yet taken by the reader; guarded by monitor, and never holding an
	 * empty chunk.
	 */
	private final @NonNull LinkedList<@NonNull ByteArray> chunks;
	private @NonNegative int readPosition = 0;
	private final @NonNull Object monitor = new Object();
	/**
	 * Volatile so isWriterClosed can read it without the lock.
	 */
	private volatile boolean done = false;
	private @Nullable ByteArray currentChunk;
	/**
	 * Index of the next unread byte in currentChunk.
	 */
	private @NonNegative int chunkOffset = 0;
	
	/*package*/ BlockingByteArrayListReader() {
		chunks = new LinkedList<>();
	}
	
	private BlockingByteArrayListReader(@NonNull LinkedList<@NonNull ByteArray> chunks,@NonNegative int offset,@Nullable ByteArray currentChunk,@NonNegative int chunkOffset) {
		this.chunks = chunks;
		this.readPosition = offset;
		this.currentChunk = currentChunk;
		this.chunkOffset = chunkOffset;
	}
	
	@Override
	@SideEffectFree
	public @NonNull String toString() {
		return TextPrinter.forClass(getClass())
				.printKeyValueLine("readPosition", readPosition)
				.printKeyValueLine("chunk",ByteArray::size, currentChunk)
				.printKeyValueLine("chunks", chunks.size())
				.printKeyValueLine("chunkOffset", chunkOffset)
				.done().toString();
	}
	
	//Returns the chunk to read from, waiting for the writer if needed; null once the writer is closed and nothing is left.
	private @Nullable ByteArray currentChunk() {
		@Nullable ByteArray currentChunk = this.currentChunk;
		if (currentChunk != null) {
			if (chunkOffset < currentChunk.size())
				return currentChunk;
			chunkOffset = 0;
			this.currentChunk = null;
		}
		
		
		// Waits in a loop so a wakeup with no new chunk and an open writer goes back to waiting;
		// an interrupt is rethrown as SaIoRuntimeException.
		synchronized (monitor) {
			try {
				while (!done && chunks.isEmpty())
					monitor.wait();
			} catch (InterruptedException e) {
				throw new SaIoRuntimeException(e);
			}
			
			if (!chunks.isEmpty()) {
				// Returned without a size check, which holds because write drops empty chunks.
				@NonNull ByteArray nextChunk = chunks.removeFirst();
				chunkOffset = 0;
				this.currentChunk = nextChunk;
				return nextChunk;
			}
		}
		// Reaching this point means the queue was empty after done was set.
		assert done;
		return null;
	}

	/**
	 * Copies the queue list and the read state under the lock; the chunk objects are shared, while
	 * the copy gets its own monitor and starts with done false, so later writes to this reader do
	 * not reach it.
	 */
	public @NonNull BlockingByteArrayListReader copy() {
		synchronized (monitor) {
			return new BlockingByteArrayListReader(new LinkedList<>(chunks),readPosition, currentChunk, chunkOffset);
		}
	}


	@Override
	public void write(@NonNull ByteArray chunk) {
		// Dropping empty chunks keeps every queued chunk at one byte or more.
		if (chunk.isEmpty())
			return;
		synchronized (monitor) {
			chunks.add(chunk);
			monitor.notifyAll();
		}
	}

	@Override
	public void closeWriter() {
		synchronized (monitor) {
			done = true;
			monitor.notifyAll();
		}
	}
	
	@Override
	public @NonNegative int position() {
		return readPosition;
	}

	@Override
	public @NonNegative int available() {
		// Counts only bytes already buffered, the rest of the current chunk plus all queued
		// chunks, and never waits for the writer.
		int totalSize = 0;
		synchronized (monitor) {
			@Nullable ByteArray currentChunk = this.currentChunk;
			if (currentChunk != null) {
				totalSize = currentChunk.size() - chunkOffset;
			}
			for (ByteArray chunk : chunks)
				totalSize += chunk.size();
		}
		return totalSize;
	}

	@Override
	public boolean isWriterClosed() {
		return done;
	}

	@Override
	public boolean hasMore() {
		// Blocks until a byte is buffered or the writer is closed; returns false only when closed
		// with nothing left.
		return null != currentChunk();
	}

	//Blocks until data is available or the writer is closed.
	@Override
	public byte read() {
		@Nullable ByteArray currentChunk = currentChunk();
		if (currentChunk == null)
			throw new InsufficientDataRemaining(toString(), readPosition, 1, 0);
		readPosition++;
		return currentChunk.get(chunkOffset++);
	}
	
	@Override
	public int peek() {
		@Nullable ByteArray currentChunk = currentChunk();
		if (currentChunk == null)
			throw new InsufficientDataRemaining(toString(), readPosition, 1, 0);
		return currentChunk.get(chunkOffset);
	}

	@Override
	public void skip(@NonNegative int totalBytesToSkip) {
		while (totalBytesToSkip > 0) {
			@Nullable ByteArray currentChunk = currentChunk();
			if (currentChunk == null)
				throw new InsufficientDataRemaining(toString(), readPosition, totalBytesToSkip, 0);
			// Takes at most what is left of the current chunk, so skipping 10 bytes over chunks of
			// 4 and 8 takes 4, then 6.
			int toSkip = Math.min(totalBytesToSkip, currentChunk.size() - chunkOffset);
			
			readPosition += toSkip;
			chunkOffset += toSkip;
			totalBytesToSkip -= toSkip;
		}
	}

	@Override
	public void read(byte @NonNull[] data, @NonNegative int offset, @NonNegative int totalBytesToRead) {
		while (totalBytesToRead > 0) {
			@Nullable ByteArray currentChunk = currentChunk();
			if (currentChunk == null)
				throw new InsufficientDataRemaining(toString(), readPosition, totalBytesToRead, 0);
			int toRead = Math.min(totalBytesToRead, currentChunk.size() - chunkOffset);
			
			// Copies chunk by chunk as skip does; running out throws with the count still unread,
			// after earlier bytes were already copied into data.
			currentChunk.write(chunkOffset, data, offset, toRead);
			offset += toRead;
			readPosition += toRead;
			chunkOffset += toRead;
			totalBytesToRead -= toRead;
		}
	}

	@Override
	public void close() {
		// Does the same as closeWriter, so a blocked reader wakes, drains what is queued and then
		// gets InsufficientDataRemaining.
		synchronized (monitor) {
			done = true;
			monitor.notifyAll();
		}
	}
}
