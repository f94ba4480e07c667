/*
 * Wraps a ByteReaderStream with a circular buffer so a caller can set a mark, read ahead, and then
 * either rewind to the mark or commit what was read. With no mark set, reads drain any bytes left
 * in the buffer before going to the underlying reader. With a mark set, markCursor counts the
 * bytes read since the mark: bytes already in the buffer are replayed with peek, and new bytes
 * from the reader are appended to the buffer. undoRead steps offset back by markCursor and leaves
 * the buffer alone, so those bytes are read again, while commitRead drops them. Calls go mark,
 * reads, then one of undoRead or commitRead, and indexOf and startsWith rely on this cycle.
 */
package com.alvefen.core.data.bytereader;

import com.alvefen.core.data.ByteArray;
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

public class CircularBufferByteReader
implements BufferedByteReader, Debuggable {
	private final @NonNull ByteReaderStream reader;
	private final @NonNull CircularByteBuffer buffer;
	/**
	 * Logical position of the next byte for callers. It rises with each byte returned or skipped
	 * and falls back by markCursor on undoRead, so it can lag the reader's own position while
	 * bytes sit in the buffer.
	 */
	private long offset=0L;
	/**
	 * Is -1 when no mark is set. Otherwise it is the number of bytes read since mark(), which is
	 * also the buffer index of the next byte to replay, because the buffer's head stays at the
	 * mark until commitRead.
	 */
	private int markCursor=-1;

	public CircularBufferByteReader(@NonNull ByteReaderStream reader, int bufferCapacity){
		this.reader=reader;
		// The buffer's maximum size also caps how far indexOf searches.
		this.buffer=new CircularByteBuffer(bufferCapacity, bufferCapacity);
	}
	
	@Override
	public int read() 
	throws IOException {
		if(markCursor<0) {
			// Bytes left in the buffer by an undoRead come before anything new from the reader.
			if(buffer.hasData()) {
				offset+=1L;
				return buffer.readFully();
			}
			
			int out=reader.read();
			if(out>=0) {
				++offset;
				return out;
			}
			return -1;
		}

		// Example: after a mark, two reads and undoRead, a new mark finds size 2 and markCursor 0,
		// so the next two reads replay buffer entries 0 and 1 before the reader is asked again.
		if(buffer.size()>markCursor) {
			int out=buffer.peek(markCursor++);
			++offset;
			return out;
		}

		// Past the buffered bytes, a new byte is also stored so undoRead can replay it; a -1 from
		// the reader is passed through without changing any state.
		int out=reader.read();
		if(out>=0) {
			offset+=1L;
			markCursor+=1;
			buffer.write(out);
		}
		
		return out;
		
	}
	
	
	@Override
	public long skip(long length) 
	throws IOException{
		// The count is cast to int, and the assert only runs when assertions are enabled.
		assert length<=Integer.MAX_VALUE;
		int len=(int)length;
		
		int out=0;
		if(markCursor<0) {
			// Buffered bytes are skipped first, and only the remainder is passed to the reader;
			// the result is the sum of both.
			int bufRead=buffer.skip(len);
			if(bufRead>=0) {
				offset+=(long)bufRead;
				len-=bufRead;
				out=bufRead;
			}
			if(len>0) {
				bufRead=(int)reader.skip(len);
				if(bufRead>=0) {
					offset+=(long)bufRead;
					out+=bufRead;
				}
				
			}
			return out;
		}
		
		// Only the buffered bytes past the mark cursor can be skipped from the buffer
		int bufRead=Math.min(buffer.size()-markCursor, len);
		if(bufRead>=0) {
			offset +=(long)bufRead;
			out+=bufRead;
			len-=bufRead;
			markCursor+=bufRead;
			
		}
		// Under a mark, bytes beyond the buffer are actually read into a scratch array and
		// appended, because undoRead must be able to replay skipped bytes too. A short read from
		// the reader makes the total smaller than length.
		if(len>0) {
			byte data[] = new byte[len];
			bufRead=reader.read(data, 0, len);
			if(bufRead>=0) {
				offset +=(long)bufRead;
				out+=bufRead;
				buffer.write(data, 0, bufRead);
				markCursor+=bufRead;
			}
			
		}
		return out;
	}
	
	@Override
	public int read(
			@NonNull byte[] data,
			int offset,
			int len) 
	throws IOException{
		int out=0;
		if(markCursor<0) {
			int bufRead=buffer.read(data, offset,len);
			if(bufRead>=0) {
				this.offset+=(long)bufRead;
				offset+=bufRead;
				len-=bufRead;
				out=bufRead;
			}
			// The reader fills from the shifted offset. -1 is returned only when neither source
			// gave a byte, so a partly filled array reports its count even at end of data.
			if(len>0) {
				bufRead=reader.read(data, offset,len);
				if(bufRead>=0) {
					this.offset+=(long)bufRead;
					out+=bufRead;
				}
				else if(out==0)
					return -1;
			}
			return out;
		}
		
		// Buffered bytes from markCursor on are copied without being removed.
		int bufRead=buffer.peek(markCursor,data, offset,len);
		if(bufRead>=0) {
			this.offset+=(long)bufRead;
			out+=bufRead;
			offset+=bufRead;
			len-=bufRead;
			markCursor+=bufRead;
			
		}
		if(len>0) {
			bufRead=reader.read(data, offset,len);
			if(bufRead>=0) {
				this.offset+=(long)bufRead;
				out+=bufRead;
				// The bytes just read into data are appended from the same position, keeping the
				// buffer a copy of everything read since the mark.
				buffer.write(data, offset, bufRead);
				markCursor+=bufRead;
			}
			else if(out==0)
				return -1;
		}
		return out;
		
	}
	
	/**
	 * Byte-at-a-time variant built on read(), so it follows the same mark rules. It returns -1
	 * only if the first read hits the end, and 0 when len is 0.
	 */
	public int oldRead(@NonNull byte[] data, int offset, int len) 
	throws IOException{
		int out=0;
		int c = 0;
		while(len>0 && (c=read())>=0) {
			data[offset++]=(byte)c;
			len--;
			out++;
		}
		if(c<0 && out==0)
			return -1;
		return out;
		
	}

	@Override
	public long getOffset() {
		return offset;
	}

	@Override
	public void close() throws IOException {
		reader.close();
	}

	@Override
	public void mark() throws IOException {
		// A second mark would lose the count of bytes to replay, so nesting is refused.
		if(markCursor<0) {
			markCursor=0;
			return;
		}
		throw new IOException("Mark already set at "+this);
	}

	@Override
	public boolean hasMarkPoint() {
		return markCursor>=0;
	}

	@Override
	public void undoRead() throws IOException {
		if(markCursor>=0) {
			// Example: at offset 8, three marked reads give offset 11 and markCursor 3; undo
			// returns to 8 and leaves the three bytes buffered to be read again.
			offset-=(long)markCursor;
			markCursor=-1;
			return;
		}
		throw new IOException("No mark set for "+this);
	}

	@Override
	public void commitRead() throws IOException {
		if(markCursor>=0) {
			// The marked bytes are the buffer's first markCursor entries, so dropping them leaves
			// only bytes not yet read.
			buffer.skipFully(markCursor);
			markCursor=-1;
			return;
		}
		throw new IOException("No mark set for "+this);
	}

	public enum SearchResult {
		found,
		notFound,
		/**
		 * The data ended before the comparison could be decided.
		 */
		endOfData
	}

	/**
	 * Reads up to match.length() bytes and compares them with match, stopping at the first
	 * mismatch. The bytes read stay consumed, so callers probe under mark() and undoRead().
	 */
	public @NonNull SearchResult startsWith(@NonNull ByteArray match) throws IOException {
		for (int idx = 0, len = match.length(); idx < len; idx++) {
			int read = read();
			if (read < 0)
				return SearchResult.endOfData;
			if (read != match.getByte(idx))
				return SearchResult.notFound;
		}
		return SearchResult.found;
	}

	/**
	 * Looks for match in the next maxLen bytes (at most the buffer's maximum size) and returns its
	 * distance from the current offset, or -1. The search reads under a mark of its own, so no
	 * mark may be set. Without consume the reader stays where it was; with consume it moves past
	 * the match, or past the bytes searched when there is none.
	 */
	public int indexOf(@NonNull ByteArray match, int maxLen, boolean consume) throws IOException {
		int limit = Math.min(maxLen, buffer.getMaximumBufferSize());
		mark();
		// Marked reads keep the bytes in the buffer, which starts at the mark.
		while (markCursor < limit && read() >= 0) {
		}
		// Equals the bytes actually read, which is less than limit if the data ended first.
		int searched = markCursor;
		int found = buffer.indexOf(match.getBytes());
		// Example: with 10 bytes read and a 3-byte match at index 8, 8+3 exceeds 10, so a hit that
		// runs past the searched bytes counts as not found.
		if (found + match.length() > searched)
			found = -1;
		// The reader is rewound before skipFully, so consume advances through the unmarked path,
		// which drops the buffered bytes.
		undoRead();
		if (consume)
			skipFully(found < 0 ? searched : found + match.length());
		return found;
	}

	@Override
	public @NonNull String toString() {
		return new StringHelper("Reader")
			.append("offset", offset)
			.append("bufSize", buffer.size())
			.append("r", reader.toString())
			.append("mark", markCursor,markCursor>=0)
			.toString();
	}
	
	@Override
	public void debug(@NonNull ActorContext ctx, FormattedText.@NonNull FormattedTextWriter out, @NonNull Level level) {
		// Prints the summary line, then the buffered bytes indented when any are held.
		out.printfln("$[#1]",toString());
		if(buffer.size()>0) {
			try (FormattedText.FormattedTextWriter indent = out.start(IndentedText.format)){
				buffer.debug(ctx, indent, level);
			}
		}
	}
	
	/**
	 * Demonstration over a 100-byte array holding 0 to 99, matching the bytes 96, 97 and 98 with a
	 * 256-byte buffer. It reads, marks, replays after undoRead, commits, searches with indexOf,
	 * steps one byte at a time with startsWith under mark and undoRead, and finally skips.
	 */
	public static void main(String[] args) {
		try(ActorContext ctx = ActorContext.toCommandLineContext()){
			FormattedText.@NonNull FormattedTextWriter stdout = ctx.stdout();
			try {
				@NonNull MutableByteArray data=new MutableByteArray(100);
				@NonNull MutableByteArray match=new MutableByteArray(3);
				
				try(CircularBufferByteReader r=new CircularBufferByteReader(data.openReader(), 256)){
					for(int idx=0;idx<100;idx++)
						data.write(idx);
					for(int idx=0;idx<3;idx++)
						match.write(idx+96);
					
					stdout.printfln("$[#1 (sf='%-8s')(fg='green')] $[#2(fg='white')]", "init",r);
					stdout.printfln("$[#1 (sf='%-8s')(fg='green')] $[#3(hex)] $[#2(fg='white')]", "r4",r,r.readFully(4));
					stdout.printfln("$[#1 (sf='%-8s')(fg='green')] $[#3(hex)] $[#2(fg='white')]", "r4",r,r.readFully(4));
					r.debug(ctx,stdout,Level.FINE);
					stdout.println();
					
					r.mark();
					stdout.printfln("$[#1 (sf='%-8s')(fg='green')] $[#2(fg='white')]", "mark",r);
					r.debug(ctx,stdout,Level.FINE);
					stdout.println();
					
					stdout.printfln("$[#1 (sf='%-8s')(fg='green')] $[#3(hex)] $[#2(fg='white')]", "r2",r,r.readRawByteArray(2));
					stdout.printfln("$[#1 (sf='%-8s')(fg='green')] $[#3(hex)] $[#2(fg='white')]", "r2",r,r.readRawByteArray(2));
					stdout.printfln("$[#1 (sf='%-8s')(fg='green')] $[#3(hex)] $[#2(fg='white')]", "r2",r,r.readRawByteArray(2));
					r.debug(ctx,stdout,Level.FINE);
					stdout.println();
					
					r.undoRead();
					stdout.printfln("$[#1 (sf='%-8s')(fg='green')] $[#2(fg='white')]", "rollback",r);
					r.debug(ctx,stdout,Level.FINE);
					stdout.println();
					
					r.mark();
					stdout.printfln("$[#1 (sf='%-8s')(fg='green')] $[#2(fg='white')]", "mark",r);
					r.debug(ctx,stdout,Level.FINE);
					stdout.println();
					
					stdout.printfln("$[#1 (sf='%-8s')(fg='green')] $[#3(hex)] $[#2(fg='white')]", "r2",r,r.readRawByteArray(2));
					stdout.printfln("$[#1 (sf='%-8s')(fg='green')] $[#3(hex)] $[#2(fg='white')]", "r2",r,r.readRawByteArray(2));
					r.debug(ctx,stdout,Level.FINE);
					stdout.println();
					
					r.commitRead();
					stdout.printfln("$[#1 (sf='%-8s')(fg='green')] $[#2(fg='white')]", "commit",r);
					r.debug(ctx,stdout,Level.FINE);
					stdout.println();
					
					stdout.printfln("$[#1 (sf='%-8s')(fg='green')] $[#3(hex)] $[#2(fg='white')]", "r2",r,r.readRawByteArray(2));
					stdout.printfln("$[#1 (sf='%-8s')(fg='green')] $[#3(hex)] $[#2(fg='white')]", "r10",r,r.readRawByteArray(10));
					r.debug(ctx,stdout,Level.FINE);
					stdout.println();
					
					stdout.printfln("$[#1 (sf='%-8s')(fg='green')] idx=$[#3] $[#2(fg='white')]", "search",r,r.indexOf(match,10000,false));
					r.debug(ctx,stdout,Level.FINE);
					stdout.println();
					
					SearchResult searchResult=SearchResult.notFound;
					// The loop ends on found or endOfData; after undoRead on a found result, the
					// reader sits at the start of the match.
					while(searchResult==SearchResult.notFound) {
						r.mark();
						searchResult=r.startsWith(match);
						r.undoRead();
						if(searchResult==SearchResult.notFound) {
							r.skipFully(1L);
						}
					}
					
					stdout.printfln("$[#1 (sf='%-8s')(fg='green')] $[#3] $[#2(fg='white')]", "search",r,searchResult);
					
					stdout.printfln("$[#1 (sf='%-8s')(fg='green')] skipped=$[#3] $[#2(fg='white')]", "s20",r,r.skip(67L));
					stdout.printfln("$[#1 (sf='%-8s')(fg='green')] $[#3(hex)] $[#2(fg='white')]", "r2",r,r.readRawByteArray(2));
					stdout.printfln("$[#1 (sf='%-8s')(fg='green')] skipped=$[#3] $[#2(fg='white')]", "s20",r,r.skip(67L));
				}
			}
			catch(Exception ex) {
				stdout.printfln("$[#1]",StringUtil.toString(ex));
			}
		}
	}
	
}
