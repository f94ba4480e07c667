/*
 * Keeps a FIFO of bytes in a ring array: cursor is the array index of the oldest byte and size is
 * the count of stored bytes. Logical positions 0..size-1 map to array slots through index(), which
 * wraps once. Writes append after the newest byte. Before writing, ensureCapacity can grow the
 * array in whole multiples of its current length, capped by maxBufferSize when that is above zero.
 * Reads, peeks and skips all go through the same position arithmetic, and a read either commits by
 * advancing cursor and shrinking size or, for a peek, leaves both untouched.
 */
package com.alvefen.core.data;

import com.alvefen.core.print.text.FormattedText;
import com.alvefen.core.print.text.HexDump;
import com.alvefen.core.print.text.IndentedText;
import com.alvefen.core.system.ActorContext;
import com.alvefen.core.util.Debuggable;
import com.alvefen.core.util.Level;
import com.alvefen.core.util.MathUtil;
import com.alvefen.core.util.StringHelper;
import com.alvefen.core.util.StringUtil;

import java.io.EOFException;
import java.io.IOException;

import org.checkerframework.checker.index.qual.NonNegative;
import org.checkerframework.checker.index.qual.Positive;
import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * Invariant: 0 <= size <= buffer.length and 0 <= cursor < buffer.length. Whenever size drops to
 * zero, cursor is reset to 0.
 */
public class CircularByteBuffer implements ByteBuffer, Debuggable {
	private @NonNull byte[] buffer;
	private @NonNegative int cursor = 0;
	private @NonNegative int size = 0;
	/**
	 * Zero means no upper bound on growth; a positive value caps the array length that
	 * ensureCapacity may allocate.
	 */
	private final @NonNegative int maxBufferSize;
	
	public CircularByteBuffer(@Positive int size) {
		assert size > 0;
		this.buffer = new byte[size];
		this.maxBufferSize = 0;
	}
	
	public CircularByteBuffer(@NonNegative int size, @NonNegative int maxBufferSize) {
		assert size > 0;
		assert size > 0;
		this.buffer = new byte[size];
		this.maxBufferSize = maxBufferSize;
	}
	
	/**
	 * A single subtraction is enough because cursor < buffer.length and callers pass pos <= size
	 * <= buffer.length. For example, with length 16, cursor 14 and pos 3, slot 17 maps to 1.
	 */
	private final int index(@NonNegative int pos) {
		int idx = cursor+pos;
		if (idx >= buffer.length)
			idx-=buffer.length;
		return idx;
	}
	
	/**
	 * Free slots, not total array length.
	 */
	public final @NonNegative int capacity() {
		return buffer.length - size;
	}

	public boolean hasData() {
		return size > 0;
	}

	public @NonNegative int size() {
		return size;
	}

	public @NonNegative int getMaximumBufferSize() {
		return maxBufferSize;
	}
	
	/**
	 * Grows to a multiple of the current length, limited by maxBufferSize. The live bytes are
	 * copied in logical order to the start of the new array, so cursor can reset to 0. Returns
	 * whether enough room exists afterwards, which can be false when the cap prevents growth.
	 */
	private boolean ensureCapacity(@NonNegative int desiredCapacity) {
		int capacity = buffer.length - size;
		if (capacity < desiredCapacity) {
			int proposedSize = MathUtil.divideAndRound(size + desiredCapacity, buffer.length)*buffer.length;
			if (maxBufferSize > 0)
				proposedSize = Math.min(proposedSize,maxBufferSize);
			if (proposedSize > buffer.length) {
				byte[] newData = new byte[proposedSize];				
				peek(0,newData,0,size);
				buffer = newData;
				cursor = 0;				
			}
		}
		return buffer.length - size >= desiredCapacity;
	}

	/**
	 * Drops bytes from the newest end, since cursor is unchanged. A newSize at or above size
	 * changes nothing, and the current size is returned either way.
	 */
	public int reduceSize(int newSize) {
		if (newSize < size) {
			size = newSize;
			if (size == 0)
				cursor = 0;
		}
		return size;
	}

	public void clear() {
		cursor = 0;
		size = 0;
	}

	public boolean tryWrite(int b) {
		if (ensureCapacity(1)) {
			// Logical position size is the slot just past the newest byte.
			buffer[index(size++)] = (byte) b;
			return true;
		} else
			return false;
	}
		

