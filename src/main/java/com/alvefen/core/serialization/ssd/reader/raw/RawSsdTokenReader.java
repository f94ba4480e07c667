/*
 * Splits UTF-8 text into raw tokens, one for each readToken call. readToken records the start
 * position in pos and then offers the input to the token classes' parse methods in a fixed order;
 * each either consumes a token or returns null, and the first non-null result wins. Those parse
 * methods reach back into this reader through in(), pos() and the readString helpers. If no parser
 * matches, a run of name characters is read and classified as a keyword, annotation, key,
 * reference or number.
 */
package com.alvefen.core.serialization.ssd.reader.raw;

import com.alvefen.core.data.bytereader.ByteReaderStream;
import com.alvefen.core.data.bytereader.InputStreamByteReader;
import com.alvefen.core.data.charreader.BufferedCharReader;
import com.alvefen.core.data.charreader.BufferedUtf8CharReader;
import com.alvefen.core.print.text.FormattedText;
import com.alvefen.core.serialization.ssd.reader.SsdPosition;
import com.alvefen.core.system.ActorContext;
import com.alvefen.core.util.Debuggable;
import com.alvefen.core.util.IoUtil;
import com.alvefen.core.util.Level;
import com.alvefen.core.util.StringHelper;
import com.alvefen.core.util.StringUtil;

import java.io.Closeable;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.math.BigInteger;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

