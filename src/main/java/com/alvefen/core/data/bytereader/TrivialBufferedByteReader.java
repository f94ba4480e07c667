/*
 * Wraps a byte stream in a circular buffer and adds a single mark point with rollback on top of
 * plain reads. Without a mark, reads take bytes out of the buffer and refill it from the stream
 * only when it is empty. After mark(), reads only peek at the buffer position held by the mark
 * cursor, so the bytes stay buffered until commitRead() drops them or undoRead() rewinds to them.
 * The running offset follows both paths and is wound back on undo. A mark must be cleared by
 * commit or undo before another can be set.
 */
package com.alvefen.core.data.bytereader;

import com.alvefen.core.data.CircularByteBuffer;
import com.alvefen.core.data.MutableByteArray;
import com.alvefen.core.print.text.FormattedText;
import com.alvefen.core.print.text.IndentedText;
import com.alvefen.core.system.ActorContext;
import com.alvefen.core.util.Debuggable;
import com.alvefen.core.util.Level;
import com.alvefen.core.util.StringHelper;
import com.alvefen.core.util.StringUtil;

import java.io.IOException;

import org.checkerframework.checker.nullness.qual.NonNull;

public class TrivialBufferedByteReader implements BufferedByteReader, Debuggable {
	private final @NonNull ByteReaderStream reader;
	private final @NonNull CircularByteBuffer buffer;
	/**
	 * Number of bytes handed to callers, counting reads made under a mark; undoRead subtracts
	 * those again.
	 */
	private long offset = 0;

	public TrivialBufferedByteReader(@NonNull ByteReaderStream reader, int bufferCapacity) {
		this.reader = reader;
		buffer = new CircularByteBuffer(bufferCapacity, bufferCapacity);
	}
	
	/**
	 * Fills the buffer from the stream ahead of the first read; reads also refill on demand, so
	 * calling this first is not required.
	 */
	public void prime() throws IOException {
		buffer.tryWrite(reader);
	}

	@Override
	public int read() throws IOException {
		// No mark: consume from the buffer, refilling from the stream only once it is empty, and
		// count the byte unless end of stream (-1) came back.
		if (markCursor < 0) {
			if (!buffer.hasData())
				buffer.tryWrite(reader);
			int read = buffer.read();
			if (read >= 0)
				offset++;
			return read;
		}
		
		// With a mark, the wanted byte sits at buffer index markCursor, so the buffer must hold
		// markCursor+1 bytes; with markCursor 3 and 3 bytes buffered, it refills first and then
		// peeks index 3.
		if (buffer.size() < markCursor+1)
			buffer.tryWrite(reader);
		
		// Peeking leaves the byte in the buffer so undoRead can replay it; the cursor and offset
		// advance only when a byte came back.
		int read = buffer.peek(markCursor);
		if (read >= 0) {
			offset++;
			markCursor++;
		}
		
		return read;
	}

	@Override
	public long skip(long length) throws IOException {
		throw new IOException("Not implemented yet!");
	}
	
	@Override
	public int read(@NonNull byte[] data, int offset, int len) throws IOException {
		// Same two paths as the single-byte read: unmarked reads consume up to len bytes, marked
		// reads copy from buffer index markCursor onward without consuming.
		if (markCursor < 0) {
			if (!buffer.hasData())
				buffer.tryWrite(reader);
			int read = buffer.read(data, offset, len);
			this.offset += read;
			return read;
		}
		
		// Refills, asking for len more bytes, only when nothing lies at or past the cursor, so the
		// peek may return fewer than len bytes.
		if (buffer.size() < markCursor+1) 
			buffer.tryWrite(reader, len);
		
		int read = buffer.peek(markCursor, data, offset, len);
		if (read >= 0) {
			this.offset += read;
			markCursor += read;
		}
		
		return read;
	}

	@Override
	public long getOffset() {
		return offset;
	}

	@Override
	public void close() throws IOException {
		reader.close();	
	}
	
	/**
	 * -1 means no mark; otherwise it is the count of bytes read since mark(), all still held in
	 * the buffer.
	 */
	private int markCursor = -1;

	@Override
	public void mark() throws IOException {
		if (markCursor < 0) 
			markCursor = 0;
		else
			throw new IOException("Mark already set at " + this);
	}

	@Override
	public boolean hasMarkPoint() {
		return markCursor >= 0;
	}

	@Override
	public void undoRead() throws IOException {
		if (markCursor >= 0) {
			// The buffer was never consumed while marked, so rewinding only moves the offset back
			// and clears the cursor: marked at offset 8, then 6 bytes read gives 14, and undo
			// returns it to 8.
			this.offset -= markCursor;
			markCursor = -1;
		} else 
			throw new IOException("No mark set for " + this);		
	}