	/**
	 * A position past the stored bytes gives -1 instead of blocking, because nothing else can fill
	 * this buffer during the call.
	 */
	public int peek(@NonNegative int position) {
		if (position < 0)
			throw new IllegalStateException("Pos is " + position);
		
		if (position < size)
			return buffer[index(position)] & 0xff;
		else
			return -1; // Does not make sense to wait
	}

	@Override
	public int read() {
		if (size > 0) {
			// Masking turns the signed byte into 0..255, so -1 stays free to mean empty.
			int b = buffer[cursor++] & 0xff;
			size--;
			// Wraps at the array end, and also resets to 0 when empty so the next write starts at
			// the array start.
			if (size == 0 || cursor >= buffer.length)
				cursor = 0;
			return b; 
		} else
			return -1; // Does not make sense to wait
	}

	@Override
	public void write(int value) throws EOFException {
		if (!tryWrite(value))
			throw new EOFException("Cannot write 1 byte(s) from " + this);
	}
		

	public @NonNegative int peekFully(@NonNegative int offset) throws EOFException {
		int read = peek(offset);
		if (read >= 0)
			return read;
		throw new EOFException("Cannot peek at 1+" + offset + " byte(s) from " + this);
	}

	@Override
	public int readFully() throws EOFException {
		int read = read();
		if (read >= 0)
			return read;
		throw new EOFException("Cannot read 1 byte(s) from " + this);
	}

	public int tryWrite(@NonNull byte[] data) {
		return tryWrite(data, 0, data.length);
	}

	/**
	 * len is clamped to the bytes available after position, so a request of 100 against 13 stored
	 * bytes at position 0 returns 13.
	 */
	public @NonNull ByteArray peek(@NonNegative int position, @NonNegative int len) {
		len = Math.min(len,size-position);
		if (len <= 0)
			return new ImmutableByteArray();
		
		byte[] data = new byte[len];
		int read = peek(position,data,0,len);
		assert read == len;
		return new ImmutableByteArray(data);
	}

	/**
	 * Clamps to size, so an empty buffer yields an empty array rather than an error.
	 */
	public @NonNull ByteArray read(@Positive int len) {
		len = Math.min(len,size);
		byte[] data = new byte[len];
		int read = read(data, 0, len);
		assert read == len;
		return new ImmutableByteArray(data);
	}

	/**
	 * All-or-nothing: when the room cannot be made, nothing is written and EOFException is thrown.
	 */
	public void write(@NonNull byte[] data) throws IOException {
		if (ensureCapacity(data.length)) {
			int written = tryWrite(data);
			if (written == data.length)
				return;			
		}
		throw new EOFException("Cannot write " + data.length + " byte(s) at " + this);
	}

	public @NonNull ByteArray peekFully(@NonNegative int position, @NonNegative int len) throws IOException {		
		// Checks availability first, so a failed peek neither allocates nor returns a partial
		// result.
		if (len <= size - position) {
			byte[] data = new byte[len];
			int read = peek(position, data, 0, data.length);
			if (read == len)
				return new ImmutableByteArray(data);
		}
		throw new EOFException("Cannot peek " + position+"+"+len + " byte(s) at " + this);
	}

	@Override
	public @NonNull ByteArray readFully(@NonNegative int len) throws IOException {
		if (len <= size) {
			byte[] data = new byte[len];
			int read = read(data, 0, data.length);
			if (read == len)
				return new ImmutableByteArray(data);
		}
		throw new EOFException("Cannot read " + len + " byte(s) at " + this);
	}

	/**
	 * Partial write: after trying to grow, it copies as much as fits, at most two copies, one up
	 * to the array end and one from slot 0. Returns the count written. For example, with 16 slots
	 * and 3 free, a 7-byte request writes 3.
	 */
	public @NonNegative int tryWrite(@NonNull byte[] b,@NonNegative int off, @NonNegative int len) {
		int totalWritten = 0;
		
		ensureCapacity(len);
		len = Math.min(len,capacity());
		
		while (len > 0) {
			int idx = index(size);
			// buffer.length - idx is at least 1, so each pass makes progress.
			int toWrite = Math.min(len, buffer.length - idx);
			if (toWrite > 0) {
				System.arraycopy(b, off, buffer, idx, toWrite);
				size += toWrite;
				len -= toWrite;
				off += toWrite;
				totalWritten += toWrite;
			}
		}
		
		return totalWritten;
	}

