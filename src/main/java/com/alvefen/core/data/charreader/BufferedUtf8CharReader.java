/*
 * Decodes UTF-8 from a byte stream into code points while tracking line and column, and supports a
 * single rollback mark. Bytes pass through a circular-buffer byte reader sized by the constructor,
 * which owns the mark; this class snapshots line and column at mark() and restores them on
 * undoRead(), so positions agree with the rewound bytes. Each read updates the position after
 * decoding: a newline starts the next line at column 1, a tab jumps to the next tab stop, and
 * anything else moves one column.
 */
package com.alvefen.core.data.charreader;

import com.alvefen.core.data.MutableByteArray;
import com.alvefen.core.data.bytereader.BufferedByteReader;
import com.alvefen.core.data.bytereader.ByteReaderStream;
import com.alvefen.core.data.bytereader.CircularBufferByteReader;
import com.alvefen.core.print.text.FormattedText;
import com.alvefen.core.print.text.IndentedText;
import com.alvefen.core.system.ActorContext;
import com.alvefen.core.util.Debuggable;
import com.alvefen.core.util.Level;
import com.alvefen.core.util.StringHelper;
import com.alvefen.core.util.StringUtil;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.checkerframework.checker.index.qual.NonNegative;
import org.checkerframework.checker.nullness.qual.NonNull;

public class BufferedUtf8CharReader implements BufferedCharReader, Debuggable {
	private final @NonNull BufferedByteReader in;
	private int lineNo = 1;
	private int colNo = 1;
	/**
	 * Both stay -1 while no mark is set; otherwise they hold the line and column to restore on
	 * undoRead.
	 */
	private int markedLineNo = -1;
	private int markedColNo = -1;	
	
	public BufferedUtf8CharReader(@NonNull ByteReaderStream in, int bufferSize) {
		this.in = new CircularBufferByteReader(in, bufferSize);
	}
	
	@Override
	public void close() throws IOException {
		in.close();
	}

	@Override
	public void mark() throws IOException {
		in.mark();
		markedColNo = colNo;
		markedLineNo = lineNo;		
	}

	@Override
	public boolean hasMarkPoint() {
		return in.hasMarkPoint();
	}

	@Override
	public void undoRead() throws IOException {
		// The byte reader rewinds first, so if it throws for lack of a mark the line and column
		// are left untouched.
		in.undoRead();
		colNo = markedColNo;
		lineNo = markedLineNo;
		markedLineNo = -1;
		markedColNo = -1;
	}

	@Override
	public void commitRead() throws IOException {
		// Committing keeps the current line and column, since the code points read under the mark
		// now count as consumed.
		in.commitRead();
		markedLineNo = -1;
		markedColNo = -1;
	}

	@Override
	public @NonNegative int lineNo() {
		return lineNo;
	}

	@Override
	public @NonNegative int colNo() {
		return colNo;
	}

	@Override
	public int read() throws IOException {
		int read = Utf8CharReader.readCodePoint(in);
		// The position changes only when a code point, not -1, comes back.
		if (read != -1) {
			// Tab stops fall at columns 1, 5, 9 and so on: from column 1 or 3 a tab lands on 5,
			// and from 5 on 9; the width 4 is written into the formula rather than taken from
			// tabSize().
			if (read == '\n') {
				++lineNo;
				colNo = 1;
			} else if (read == '\t') {
				// Advance to the next tab stop (every 4 columns)
				colNo = 1 + (((colNo-1)/4)+1)*4;
			} else {
				// Any other code point, a carriage return included, advances one column; columns
				// count code points, so a multi-byte character such as ¥ moves only one.
				++colNo;
			}
		}
		return read;
	}
	
	@Override
	public @NonNull String toString() {
		return new StringHelper("Reader")
				.append("r", in.toString())
				.append("@" + lineNo +"." + colNo).toString();
	}

	@Override
	public void debug(@NonNull ActorContext ctx, FormattedText.@NonNull FormattedTextWriter out, @NonNull Level level) {
		out.printfln("$[#1]",toString());
		if (in instanceof Debuggable) {
			try (FormattedText.FormattedTextWriter indent = out.start(IndentedText.format)) {
				((Debuggable) in).debug(ctx, indent, level);
			}
		}
	}
	