	@Override
	public void commitRead() throws IOException {
		if (markCursor >= 0) {
			// Removes from the buffer for good the markCursor bytes read since the mark; offset
			// already counts them, so it stays as is.
			buffer.skipFully(markCursor);
			markCursor = -1;
		} else
			throw new IOException("No mark set for " + this);
	}

	@Override
	public @NonNull String toString() {
		return new StringHelper("Reader").append("offset",offset).append("bufSize",buffer.size()).append("r",reader.toString()).append("mark", markCursor, markCursor >= 0).toString();
	}

	@Override
	public void debug(@NonNull ActorContext ctx, FormattedText.@NonNull FormattedTextWriter out, @NonNull Level level) {
		out.printfln("$[#1]",toString());		
		// Buffer contents are printed indented beneath the summary line, and only when the buffer
		// holds bytes.
		if (buffer.size() > 0)
			try (FormattedText.FormattedTextWriter indent = out.start(IndentedText.format)) {
				buffer.debug(ctx, indent, level);
			}
	}

	public static void main(String[] args) {
		try (@NonNull ActorContext ctx = ActorContext.toCommandLineContext()) {
			FormattedText.@NonNull FormattedTextWriter stdout = ctx.stdout();
			try {
				@NonNull MutableByteArray data = new MutableByteArray(100);
				try (TrivialBufferedByteReader r = new TrivialBufferedByteReader(data.openReader(),16)) {
					
					for (int idx = 0; idx<100; ++idx)
						data.write(idx);
					
					stdout.printfln("$[#1 (sf='%-8s')(fg='green')] $[#2(fg='white')]", "init", r);
					
					// Demo trace: two 4-byte reads reach offset 8, mark plus three 2-byte reads
					// reach 14, undo returns to 8, a new mark and two 2-byte reads reach 12 and
					// are committed, then 12 more bytes are read.
					stdout.printfln("$[#1 (sf='%-8s')(fg='green')] $[#3(hex)] $[#2(fg='white')]", "r4", r, r.readFully(4));
					stdout.printfln("$[#1 (sf='%-8s')(fg='green')] $[#3(hex)] $[#2(fg='white')]", "r4", r, r.readFully(4));
					r.debug(ctx,stdout,Level.FINE);
					stdout.println();
							
					r.mark();
					stdout.printfln("$[#1 (sf='%-8s')(fg='green')] $[#2(fg='white')]", "mark", r);
					r.debug(ctx,stdout,Level.FINE);
					stdout.println();
					
					stdout.printfln("$[#1 (sf='%-8s')(fg='green')] $[#3(hex)] $[#2(fg='white')]", "r2", r, r.readFully(2));
					stdout.printfln("$[#1 (sf='%-8s')(fg='green')] $[#3(hex)] $[#2(fg='white')]", "r2", r, r.readFully(2));
					stdout.printfln("$[#1 (sf='%-8s')(fg='green')] $[#3(hex)] $[#2(fg='white')]", "r2", r, r.readFully(2));
					r.debug(ctx,stdout,Level.FINE);
					stdout.println();
					
					r.undoRead();
					stdout.printfln("$[#1 (sf='%-8s')(fg='green')] $[#2(fg='white')]", "rollback", r);
					r.debug(ctx,stdout,Level.FINE);
					stdout.println();
					
					r.mark();
					stdout.printfln("$[#1 (sf='%-8s')(fg='green')] $[#2(fg='white')]", "mark", r);
					r.debug(ctx,stdout,Level.FINE);
					stdout.println();
					
					stdout.printfln("$[#1 (sf='%-8s')(fg='green')] $[#3(hex)] $[#2(fg='white')]", "r2", r, r.readFully(2));
					stdout.printfln("$[#1 (sf='%-8s')(fg='green')] $[#3(hex)] $[#2(fg='white')]", "r2", r, r.readFully(2));
					r.debug(ctx,stdout,Level.FINE);
					stdout.println();
					
					r.commitRead();
					stdout.printfln("$[#1 (sf='%-8s')(fg='green')] $[#2(fg='white')]", "commit", r);
					r.debug(ctx,stdout,Level.FINE);
					stdout.println();
					
					stdout.printfln("$[#1 (sf='%-8s')(fg='green')] $[#3(hex)] $[#2(fg='white')]", "r2", r, r.readFully(2));
					stdout.printfln("$[#1 (sf='%-8s')(fg='green')] $[#3(hex)] $[#2(fg='white')]", "r10", r, r.readFully(10));
					r.debug(ctx,stdout,Level.FINE);
					
				}
				
			} catch (Exception e) {
				stdout.printfln("$[#1]",StringUtil.toString(e));
			}

		}
	}
}