	@Override
	public void write(@NonNull byte[] b, int off, int len) throws IOException {
		if (ensureCapacity(len)) {
			int written = tryWrite(b,off,len);
			if (written == len)
				return;
			throw new EOFException("Failed to write " + len + " byte(s) at " + this);
		}
		throw new EOFException("Cannot write " + len + " byte(s) at " + this);
	}
	
	/**
	 * Shared body of peek and read. It copies up to len bytes starting at the given logical
	 * position, in at most two segments around the wrap. Only when commit is true does it consume
	 * them, moving cursor to the slot after the last byte read.
	 */
	protected int getBytes(@NonNegative int position, @NonNull byte[] data, @NonNegative int off, @NonNegative int len, boolean commit) {
		len = Math.min(len,size-position);
		
		int totalRead = 0;
		while (len > 0) {
			int idx = index(position);
			int toRead = Math.min(len, buffer.length - idx);
			if (toRead > 0) {
				System.arraycopy(buffer, idx, data, off, toRead);
				len -= toRead;
				off += toRead;
				totalRead += toRead;
				position+=toRead;
			}
		}
		
		// Committed reads always start at position 0, so position now equals totalRead and
		// index(position) is the new oldest byte.
		if (commit) {
			size -= totalRead;
			cursor = index(position);
			if (size == 0 || cursor >= buffer.length)
				cursor = 0;
		}
		return totalRead;
	}
	
	public int peek(@NonNegative int position,@NonNull byte[] b, @NonNegative int off, @NonNegative int len) {
		return getBytes(position, b, off, len, false);
	}

	@Override
	public int read(@NonNull byte[] data, @NonNegative int off, @NonNegative int len) {
		return getBytes(0,data,off,len,true);
	}

	@Override
	public long skip(long length) throws IOException {
		assert length <= Integer.MAX_VALUE;
		return skip((int)length);
	}	
	
	/**
	 * Clamps to size, so skipping more than is stored just empties the buffer and returns the
	 * smaller count.
	 */
	public int skip(@NonNegative int len) {
		len = Math.min(len,size);
		cursor = index(len);
		size -= len;
		if (size == 0)
			cursor = 0;
		return len;
	}

	public void skipFully(@NonNegative int len) throws EOFException {
		if (len <= size()) {
			int skipped = skip(len);
			if (skipped == len)
				return;
		}
		throw new EOFException("Unable to skip " + len + " byte(s) at " + this); 
	}

	/**
	 * Fills only the existing free space straight from the reader, without growing. It stops after
	 * the first read that returns less than asked, including the end of the data.
	 */
	public int tryWrite(@NonNull ByteReader in) throws IOException {		
		int totalWritten = 0;		
		
		int len = capacity();
				
		boolean done = false;
		while (len > 0 && !done) {
			int idx = index(size);
			int toWrite = Math.min(len, buffer.length - idx);
			if (toWrite > 0) {
				int written = in.read(buffer,idx,toWrite);
				if (written > 0) { 
					size += written;
					len -= written;				
					totalWritten += written;
				}
				// Stop after a short read
				if (written != toWrite)
					done = true;
			}
		}
		
		return totalWritten;
	}

	/**
	 * Unlike the single-argument form, this may grow the array first. It keeps reading through
	 * short reads and stops only when a read returns zero or less or len bytes have arrived.
	 */
	public int tryWrite(@NonNull ByteReader in,int len) throws IOException {		
		int totalWritten = 0;		
		
		ensureCapacity(len);
		len = Math.min(capacity(), len);
				
		boolean done = false;
		while (len > 0 && !done) {
			int idx = index(size);
			int toWrite = Math.min(len, buffer.length - idx);
			if (toWrite > 0) {
				int written = in.read(buffer,idx,toWrite);
				if (written > 0) { 
					size += written;
					len -= written;				
					totalWritten += written;
				} else
					done = true;
			}
		}
		
		return totalWritten;
	}	

	public boolean matches(int pos, byte[] seq, int off, int len) {
		int matchLen = matchSize(pos, seq, off,len);
		return matchLen == len;
	}
	
