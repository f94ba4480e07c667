/*
 * Buffers bytes in a ring between a producer and a consumer: cursor marks the first unread byte,
 * size counts the buffered bytes, and index() maps a logical offset to its array slot, wrapping
 * once past the end. Writers append through put(), readers consume through get() or skip(), and
 * peek() inspects without consuming. When a reader wants more than is buffered it first calls the
 * handleLowBuffer() hook, which a subclass can use to refill. Each put, get, skip, truncation and
 * close is reported to listeners by an event code, which ReadWaiter and WriteWaiter use to block
 * until data or space appears. Locking stays off until useSemaphore() installs a reentrant lock.
 */
package com.alvefen.core.data.pipe;

import com.alvefen.core.data.ByteArray;
import com.alvefen.core.data.ImmutableByteArray;
import com.alvefen.core.print.text.FormattedText;
import com.alvefen.core.system.ActorContext;
import com.alvefen.core.util.Debuggable;
import com.alvefen.core.util.Level;
import com.alvefen.core.util.StringUtil;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.checkerframework.checker.index.qual.NonNegative;
import org.checkerframework.checker.index.qual.Positive;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * A buffer is an adjustable data structure that can be used as a stage
 * between two threads.
 * <p>Buffers can store binary or character data.</p>
 *
 */
@SuppressWarnings({ "ConstantConditions", "MalformedFormatString", "PublicMethodNotExposedInInterface" })
public class DataPipe implements Closeable,Debuggable {
	// Callbacks run by notifyListeners(); guarded by synchronizing on the list itself, not by the
	// pipe lock.
	private final @NonNull List<DataPipeListener> listeners = new LinkedList<>();
	// Stays null until useSemaphore(), and while null lock() and unlock() do nothing.
	private @Nullable Lock semaphore = null;

	// Ring storage; its length is the capacity and changes only through setBufferSize().
	private @NonNull byte[] buffer;
	// Array slot of the oldest unread byte; set back to 0 when setBufferSize() recopies the data
	// or setSize() empties the pipe.
	private @NonNegative int cursor = 0;
	// Number of unread bytes, counted from cursor with wrap-around; never larger than
	// buffer.length.
	private @NonNegative int size = 0;
	private boolean closed = false;
	// Upper bound for growth in ensureCapacity(); 0 means a put that does not fit fails instead of
	// growing.
	private final int maxBufferSize;

	// Fixed-size pipe: with maxBufferSize 0, any put that does not fit in the free space is
	// rejected.
	public DataPipe(@Positive int size) {
		assert size > 0;
		buffer = new byte[size];
		maxBufferSize = 0;
	}

	// Pipe that starts with size bytes and may grow, in whole multiples of its current length,
	// while the needed size stays within maxBufferSize.
	public DataPipe(@NonNegative int size,@NonNegative int maxBufferSize) {
		assert size > 0;
		assert size > 0;
		buffer = new byte[size];
		this.maxBufferSize = maxBufferSize;
	}

	// Must be called before the pipe is shared between threads. The lock is reentrant because
	// locked methods such as get(int) and put() call other locked methods. Calling it again keeps
	// the existing lock.
	public void useSemaphore() {
		if (null == this.semaphore)
			this.semaphore = new ReentrantLock();
	}

	// Waits for the lock but gives up on interruption, turning InterruptedException into an
	// IOException.
	private final void lock() throws IOException {
		if (null != this.semaphore) {
			try {
				this.semaphore.lockInterruptibly();
			} catch (InterruptedException e) {
				throw new IOException("Exception trying to get lock: " + e);
			}
		}
	}
	private final void unlock() {
		if (null != this.semaphore)
			this.semaphore.unlock();
	}

	// Rounds newSize up to a whole multiple of the current array length, e.g. length 16 and
	// newSize 20 gives 2 * 16 = 32.
	private final int getRoundedSize(final int newSize) {
		int div = newSize / this.buffer.length;
		if (newSize % this.buffer.length > 0)
			div++;
		return this.buffer.length * div;
	}