public class RawSsdTokenReader
	implements Closeable, Debuggable {

	private final @NonNull String name;
	private final @NonNull BufferedCharReader in;
	/**
	 * Start of the token being read. It is replaced at the start of each readToken call and read
	 * by the token constructors and by readString's indentation limit.
	 */
	private @NonNull SsdPosition pos;

	public RawSsdTokenReader(@NonNull Class<?> resource, @NonNull String resourcePath)
		throws IOException {
		this(resourcePath, IoUtil.getInputStreamResource(resource,resourcePath));
	}
	public RawSsdTokenReader(@NonNull String name, @NonNull InputStream in)
		throws IOException {
		this(name, new InputStreamByteReader(in));
	}

	public RawSsdTokenReader(@NonNull String name, @NonNull ByteReaderStream in)
		throws IOException {
		this.name = name;
		this.in = new BufferedUtf8CharReader(in, 4096);
		pos = new SsdPosition(this.in.lineNo(), this.in.colNo());
	}

	@Override
	public @NonNull String toString() {
		return new StringHelper(getClass()).append(in).toString();
	}

	protected @NonNull BufferedCharReader in() {
		return in;
	}

	protected int readEscapedCharacter()
		throws IOException {
		int ch = in.read();
		return switch (ch) {
			case '\\' -> '\\';
			case 'n' -> '\n';
			case '"' -> '"';
			case ']' -> ']';
			case 't' -> '\t';
			case 'u',
				'U' -> {
				int value = 0;
				for (int idx = 0; idx < 4; idx++) {
					value <<= 4;
					value |= Character.digit(in.read(), 16) & 0x0F;
				}
				yield value;
			}
			case '\n' -> 0;
			default -> '?';
		};
	}

	protected int skipLeadingWhiteSpace()
		throws IOException {
		return skipLeadingWhiteSpace(Integer.MAX_VALUE);
	}

	/**
	 * Consumes whitespace other than line breaks while the column after each read stays at most
	 * maxIndent. Returns how many characters it consumed, or -1 at end of input, and unreads the
	 * character that stopped it.
	 */
	protected int skipLeadingWhiteSpace(int maxIndent)
		throws IOException {
		int ws = 0;
		boolean done = false;
		while (!done) {
			in.mark();
			int read = in.read();
			if (read == -1) {
				in.commitRead();
				return -1;
			}
			if (read != '\n' && Character.isWhitespace(read) && in.colNo() <= maxIndent) {
				in.commitRead();
				ws++;
			} else {
				in.undoRead();
				done = true;
			}
		}
		return ws;
	}

	protected @NonNull String readString(@NonNull String termination)
		throws IOException {
		return readString(termination, true, true);
	}

	/**
	 * Reads up to the terminator, which is consumed but not returned; end of input simply ends the
	 * string. The caller must not hold a mark, since this method places its own.
	 */
	protected @NonNull String readString(@NonNull String termination, boolean supportEsc, boolean supportNl)
		throws IOException {
		assert !in.hasMarkPoint();
		assert termination.length() >= 1;
		// Only the first code point is compared directly and the rest are checked under a mark.
		// For the terminator "" and the input a"b"", the first quote is followed by b, so it is
		// unread and kept, and the result is a"b.
		int[] codePoints = termination.codePoints().toArray();
		int firstCodePoint = codePoints[0];
		int[] remainingCodePoints = new int[codePoints.length-1];
		if (remainingCodePoints.length > 0) {
			System.arraycopy(codePoints,1,remainingCodePoints,0, remainingCodePoints.length);
		}

		StringBuilder sb = new StringBuilder(80);
		boolean done = false;
		while (!done) {
			int read = in.read();
			if (read < 0) {
				return sb.toString();
			}
			if (read == '\\' && supportEsc) {
				read = readEscapedCharacter();
				if (read != 0) {
					sb.appendCodePoint(read);
				} else {
					// A continuation skips the next line's indentation up to one past the tab stop
					// after the token's start column: with tab size 4 and the token at column 5,
					// 1+(5/4+1)*4 = 9.
					int tabSize = in.tabSize();
					skipLeadingWhiteSpace(1+(pos.colNo()/tabSize+1)*tabSize);
				}
			} else if (read == firstCodePoint) {
				if (remainingCodePoints.length > 0) {
					in.mark();
					switch (BufferedCharReader.startsWith(in, remainingCodePoints)) {
						case endOfStream -> {
							in.commitRead();
							done = true;
						}
						case found -> {
							in.commitRead();
							done = true;
						}
						default -> {
							in.undoRead();
							sb.appendCodePoint(read);
						}
					}
				} else {
					done = true;
				}
			} else if (read == '\n' && supportNl) {
				// The line break is kept, but the indentation after it is skipped with the same
				// column limit as a continuation.
				sb.appendCodePoint(read);
				int tabSize = in.tabSize();
				skipLeadingWhiteSpace(1+(pos.colNo()/tabSize+1)*tabSize);
			} else {
				sb.appendCodePoint(read);
			}
		}
		return sb.toString();
	}

	public @NonNull SsdPosition pos() {
		return pos;
	}

	/**
	 * Reads the next token and casts it. A token of another class throws ClassCastException, and
	 * the end of input throws EOFException.
	 */
	public <T extends RawSsdToken<?>> @NonNull T nextToken(Class<T> type)
		throws IOException {
		RawSsdToken<?> token = readToken();
		if (token != null) {
			return type.cast(token);
		}
		throw new EOFException("Cannot read " + type.getSimpleName() + " from " + this);
	}

	@Override
	public void close()
		throws IOException {
		in.close();
	}

	/**
	 * Prints every remaining token, so it uses up the reader's input; readToken returns null
	 * afterwards.
	 */
	@Override
	public void debug(@NonNull ActorContext ctx, FormattedText.@NonNull FormattedTextWriter out, @NonNull Level level) {
		RawSsdToken<?> token;
		try {
			while ((token = readToken()) != null) {
				out.printfln("SsdToken: $[#1 (fg='white')]", token);
			}
			if (in instanceof Debuggable d) {
				d.debug(ctx,out,level);
			}
			out.printfln("End of tokens");
		} catch (IOException e) {
			out.printfln("$[#1 (fg='red')]", StringUtil.toString(e));
		}
	}

	/**
	 * Reads one code point of any kind, then extends it with identifier characters and . / \ @ + -
	 * _. A colon is kept and ends the run, which is how keys are recognised. Returns null at end
	 * of input.
	 */
	protected @Nullable String readRawSimpleToken()
		throws IOException {
		int ch = in.read();
		if (ch < 0) {
			return null;
		}
		@NonNull StringBuilder sb = new StringBuilder(80)
			.appendCodePoint(ch);

		boolean done = false;
		while (!done) {
			in.mark();
			ch = in.read();
			if (ch < 0) {
				in.commitRead();
				done = true;
			} else if (Character.isJavaIdentifierPart(ch)
				|| ch == '.'
				|| ch == '/'
				|| ch == '\\'
				|| ch == '@'
				|| ch == '+'
				|| ch == '-'
				|| ch == '_'
			) {
				sb.appendCodePoint(ch);
				in.commitRead();
			} else if (ch == ':') {
				sb.appendCodePoint(ch);
				in.commitRead();
				done = true;
			} else {
				in.undoRead();
				done = true;
			}
		}

		return sb.toString();
	}

	/**
	 * Separators are tried first, so whitespace between tokens comes back as its own token.
	 * Returns null at end of input.
	 */
	public @Nullable RawSsdToken<?> readToken()
		throws IOException {
		RawSsdToken<?> token;
		pos = new SsdPosition(in.lineNo(), in.colNo());

		if ((token = RawSsdSeparatorToken.parse(this)) != null) {
			return token;
		}
		if ((token = RawSsdCommentToken.parse(this)) != null) {
			return token;
		}
		if ((token = RawSsdStringToken.parse(this)) != null) {
			return token;
		}
		if ((token = RawSsdFormatToken.parse(this)) != null) {
			return token;
		}
		if ((token = RawSsdVariableRefToken.parse(this)) != null) {
			return token;
		}
		if ((token = RawSsdDataToken.parse(this)) != null) {
			return token;
		}
		if ((token = RawSsdSetToken.parse(this)) != null) {
			return token;
		}
		if ((token = RawSsdTypedValueToken.parse(this)) != null) {
			return token;
		}

		// Classification order matters: "@x:" becomes the annotation x:, and a name ending in a
		// colon becomes a key before any number test, so "1:" is the key 1.
		String str = readRawSimpleToken();
		if (str != null) {
			if ("true".equals(str)) {
				return new RawSsdValueToken<>(pos(), Boolean.TRUE);
			}
			if ("false".equals(str)) {
				return new RawSsdValueToken<>(pos(), Boolean.FALSE);
			}
			if ("null".equals(str)) {
				return new RawSsddNullValueToken(pos());
			}
			if (str.startsWith("@")) {
				return new RawSsdAnnotationToken(pos(), str.substring(1));
			}

			if (str.endsWith(":")) {
				return new RawSsdKeyToken(pos(), str.substring(0,str.length()-1));
			}
			// Anything not starting with a digit or a sign is a reference, including a single
			// character that no other parser took.
			if (!Character.isDigit(str.charAt(0))
				&& !str.startsWith("+")
				&& !str.startsWith("-")
			) {
				return new RawSsdReferenceToken(pos(), str);
			}
			if (str.equals("0")) {
				return new RawSsdValueToken<>(pos(), BigDecimal.ZERO);
			}
			// A 0x or 0b prefix gives a BigInteger, so "0x1F" is 31. Everything else goes to
			// BigDecimal, which throws NumberFormatException on text such as "12ab" or a lone "+".
			if (str.startsWith("0x")) {
				return new RawSsdValueToken<>(pos(), new BigInteger(str.substring(2),16));
			}
			if (str.startsWith("0b")) {
				return new RawSsdValueToken<>(pos(), new BigInteger(str.substring(2),2));
			}
			return new RawSsdValueToken<>(pos(), new BigDecimal(str));
		}
		return null;
	}
}
