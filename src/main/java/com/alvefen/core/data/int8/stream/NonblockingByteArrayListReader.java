/*
 * Buffers `ByteArray` chunks in a first-in, first-out queue and lets callers read, peek and skip
 * bytes across chunk boundaries without waiting for more data. A request larger than the buffered
 * byte count throws `InsufficientDataRemaining` instead of blocking. `write` appends chunks and
 * grows `available`. Each reading method first calls `currentChunk()`, which is the only place
 * that moves from a used-up chunk to the next queued one. `close()` drops all buffered data and
 * makes later writes be ignored. `closeWriter()` only sets the flag that `isWriterClosed()`
 * reports.
 */
package com.alvefen.core.data.int8.stream;

import com.alvefen.core.data.InsufficientDataRemaining;
import com.alvefen.core.data.int8.ByteArray;
import com.alvefen.core.text.writer.TextPrinter;

import java.util.LinkedList;

import org.checkerframework.checker.index.qual.NonNegative;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.checkerframework.dataflow.qual.SideEffectFree;

class NonblockingByteArrayListReader implements ByteArrayListReader {

	/**
	 * Chunks not yet started. The chunk being read is removed from this queue and held in
	 * `currentChunk` instead.
	 */
	private final @NonNull LinkedList<@NonNull ByteArray> chunks;
	/**
	 * Total bytes consumed by `read` and `skip`. A copy starts from the source's value.
	 */
	private @NonNull int readPosition = 0;
	private @NonNull boolean closed = false; 
	
	private @Nullable ByteArray currentChunk;
	private @NonNull int chunkOffset = 0;
	/**
	 * Unread bytes left in the current chunk plus all queued chunks: `write` adds each chunk's
	 * size and every consumed byte subtracts one.
	 */
	private @NonNull int available = 0;
	private @NonNull boolean done = false;
	
	NonblockingByteArrayListReader() {
		chunks = new LinkedList<>();
	}
	
	/**
	 * Used only by `copy()`. The `done` and `closed` flags keep their false defaults.
	 */
	private NonblockingByteArrayListReader(@NonNull LinkedList<@NonNull ByteArray> chunks,@NonNull int offset,
			@Nullable ByteArray currentChunk, @NonNull int chunkOffset, @NonNull int available){
		super();
		this.chunks = chunks;
		this.readPosition = offset;
		this.currentChunk = currentChunk;
		this.chunkOffset = chunkOffset;
		this.available = available;
	}
	
	@SideEffectFree @Override public @NonNull String toString() {
		return TextPrinter.forClass(getClass())
				.printKeyValueLine("readPosition", readPosition)
				.printKeyValueLine("chunks", chunks.size())
				.printKeyValueLine("chunkOffset", chunkOffset)
				.done().toString();
	}
	
	// Returns the chunk holding the next unread byte, moving on to the next queued chunk once the current one is used up.
	private @Nullable ByteArray currentChunk() {
		@Nullable ByteArray currentChunk = this.currentChunk;
		if (currentChunk!=null) {
			if (chunkOffset<currentChunk.size())
				return currentChunk;
			// The next chunk is read from its start. For example, a 3-byte chunk with
			// `chunkOffset` 3 is used up and gets dropped here.
			chunkOffset = 0;
			this.currentChunk = null;
		}
		if (!chunks.isEmpty()) {
			// `write` never queues empty chunks, so a chunk taken here always has a byte at offset
			// 0.
			@NonNull ByteArray newChunk = chunks.removeFirst();
			this.currentChunk = newChunk;
			return newChunk;
		}
		return null;
	}
	
	public @NonNull NonblockingByteArrayListReader copy() {
		// The queue list is copied so both readers can consume independently, but the `ByteArray`
		// chunks and the current chunk are shared by reference.
		return new NonblockingByteArrayListReader(new LinkedList<>(chunks),readPosition,currentChunk,chunkOffset,available);
	}
	
	@Override public void write(@NonNull ByteArray chunk) {
		// Empty chunks are dropped so `currentChunk()` can never hand back a chunk with nothing
		// left to read.
		if (!closed && !chunk.isEmpty()) {
			chunks.add(chunk);
			available += chunk.size();
		}
	}
	
	@Override public void closeWriter() {
		done = true;
	}

	@Override public @NonNull boolean isWriterClosed() {
		return done;
	}
	
	@Override public @NonNull int position() {
		return readPosition;
	}
	
	@Override public @NonNull int available() {
		return available;
	}
	
	@Override public @NonNull boolean hasMore() {
		return available>0;
	}
	
	@Override public @NonNull byte read() {
		@Nullable ByteArray currentChunk = currentChunk();
		if (currentChunk==null)
			throw new InsufficientDataRemaining(this.toString(),readPosition,1,available);
		readPosition++;
		available--;
		// Post-increment reads the byte at the old offset, then moves past it.
		return currentChunk.get(chunkOffset++);
	}
	
	/**
	 * Returns the next byte widened to `int` without consuming it, though `currentChunk()` may
	 * still swap in the next queued chunk.
	 */
	@Override public @NonNull int peek() {
		@Nullable ByteArray currentChunk = currentChunk();
		if (currentChunk==null)
			throw new InsufficientDataRemaining(this.toString(),readPosition,1,available);
		return currentChunk.get(chunkOffset);
	}
	
	@Override public void skip(@NonNull int totalBytesToSkip) {
		// Checked before the loop so that a too-large request consumes nothing.
		if (totalBytesToSkip>available)
			throw new InsufficientDataRemaining(this.toString(),readPosition,totalBytesToSkip,available);
		while (totalBytesToSkip>0) {
			@Nullable ByteArray currentChunk = currentChunk();
			if (currentChunk==null)
				throw new InsufficientDataRemaining(this.toString(),readPosition,totalBytesToSkip,available);
			// Takes at most what is left in this chunk. For example, skipping 10 bytes with 3 left
			// in the current chunk skips 3 here and 7 in later passes.
			int toSkip = Math.min(totalBytesToSkip,currentChunk.size()-chunkOffset);
			readPosition+=toSkip;
			chunkOffset+=toSkip;
			available-=toSkip;
			totalBytesToSkip -= toSkip;
		}
	}

	@Override public void read(@NonNull byte @NonNull [] data, @NonNegative @NonNull int offset, @NonNegative @NonNull int totalBytesToRead) {
		// Fails before any bytes are copied when fewer than `totalBytesToRead` bytes are buffered.
		if (totalBytesToRead > available)
			throw new InsufficientDataRemaining(this.toString(),readPosition,totalBytesToRead,available);
		
		while (totalBytesToRead>0) {
			@Nullable ByteArray currentChunk = currentChunk();
			
			if (currentChunk==null)
				throw new InsufficientDataRemaining(this.toString(),readPosition,totalBytesToRead,available);
			
			int toRead = Math.min(totalBytesToRead, currentChunk.size()-chunkOffset);
			// Copies `toRead` bytes from this chunk, starting at `chunkOffset`, into `data` at
			// `offset`.
			currentChunk.write(chunkOffset, data, offset, toRead);
			offset+=toRead;
			readPosition+=toRead;
			chunkOffset+=toRead;
			available-=toRead;
			totalBytesToRead -= toRead;
		}
	}
	
	/**
	 * Buffered data is discarded and `available` becomes 0. Setting `closed` makes later `write`
	 * calls ignore their chunks.
	 */
	@Override public void close() {
		currentChunk = null;
		available = 0;
		chunks.clear();
		closed = true;
	}
}