	// Reallocates the array and copies the unread bytes to its start in reading order, so cursor
	// becomes 0. A size smaller than the buffered data is ignored, and no listener is notified.
	public void setBufferSize(final int newSize) throws IOException {
		try {
			lock();
			if (newSize >= this.size) {
				byte data[] = new byte[newSize];
				// Copies from the old array, since this.buffer is replaced only afterwards; asking
				// for exactly size bytes means peek never calls the refill hook here.
				peek(0,data,0,this.size);
				this.buffer = data;
				this.cursor = 0;
			}
		}
		finally {
			unlock();
		}
	}

	public void addListener(final @NonNull DataPipeListener listener) {
		synchronized (this.listeners) {
			this.listeners.add(listener);
		}
	}

	public void removeListener(final @NonNull DataPipeListener listener) {
		synchronized (this.listeners) {
			this.listeners.remove(listener);
		}
	}

	// Event codes sent by this class: 1 close, 2 bytes added, 3 bytes read, 4 bytes skipped, 5
	// data truncated by setSize(). Listeners run on the caller's thread.
	public final void notifyListeners(final int event) {
		// The unsynchronized emptiness test skips locking the list when nobody listens.
		if (!this.listeners.isEmpty()) {
			synchronized (this.listeners) {
				for (DataPipeListener l : this.listeners) {
					l.handleBufferUpdate(this,event);
				}
			}
		}
	}

	// Marks the pipe closed and wakes read waiters. Further puts are rejected, but bytes already
	// buffered can still be read. Does not take the pipe lock.
	@Override
	public void close() {
		this.closed = true;
		notifyListeners(1);
	}

	public boolean isClosed() {
		return this.closed;
	}

	// Maps a logical offset from cursor to an array slot, subtracting the length at most once, so
	// cursor + pos must stay below twice the length; e.g. length 16, cursor 12, pos 6 gives 18 -
	// 16 = 2.
	private final int index(final int pos) {
		int idx = this.cursor + pos;
		if (idx >= this.buffer.length)
			idx -= this.buffer.length;
		return idx;
	}

	// Refill hook, called under the lock by readers when fewer bytes are buffered than they need;
	// neededDelta is the shortfall and bufferDelta the free space. Returns whether data was added;
	// this class has no source and returns false.
	protected boolean handleLowBuffer(
		final int neededDelta,
		final int bufferDelta
	) throws IOException{
		return false;
	}

	// Refill helper for a stream source: reads the shortfall, possibly blocking, then keeps
	// topping up while the stream reports bytes available and space remains. The incoming
	// bufferDelta is overwritten by capacity() on each pass.
	protected boolean handleLowBuffer(
		final InputStream in,
		final int neededDelta,
		int bufferDelta
	) throws IOException {
		int totalWritten = 0;
		if (!isClosed()) {
			if (neededDelta > 0)
				totalWritten = put(in,neededDelta);
			while (
				((bufferDelta = capacity()) > 0)
				&& in.available() > 0
				&& !this.closed
			) {
				int toRead = Math.min(bufferDelta,in.available());
				totalWritten += put(in,toRead);
			}
			return totalWritten > 0;
		}
		return false;
	}

	// Free bytes left before the array would have to grow.
	public final int capacity() throws IOException {
		try {
			lock();
			return this.buffer.length - this.size;
		}
		finally {
			unlock();
		}
	}

	// Grows the array when free space is short of additionalSize; the limit is checked against the
	// exact size needed, then setBufferSize() rounds up. E.g. length 16, size 10, additionalSize
	// 12, maxBufferSize 64: 22 is within the limit and the array becomes 32. Returns false when
	// growth is not allowed.
	private boolean ensureCapacity(final int additionalSize) throws IOException {
		if (this.buffer.length - this.size < additionalSize) {
			int newSize = this.size + additionalSize;
			if (newSize > this.maxBufferSize)
				return false;
			setBufferSize(getRoundedSize(newSize));
		}
		return true;
	}

	@SuppressWarnings("UnusedReturnValue")
	public boolean put(byte data[]) throws IOException {
		return put(data,0,(data.length));
	}