	/**
	 * Compares up to len bytes, clamped to what is stored after pos. Returns that clamped length
	 * on a full match, otherwise -1. With size 3, pos 1 and len 4 it can return 2, which matches()
	 * then rejects because 2 != 4.
	 */
	protected int matchSize(int pos, byte[] seq, int off, int len) {
		len = Math.min(len,size-pos);
		boolean matches = true;
		int idx = 0;
		while (matches && idx < len) {
			matches = (seq[off++] & 0xff) == peek(pos++);
			idx++;
		}
		
		if (matches)
			return len;
		return -1;
	}
	
	/**
	 * Tries every start from 0 to size - b.length and returns the first match or -1. An empty
	 * pattern matches at 0.
	 */
	public int indexOf(@NonNull byte[] b) {
		// For larger B arrays we should use a different algorithm, but this is good enough for small arrays
		int found = -1;
		int pos = 0;
		int lastPossiblePos = size - b.length;
		while (-1 == found && pos <= lastPossiblePos) {
			if (matches(pos, b, 0, b.length))
				found = pos;
			pos++;
		}
		
		return found;
	}
	
	@Override
	public @NonNull String toString() {
		return new StringHelper(getClass())
				.append("size",size)
				.append("capacity",capacity())
				.append("cursor",cursor)
				.append("maxSize",maxBufferSize,maxBufferSize > 0)
				.toString();
	}

	@Override
	public void debug(@NonNull ActorContext ctx, FormattedText.@NonNull FormattedTextWriter out, @NonNull Level level) {	
		// Reads size once so both dump segments use the same count.
		int size = this.size; // To freeze things for debugging.
		out.printfln("$[#1]", toString());
		if (size > 0)
			try (FormattedText.FormattedTextWriter indent = out.start(IndentedText.format);
					HexDump.HexDumpWriter hexDump = indent.start(HexDump.format)) {
				// The first segment runs from cursor to the array end; the second holds the
				// wrapped remainder from slot 0. Dump positions are array indices, not logical
				// positions.
				int toWrite = Math.min(size,buffer.length-cursor);
				if (toWrite > 0) {
					hexDump.setPosition(cursor);
					hexDump.write(HexDump.Mode.active,buffer,cursor,toWrite);
				}
				
				toWrite = size - toWrite;
				if (toWrite > 0) {
					hexDump.setPosition(0);
					hexDump.write(HexDump.Mode.active, buffer, 0, toWrite);
				}
			}
	}

	
	/**
	 * Exercises the buffer with a fixed 16-byte array that cannot grow. The 26-letter write stores
	 * only the first 16 letters, so later writes accept only as many bytes as reads have freed.
	 */
	public static void main(String[] parms) {
		try (ActorContext ctx = ActorContext.toCommandLineContext()) {			
			FormattedText.@NonNull FormattedTextWriter out = ctx.stdout();
			
			try {
				CircularByteBuffer b = new CircularByteBuffer(16,16);		
				b.debug(ctx, out, Level.FINE);				
				out.println();
					
				b.tryWrite("ABCDEFGHIJKLMNOPQRSTUVWXYZ".getBytes());
				b.debug(ctx, out,Level.INFO);
				out.println();
	
				out.printfln("Read three bytes: $[#1]",b.read(3));
				b.debug(ctx,out,Level.INFO);
				out.println();
				
				out.printfln("Write 6 bytes, expecting $[#1] = 3",b.tryWrite("0123456".getBytes()));
				b.debug(ctx,out,Level.INFO);
				out.println();
				
				out.printfln("Read two bytes ($[#1(hex)]) and write 2",b.read(2),b.tryWrite("34".getBytes()));
				b.debug(ctx,out,Level.INFO);
				out.println();
				
				out.printfln("Peek all bytes ($[#1(hex)])",b.peek(0, 100));
				b.debug(ctx,out,Level.INFO);
				out.println();
				
				out.printfln("Read all bytes ($[#1(hex)])",b.read(100));
				b.debug(ctx,out,Level.INFO);
				out.println();

				out.printfln("Read all bytes ($[#1(hex)])",b.read(100));
				b.debug(ctx,out,Level.INFO);
				out.println();

				out.printfln("Clear the buffer");
				b.debug(ctx,out,Level.INFO);
				b.clear();
				out.println();
			} catch (Exception ex) {
				out.printfln("$[#1]", StringUtil.toString(ex));
			}
		}
	}
}