	private static String cp(int codePoint) {
		return StringUtil.cp(codePoint);
	}

	public static void main(String[] args) {
		try (@NonNull ActorContext ctx = ActorContext.toCommandLineContext()) {
			FormattedText.@NonNull FormattedTextWriter stdout = ctx.stdout();
			try {
				@NonNull MutableByteArray data = new MutableByteArray(100);
				// The demo text mixes one-, two- and three-byte UTF-8 characters, a newline and a
				// surrogate pair forming one supplementary code point.
				String start = "Hello\n¥-†\uD83C\uDC0D";
				data.write(start.getBytes(StandardCharsets.UTF_8));
				
				try (BufferedUtf8CharReader r = new BufferedUtf8CharReader(data.openReader(),16)) {
					
					stdout.printfln("$[#1 (sf='%-8s')(fg='green')] $[#2(fg='white')]= $[#3]", "expected", r, start);

					int read;
					// Reads until -1, printing each code point with its hex value and the position
					// after it.
					while ((read = r.read()) >= 0) {
						String str = new StringBuilder(1).appendCodePoint(read).append(" = "+Integer.toHexString(read)).toString();
						stdout.printfln("$[#1 (sf='%-8s')(fg='green')] $[#2(fg='white')]= $[#3]", "r1", r, str);
					}					
				}
				stdout.println();
				
				
				try (BufferedUtf8CharReader r = new BufferedUtf8CharReader(data.openReader(),16)) {

					stdout.printfln("$[#1 (sf='%-8s')(fg='green')] $[#2(fg='white')]", "init", r);
					stdout.printfln("$[#1 (sf='%-8s')(fg='green')] $[#2(fg='white')]= $[#3]", "^Hellop", r, r.startsWith("Hellop", true));
					stdout.printfln("$[#1 (sf='%-8s')(fg='green')] $[#2(fg='white')]= $[#3]", "^Hello", r, r.startsWith("Hello", false));
					stdout.printfln("$[#1 (sf='%-8s')(fg='green')] $[#2(fg='white')]= $[#3]", "s1", r, r.skip(1));
					stdout.printfln("$[#1 (sf='%-8s')(fg='green')] $[#2(fg='white')]= $[#3]", "r1", r, cp(r.read()));
					stdout.printfln("$[#1 (sf='%-8s')(fg='green')] $[#2(fg='white')]= $[#3]", "search", r, r.indexOf("o", 100, false));					
					r.debug(ctx, stdout,Level.FINE);
					
					stdout.printfln("$[#1 (sf='%-8s')(fg='green')] $[#2(fg='white')]= $[#3]", "r1", r, cp(r.read()));
					stdout.printfln("$[#1 (sf='%-8s')(fg='green')] $[#2(fg='white')]= $[#3]", "r1", r, cp(r.read()));
					stdout.printfln("$[#1 (sf='%-8s')(fg='green')] $[#2(fg='white')]= $[#3]", "r1", r, cp(r.read()));
					stdout.printfln("$[#1 (sf='%-8s')(fg='green')] $[#2(fg='white')]= $[#3]", "r1", r, cp(r.read()));

					// "¥Bob" fails at '-' and rewinds, so the later "¥" check matches without
					// consuming and the next read still returns ¥.
					stdout.printfln("$[#1 (sf='%-8s')(fg='green')] $[#2(fg='white')]= $[#3]", "r1", r, r.startsWith("¥Bob", false));
					r.debug(ctx, stdout,Level.FINE);	
					
					stdout.printfln("$[#1 (sf='%-8s')(fg='green')] $[#2(fg='white')]= $[#3]", "r1", r, r.startsWith("¥", false));
					stdout.printfln("$[#1 (sf='%-8s')(fg='green')] $[#2(fg='white')]= $[#3]", "r1", r, cp(r.read()));					
				}
				
			} catch (Exception e) {
				stdout.printfln("$[#1]",StringUtil.toString(e));
			}

		}
	}
}