	// Appends len bytes all or nothing: rejected when closed or when they cannot fit even after
	// growing. Bytes go in at most two runs, to the array end and then from slot 0; e.g. length
	// 16, cursor 12, size 2, len 5 writes 2 bytes at slots 14-15 and 3 at 0-2. Event 2 is sent
	// after the lock is released.
	@SuppressWarnings("UnusedReturnValue")
	public boolean put(byte data[],int offset,int len) throws IOException {
		try {
			lock();
			if (this.closed)
				return false;
			if (!ensureCapacity(len)) {
				return false;
			}
			while (len > 0) {
				int idx = this.index(this.size);
				int toWrite = Math.min(len,this.buffer.length - idx);
				if (toWrite > 0) {
					System.arraycopy(data,offset,this.buffer,idx,toWrite);
					this.size += toWrite;
					len -= toWrite;
					offset += toWrite;
				}
			}
		}
		finally {
			unlock();
		}
		notifyListeners(2);
		return true;
	}

	// Same as the array put, but copies from a ByteArray whose getBytes() reports how many bytes
	// it delivered; the loop advances by that count.
	@SuppressWarnings("UnusedReturnValue")
	public boolean put(final @NonNull ByteArray data) throws IOException {
		try {

			lock();
			if (this.closed)
				return false;

			if (!ensureCapacity(data.length())) {
				return false;
			}

			int len = data.length();
			int offset = 0;

			while (len > 0) {
				int idx = this.index(this.size);
				int toWrite = Math.min(len,this.buffer.length - idx);
				if (toWrite > 0) {
					int written = data.getBytes(offset,this.buffer,idx,toWrite);
					// A run that yields nothing would leave the loop spinning, so it becomes an
					// error; bytes already copied stay counted in size.
					if (written < 1)
						throw new IOException("Read underflow at " + offset);
					this.size += written;
					len -= written;
					offset += written;
				}
			}
		}
		finally {
			unlock();
		}
		notifyListeners(2);
		return true;
	}

	// Removes and returns one byte as 0-255, or -1 when the pipe is empty even after the refill
	// hook; the mask keeps a stored 0xFF from reading as -1.
	public int get() throws IOException {
		int b;
		try {
			lock();
			// Only an empty, open pipe asks the hook, and only for one byte.
			if (this.size == 0 && !this.closed)
				handleLowBuffer(1, this.buffer.length - this.size);
			if (this.size > 0) {
				b = 0xff & (this.buffer[this.cursor++]);
				if (this.cursor >= this.buffer.length)
					this.cursor = 0;
				this.size--;
			}
			else
				b = -1;
		}
		finally {
			unlock();
		}
		if (b != -1)
			notifyListeners(3);
		return b;
	}

	// Removes up to len bytes. The result length is fixed from size before the inner get, so it
	// may be shorter than len or empty, and the inner call never asks for a refill.
	public @NonNull byte[] get(@Positive int len) throws IOException {
		try {
			lock();
			final byte[] data = new byte[Math.min(len, size)];
			get(data, 0, data.length);
			return data;
		} finally {
			unlock();
		}
	}

	// Like get(int), but wraps the bytes in an ImmutableByteArray, using the empty one when
	// nothing was read.
	public @NonNull ByteArray getByteArray(@Positive int len) throws IOException {
		try {
			lock();
			final byte[] data = new byte[Math.min(len, this.size)];
			final int fetched = get(data, 0, data.length);
			if (fetched > 0)
				return new ImmutableByteArray(data);
			else
				return new ImmutableByteArray();
		} finally {
			unlock();
		}
	}

	// Overwrites the byte at a logical position in place, without moving cursor, changing size or
	// notifying listeners; a position past the data first asks the refill hook for the missing
	// bytes. Negative positions are ignored.
	public void change(@NonNegative int position, byte data) throws IOException {
		if (position >= 0) {
			try {
				lock();
				if (position >= this.size && !this.closed)
					handleLowBuffer(position - this.size, this.buffer.length - this.size);
				ensureCapacity(position);
				this.buffer[index(position)] = data;
			}
			finally {
				unlock();
			}
		}
	}

	// Copies all buffered bytes without consuming them.
	public @NonNull ImmutableByteArray peekByteArray() throws IOException {
		final byte[] data = new byte[this.size];
		final int len = peek(0,data,0,this.size);
		return new ImmutableByteArray(data,0,len);
	}

	// Returns the byte at a logical position without consuming it, or -1 when the position is
	// negative or past the data even after a refill. Unlike get(), the byte is not masked, so it
	// is sign-extended and compares directly with a byte array entry, as matchSize() does.
	public int peek(@NonNegative int position) throws IOException {
		if (position < 0)
			return -1;
		try {
			lock();
			if (position >= this.size && !this.closed)
				handleLowBuffer(position - this.size, this.buffer.length - this.size);
			if (position >= this.size)
				return -1;
			else
				return this.buffer[index(position)];
		}
		finally {
			unlock();
		}
	}

	// Copies up to len bytes from position without consuming them, cut to what lies past position;
	// e.g. size 16, peek(14, 10) returns 2 bytes. A position beyond size gives null, and a
	// position equal to size gives an empty array.
	public byte @Nullable [] peek(final @NonNegative int position,final @NonNegative int len) throws IOException {
		try {
			lock();

			int adjLen = Math.min(len, this.size - position);
			if (adjLen < 0) {
				return null;
			}
			else {
				byte[] data = new byte[adjLen];
				peek(position,data,0,data.length);
				return data;
			}
		}
		finally {
			unlock();
		}
	}

	// Moves up to len bytes into out in at most two writes and returns how many moved, 0 when
	// empty. size and cursor change only after each write returns, so an IOException from out
	// leaves that run in the pipe. Writes happen while the lock is held.
	public int get(
		final @NonNull OutputStream out,
		@NonNegative int len
	) throws IOException{
		int totalRead = 0;
		try {
			lock();
			if (this.size < len && !this.closed)
				handleLowBuffer(len - this.size,this.buffer.length - this.size);
			len = Math.min(len,this.size);
			while (len > 0) {
				final int idx = index(0);
				final int toRead = Math.min(len,this.buffer.length - idx);
				if (toRead > 0) {
					out.write(this.buffer,idx,toRead);
					this.size -= toRead;
					this.cursor += toRead;
					len -= toRead;
					totalRead += toRead;
					if (this.cursor >= this.buffer.length)
						this.cursor = 0;
				}
			}
		}
		finally {
			unlock();
		}
		if (totalRead > 0)
			notifyListeners(3);
		return totalRead;
	}

	// Same as the stream variant, but copies into data at offset; fewer than len bytes are copied
	// when less is buffered.
	public int get(final byte @NonNull [] data,int offset,int len)
	throws IOException {
		int totalRead = 0;
		try {
			lock();
			if (this.size < len && !this.closed)
				handleLowBuffer(len - this.size,this.buffer.length - this.size);
			len = Math.min(len,this.size);
			while (len > 0) {
				final int idx = index(0);
				final int toRead = Math.min(len,this.buffer.length - idx);
				if (toRead > 0) {
					System.arraycopy(this.buffer,idx,data,offset,toRead);
					this.size -= toRead;
					this.cursor += toRead;
					len -= toRead;
					offset += toRead;
					totalRead += toRead;
					if (this.cursor >= this.buffer.length)
						this.cursor = 0;
				}
			}
		}
		finally {
			unlock();
		}
		if (totalRead > 0)
			notifyListeners(3);
		return totalRead;
	}

	// Blocks a reader until the pipe holds data or is closed; it only wakes if registered as a
	// listener, as newReadWaiter() does.
	public class ReadWaiter implements DataPipeListener
	{
		public synchronized int waitForMoreData()
		throws IOException {
			// The check and wait() run in this synchronized method and notify() needs the same
			// monitor, so a put between check and wait cannot be missed; the loop also absorbs
			// spurious wakeups. Returns the buffered count, or -1 once closed and drained.
			while (DataPipe.this.size == 0 && !DataPipe.this.closed) {
				try {
					this.wait();
				}
				catch (final InterruptedException e) {
					throw new IOException("Exception waiting for more data: " + e);
				}
			}
			if (DataPipe.this.size > 0)
				return DataPipe.this.size;
			else
				return -1;
		}
	
		@Override
		public synchronized void handleBufferUpdate(
			final DataPipe buffer,
			final int event
		) {
			// wake up when data was added or the pipe was closed
			if (event == 2 || event == 1)
				this.notify();
		}

	}

	// Returns a waiter already registered as a listener; it stays registered until passed to
	// removeListener().
	public @NonNull WriteWaiter newWriteWaiter() {
		WriteWaiter waiter = new WriteWaiter();
		this.addListener(waiter);
		return waiter;
	}
	
	public @NonNull ReadWaiter newReadWaiter() {
		ReadWaiter waiter = new ReadWaiter();
		this.addListener(waiter);
		return waiter;
	}
	
	// Blocks a writer until the array has free space, woken by the events that remove bytes.
	public class WriteWaiter implements DataPipeListener {
		public synchronized int waitForSpaceAvailable()
		throws IOException {
			// capacity() takes the pipe lock while this waiter's monitor is held. Returns the free
			// byte count once above zero.
			while (DataPipe.this.capacity() == 0) {
				try {
					this.wait();
				}
				catch (final InterruptedException e) {
					throw new IOException("Exception waiting for space available: " + e);
				}
			}
			return DataPipe.this.capacity();
		}
	
		@Override public synchronized void handleBufferUpdate(
			final DataPipe buffer,
			final int event
		) {
			// wake up when data was consumed, skipped or truncated
			if (
				event == 3
				|| event == 4
				|| event == 5
			) {
				this.notify();
			}
		}
	}

	// Discards up to len bytes like get(), without copying them or asking for a refill; listeners
	// get event 4.
	@SuppressWarnings("unused")
	public int skip(int len) throws IOException {
		int totalRead = 0;
		try {
			lock();
			len = Math.min(len,this.size);
			while (len > 0) {
				final int idx = index(0);
				final int toRead = Math.min(len,this.buffer.length - idx);
				if (toRead > 0) {
					this.size -= toRead;
					this.cursor += toRead;
					len -= toRead;
					totalRead += toRead;
					if (this.cursor >= this.buffer.length)
						this.cursor = 0;
				}
			}
		}
		finally {
			unlock();
		}
		if (totalRead > 0)
			notifyListeners(4);
		return totalRead;
	}

	// Copies len bytes starting pos bytes after cursor into data without consuming them, asking
	// the hook first if they are not all buffered. Returns the count, or -1 when pos lies past the
	// data. E.g. length 16, cursor 10, size 12, pos 2, len 8 copies slots 12-15 and then 0-3.
	@SuppressWarnings("unused")
	public int peek(
		int pos,
		final byte @NonNull [] data,
		int offset,
		int len
	) throws IOException{
		try {
			lock();
			if (this.size < pos + len && !this.closed) {
				handleLowBuffer(pos + len - this.size, this.buffer.length - this.size);
			}
			len = Math.min(len,this.size - pos);
			int totalRead = 0;

			if (len < 0)
				return -1;

			final int idx = index(pos);
			final int toRead = Math.min(len, this.buffer.length - idx);
			if (toRead > 0) {
				System.arraycopy(this.buffer, idx, data, offset, toRead);
				len -= toRead;
				offset += toRead;
				totalRead += toRead;
			}

			// The wrapped remainder always starts at slot 0.
			if (len > 0) {
				System.arraycopy(this.buffer, 0, data, offset, len);
				totalRead += len;
			}

			return totalRead;
		}
		finally {
			unlock();
		}
	}

	// Only shrinks: keeps the first newSize unread bytes and drops the newest, without taking the
	// lock. An emptied pipe restarts at slot 0. Returns the resulting size; a larger value changes
	// nothing and notifies nobody.
	@SuppressWarnings("unused")
	public int setSize(int newSize) {
		if (newSize < this.size) {
			this.size = newSize;
			if (this.size == 0)
				this.cursor = 0;
			notifyListeners(5);
		}
		return this.size;
	}

	// Appends one byte; false when closed, or full and not allowed to grow.
	public boolean put(final byte b) throws IOException {
		try {
			lock();
			if (this.closed)
				return false;
			if (!ensureCapacity(1))
				return false;
			this.buffer[index(this.size++)] = b;
		}
		finally {
			unlock();
		}
		notifyListeners(2);
		return true;
	}

	// Asks the refill hook to bring the buffered count up to size bytes; the shortfall passed is
	// zero or negative when enough is already there. Returns the hook's result, or false when
	// closed.
	public final boolean fillBuffer(final int size)
	throws IOException {
		if (!this.closed)
			return handleLowBuffer(size - this.size, this.buffer.length - this.size);
		else
			return false;
	}

	// Tests whether the bytes at pos match seq[offset..offset+len), refilling in two steps: first
	// enough to cover pos, then, only if the available prefix matches, the full length. E.g. size
	// 3, pos 0, len 5 with three matching bytes: matchSize gives 3, the pipe is filled toward 5
	// bytes and compared again.
	public boolean equals(
		final int pos,
		final byte @NonNull [] seq,
		final int offset,
		final int len
	) throws IOException {
		try {
			lock();
			fillBuffer(pos + 1);
			final int matchLen = matchSize(pos,seq,offset,len);
			if (matchLen == len)
				return true;
			else if (matchLen <= 0 || matchLen >= len)
				return false;
			else {
				fillBuffer(pos + len);
				return len == matchSize(pos,seq,offset,len);
			}
		}
		finally {
			unlock();
		}
	}

	// Compares seq with the buffered bytes from pos, limited to what is buffered; returns the
	// count compared when all match, -1 on a mismatch, and 0 or less when nothing lies past pos.
	protected int matchSize(
		int pos,
		final byte @NonNull [] seq,
		int offset,
		int len
	) throws IOException{
		len = Math.min(len,this.size - pos);
		boolean matches = true;
		// The comparison sits in the update clause, so it runs once per index before idx++, and
		// the condition stops at the first mismatch; the body is empty.
		for (
			int idx = 0;
			matches && idx < len;
			matches = (seq[offset++] == peek(pos++)), idx++
		);
		return matches ? len : -1;
	}

	public int size() {
		return this.size;
	}

	// Returns the first position where seq occurs in the buffered data, or -1; an empty seq
	// matches at 0.
	public int indexOf(final @NonNull byte seq[])
	throws IOException {
		try {
			lock();

			int found = -1;

			// Computed once, so bytes a refill adds during the scan do not extend it; e.g. size 10
			// and a 4-byte seq try positions 0 to 6.
			final int lastPossiblePos = this.size - seq.length;

			for (int idx = 0; -1 == found && idx <= lastPossiblePos; idx++) {
				if (equals(idx,seq,0,seq.length))
					found = idx;
			}

			return found;
		}
		finally {
			unlock();
		}
	}

	// Prints the whole array as hex, 16 slots per line, marking the cursor with '|' when empty or
	// '>' when holding data, and putting '<' after the newest byte. Each line also reports where
	// the sequence abcd first occurs and the array length, size, capacity and cursor.
	@Override public void debug(
		final @NonNull ActorContext ctx,
		final FormattedText.@NonNull FormattedTextWriter out,
		final @NonNull Level level
	) {
		int lineLength = 16;
		
		final StringBuffer sb = new StringBuffer(64);
		
		for (int i = 0; i < this.buffer.length; ) {
			for (int x = 0; x < lineLength && i < this.buffer.length; i++,x++) {
				char decoration = ' ';
				if (i == this.cursor && this.size == 0) {
					decoration = '|';
				}
				else if (i == this.cursor && this.size != 0) {
					decoration = '>';
				}

				sb.append(decoration);
				sb.append(StringUtil.toString(this.buffer[i] & 0xff,16,2));
				
				// Two tests because the end wraps: e.g. length 16, cursor 4, size 12 gives
				// index(12) = 0, which no i + 1 equals, so cursor + size = 16 marks slot 15.
				if (0 != this.size && (i + 1 == index(this.size) || i + 1 == this.cursor + this.size)) {
					sb.append('<');
				}
				else
					sb.append(' ');
			}
			
			try {
				out.println(sb.toString() + " -- " + indexOf("abcd".getBytes()) + " / buf=" + this.buffer.length + ",size=" + this.size + ",capacity=" + capacity() + ",cursor=" + this.cursor);
			} catch (IOException e) {
				// indexOf() and capacity() can fail on the lock; the exception is printed in place
				// of the line.
				out.printfln("$[1]",e);
			}

			sb.setLength(0);
		}

		if (this.buffer.length > lineLength)
			out.println();
	}

	// Reads from in until the pipe is full or closed. Blocking mode asks for the whole free space
	// each time; end of stream closes the pipe inside put(in, int), which ends the loop.
	// Non-blocking mode reads only what in.available() reports. Returns the bytes read.
	public int put(
		final InputStream in,
		final boolean blockingRead
	) throws IOException {
		try {
			lock();
			int totalRead = 0;
			if (blockingRead) {
				int cap;
				while ((cap = capacity()) > 0 && !isClosed()) {
					totalRead += put(in,cap);
				}
			}
			else {
				int avail;
				while (
					!isClosed()
					&& (capacity() > 0)
					&& ((avail = in.available()) > 0)
				) {
					totalRead += put(in,avail);
				}
			}
			return totalRead;
		}
		finally {
			unlock();
		}
	}

	// Reads up to len bytes from in straight into the free slots after trying to grow, with len
	// cut to the free space and runs split at the array end. End of stream closes the pipe so
	// readers see the end. Event 2 is sent while the lock is still held.
	public int put(
		final InputStream in,
		int len
	) throws IOException {
		try {
			lock();
			int totalWritten = 0;
			ensureCapacity(len);
			len = Math.min(capacity(), len);
			boolean eof = false;
			if (!this.closed && len > 0) {
				while (len > 0 && !eof) {
					final int idx = index(this.size);
					final int toWrite = Math.min(len, this.buffer.length - idx);
					if (toWrite > 0) {
						int written = in.read(this.buffer, idx, toWrite);
						// A negative count means end of stream; bytes read before it stay in the
						// pipe.
						if (written < 0) {
							eof = true;
						}
						else {
							this.size += written;
							len -= written;
							totalWritten += written;
						}
					}
				}

				if (totalWritten > 0) {
					notifyListeners(2);
				}

				if (eof) {
					close();
				}
			}
			return totalWritten;
		}
		finally {
			unlock();
		}
	}
	/*
	+----------------------------------------------------------------------+
	+ Self-test code.                                                      +
	+----------------------------------------------------------------------+
	*/
	public static void main(final String parms[]) {
		try (
			final ActorContext ctx = ActorContext.toCommandLineContext();
		){
			final FormattedText.FormattedTextWriter stdout = ctx.stdout();
			try {

				try (
					DataPipe b = new DataPipe(16);
				) {
					StringBuffer sb = new StringBuffer(128);
					b.debug(ctx,stdout,Level.INFO);
					for (int i = 0; i < 17; i++) {
						// The pipe is 16 bytes with no growth, so the 17th put fails and the line
						// shows sixteen 1s then a 0; the next loop shows x for its 17th read.
						boolean okay = b.put((byte)("0123456789abcdefghijklmn".charAt(i)));
						sb.append(okay ? '1' : '0');
						b.debug(ctx,stdout,Level.INFO);
					}
					System.out.println(sb.toString());
					sb.setLength(0);
					System.out.println();
					for (int i = 0; i < 17; i++) {
						b.debug(ctx,stdout,Level.INFO);
						int c = b.get();
						if (c != -1)
							sb.append((char)c);
						else
							sb.append('x');
					}
					System.out.println(sb.toString());
					sb.setLength(0);
					System.out.println();
					b.setSize(0);

					b.put("--------".getBytes());
					b.debug(ctx,stdout,Level.INFO);

					b.put("++++++++".getBytes());
					b.debug(ctx,stdout,Level.INFO);

					b.put("00000000".getBytes());
					b.debug(ctx,stdout,Level.INFO);

					b.put((byte)'1');
					b.debug(ctx,stdout,Level.INFO);
					System.out.println();

					System.out.print(StringUtil.toString("'" + new String(b.get(12)) + "'", 18,' '));
					b.debug(ctx,stdout,Level.INFO);
					System.out.print(StringUtil.toString("'" + new String(b.get(12)) + "'", 18,' '));
					b.debug(ctx,stdout,Level.INFO);
					System.out.print(StringUtil.toString("'" + new String(b.get(12)) + "'", 18,' '));
					b.debug(ctx,stdout,Level.INFO);
					System.out.println();

					b.setSize(0);
					b.put("01234567".getBytes());
					System.out.print(StringUtil.toString("",18,' '));
					b.debug(ctx,stdout,Level.INFO);

					b.put("ABCD".getBytes());
					System.out.print(StringUtil.toString("",18,' '));
					b.debug(ctx,stdout,Level.INFO);

					System.out.print(StringUtil.toString("'" + new String(b.get(8)) + "'", 18,' '));
					b.debug(ctx,stdout,Level.INFO);

					// Longer than the free space and growth is not allowed, so this put is
					// rejected and the pipe is unchanged.
					b.put("ZZZZZZZZZZZZZZZZZZZZZZZZZZZZZZZZZZZZZZZZZZZZZZZZZZZZZZZZZZZZZzZZZZZZZZ".getBytes());
					System.out.print(StringUtil.toString("",18,' '));
					b.debug(ctx,stdout,Level.INFO);

					b.put("EFGHIJKL".getBytes());
					System.out.print(StringUtil.toString("",18,' '));
					b.debug(ctx,stdout,Level.INFO);

					System.out.print(StringUtil.toString("'" + new String(b.get(8)) + "'", 18,' '));
					b.debug(ctx,stdout,Level.INFO);

					System.out.print(StringUtil.toString("'" + new String(b.get(8)) + "'", 18,' '));
					b.debug(ctx,stdout,Level.INFO);

					System.out.println();

					b.put("0123456789abcdef".getBytes());
					System.out.print(StringUtil.toString("",18,' '));
					b.debug(ctx,stdout,Level.INFO);

					System.out.print(StringUtil.toString("'" + new String(b.peek(0,16)) + "'", 18,' '));
					b.debug(ctx,stdout,Level.INFO);

					System.out.print(StringUtil.toString("'" + new String(b.peek(4,10)) + "'", 18,' '));
					b.debug(ctx,stdout,Level.INFO);

					System.out.print(StringUtil.toString("'" + new String(b.peek(14,10)) + "'", 18,' '));
					b.debug(ctx,stdout,Level.INFO);
					System.out.println();

					System.out.print(StringUtil.toString("",18,' '));
					b.debug(ctx,stdout,Level.INFO);

					System.out.print(StringUtil.toString("'" + new String(b.get(16)) + "'", 18,' '));
					b.debug(ctx,stdout,Level.INFO);

					System.out.print(StringUtil.toString("'" + new String(b.get(16)) + "'", 18,' '));
					b.debug(ctx,stdout,Level.INFO);
					System.out.println();

					b.put("0123456789abcdef".getBytes());
					System.out.print(StringUtil.toString("",18,' '));
					b.debug(ctx,stdout,Level.INFO);

					// Both sizes are accepted because neither is below the 16 buffered bytes; each
					// recopies the contents to slot 0.
					b.setBufferSize(17);
					System.out.print(StringUtil.toString("",18,' '));
					b.debug(ctx,stdout,Level.INFO);

					b.setBufferSize(16);
					System.out.print(StringUtil.toString("",18,' '));
					b.debug(ctx,stdout,Level.INFO);
				}
			}
			catch (Exception ex) {
				stdout.printfln("$[1]",ex);
			}
		}
	}
}
