/*
 * Shared matching state handed to each SaTokenParser. Code points from a BufferedCpReader collect
 * in a buffer. A bitset records which parsers could still match, an array holds their optional
 * ParserState objects, and text no parser claims gathers in extra. The cycle is readMore to grow
 * the buffer, match to poll candidates, parse by the winner, then matchComplete to reset. It also
 * tracks the indentation of the current line and offers escape-aware suffix tests.
 */
package com.alvefen.core.text.parser;

import com.alvefen.core.data.codepoint.array.BufferedCpReader;
import com.alvefen.core.lang.Level;
import com.alvefen.core.lang.NoSuchElementException;
import com.alvefen.core.system.ActorContext;
import com.alvefen.core.text.writer.TextPrinter;
import com.alvefen.core.text.writer.spi.TextPrintable;

import java.util.BitSet;
import java.util.List;

import org.checkerframework.checker.index.qual.NonNegative;
import org.checkerframework.checker.nullness.qual.MonotonicNonNull;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.checkerframework.dataflow.qual.SideEffectFree;

public class ParserSpi<@NonNull T extends @Nullable Object> implements TextPrintable {
	private final @NonNull List<@NonNull  SaTokenParser<T>> parsers;
	/**
	 * One slot per parser, same index as parsers. Slots are filled lazily by getParserState and
	 * passed through ParserState.reset after each completed match.
	 */
	private final @Nullable ParserState @NonNull [] parserState;
	/**
	 * Bit i stays set until parser i answers no; all bits start set and are set again by
	 * setAllPossible.
	 */
	private final @NonNull BitSet possibleParsers;
	/**
	 * Cleared by the first completed match or setLastToken. Child parsers start with it false.
	 */
	private boolean atStart=true;
	private boolean atEnd=false;
	/**
	 * Set when an end-marker parser completes; readMore and match then do nothing.
	 */
	private boolean done=false;
	private final @NonNull String name;
	private @MonotonicNonNull T lastToken;
	/**
	 * Code points no parser accepted, held until tryConsumeExtra hands them out as one string.
	 */
	private final @NonNull StringBuilder extra = new StringBuilder();
	private final @NonNull BufferedCpReader buffer;
	/**
	 * The parser match chose, or null. matchComplete uses it to tell a finished token from a dead
	 * end.
	 */
	private @Nullable SaTokenParser<T> lastMatchParser;
	/**
	 * Indentation width of the current line, counting a tab up to the next multiple of 4.
	 */
	private @NonNegative int leadingSpaces = 0;
	private boolean inLeadingSpaces = true;
	
	ParserSpi(@NonNull String name, @NonNull List<@NonNull  SaTokenParser<T>> parsers, @NonNull BufferedCpReader buffer, boolean childParser) {
		int size = parsers.size();
		this.name = name;
		this.parsers = parsers;
		this.possibleParsers = new BitSet(size);
		possibleParsers.set(0, size);
		this.parserState = new ParserState[size];
		this.atStart = !childParser;
		this.buffer = buffer;
	}

	public boolean debug() {
		return ParserSet.DEBUG;
	}
	
	@SideEffectFree
	@Override
	public @NonNull String toString() {
		return TextPrinter.forClass(getClass())
				.println(Level.INFO, this)
				.printKeyValueLine("size", buffer.size())
				.printValueLine("atEnd", atEnd)
				.done().toString();
	}

	/**
	 * At INFO or above it prints only the name and buffer. Lower levels add the last token, extra
	 * text and flags, and at DEBUG or below each parser's candidate status.
	 */
	@Override
	public void print(@NonNull ActorContext ctx, @NonNull TextPrinter writer, @NonNull Level level) {
		writer.print(name+": ");
		if ( level.greaterThanOrEqualTo(Level.INFO) )
			writer.print(this.buffer.toString());
		else {
			writer.print(buffer.toString());
			writer.print(": ");
			if ( this.lastToken != null )
				writer.print(lastToken.toString());
			writer.println();
				writer.printKeyValueLine("extra", extra);
				writer.printKeyValueLine("atEnd", true, atEnd);
				writer.printKeyValueLine("done", true, done);
				if ( level.lessThanOrEqualTo(Level.DEBUG) ) {
					for ( int idx = 0; idx < parsers.size(); idx++ )
						writer.printKeyValueLine("  " + parsers.get(idx), possibleParsers.get(idx) ? "Possible" : "NoMatch");
        }
		}
		writer.println();
	}
	
	/**
	 * Lists only parsers still marked possible; Parser prints it in debug mode when match returns
	 * null.
	 */
	@NonNull TextPrintable possibleParsersWritable() {
		return new TextPrintable() {
			@Override
			public void print(@NonNull ActorContext ctx, @NonNull TextPrinter writer, @NonNull Level level) {
				for ( int idx = 0; idx < parsers.size(); idx++ ) {
					if ( possibleParsers.get(idx))
						writer.printKeyValueLine("  " + parsers.get(idx), "Possible");
				}
			}
		};
	}
	
	@NonNull TextPrintable possibleParsersPrintable() {
		return new TextPrintable() {
			@Override
			public void print(@NonNull ActorContext ctx, @NonNull TextPrinter writer, @NonNull Level level) {
				for ( int idx = 0; idx < parsers.size(); idx++ ) {
					if ( possibleParsers.get(idx))
						writer.printKeyValueLine("  " + parsers.get(idx), "Possible");
				}
			}
		};
	}

	public int bufferSize() {
		return buffer.size();
	}
	
	public boolean isStreamAtEnd() {
		return atEnd;
	}
	
	public boolean isStreamAtStart() {
		// Pending unmatched text counts as content, so this is false once any has been collected.
		return atStart && extra.isEmpty();
	}
	
	/**
	 * Grows the buffer by one code point and updates the indentation count from buffer.peek(). A
	 * newline resets the count, and a tab rounds it up: 2 becomes (2/4+1)*4 = 4, and 4 becomes 8.
	 * The first non-blank character stops counting. On exhausted input it sets atEnd; once done it
	 * returns false and changes nothing.
	 */
	public boolean readMore() {
		if ( !done ) {
			if ( buffer.readMore()) {
				int ch = buffer.peek();
				if ( ch == '\n' ) {
					this.leadingSpaces = 0; 
					this.inLeadingSpaces = true;
				} else if ( inLeadingSpaces && ch == ' ' )
					this.leadingSpaces++;
				else if ( inLeadingSpaces && ch == '\t')
					this.leadingSpaces = (leadingSpaces / 4 + 1) * 4; //next multiple of 4;
				else
					this.inLeadingSpaces = false;
				return true;
			}
			atEnd=true;
		}
		return false;
	}

	public @NonNegative int leadingSpaces() {
		return this.leadingSpaces;
	}
	
	public void addExtra(@NonNull String extra) {
		this.extra.append(extra);
	}
	
	/**
	 * At end of input, and before done, everything left in the buffer is moved into extra first so
	 * trailing unmatched input is kept. Returns the collected text and clears it, or null when
	 * there is none.
	 */
	public @Nullable String tryConsumeExtra() {
		if ( !done && atEnd ) {
			while ( buffer.hasMore() )
					extra.appendCodePoint(buffer.read());
		}
		if ( !extra.isEmpty() ) {
			@NonNull String text = extra.toString();
			extra.setLength(0);
			return text;
		}
		return null;
	}
	
	/**
	 * After a match it calls buffer.pushBack, resets candidates and states, sets done if the
	 * parser is an end marker and clears atStart. With no candidates left it moves one code point
	 * into extra and then resets. With candidates still possible it does nothing.
	 */
	public void matchComplete() {
		@Nullable SaTokenParser<?> lastParser = lastMatchParser;
		if ( lastParser != null ) {
			buffer.pushBack();
			setAllPossible();
			done = lastParser.isEndMarker();
			atStart=false;
			lastMatchParser=null;
		} else if ( possibleParsers.isEmpty() ) {
			if ( buffer.hasMore() )
				this.extra.appendCodePoint(buffer.read());
			buffer.pushBack();
			setAllPossible();
			lastMatchParser=null;
		}
	}

	/**
	 * reset may return null, which drops the state so getParserState builds a fresh one.
	 */
	private void setAllPossible() {
		possibleParsers.set(0, parsers.size());
		for ( int idx = 0; idx < parserState.length; idx++ ) {
			@Nullable ParserState state = parserState[idx];
			if (state != null)
				parserState[idx] = state.reset();
		}
	}
	
	public void setLastToken(@NonNull T token) {
		this.atStart = false;
		this.lastToken = token;
	}

	/**
	 * Index of the parser match last polled. The state accessors throw IllegalStateException
	 * unless called by that same parser.
	 */
	private transient int currentMatcher = -1;
	
	/**
	 * Returns the existing state cast to type, or null; never creates one.
	 */
	public <@NonNull S extends @Nullable Object> @Nullable S tryGetParserState(@NonNull SaTokenParser<T> parser, @NonNull Class<S> type) {
		if ( parsers.get(currentMatcher) != parser )
			throw new IllegalStateException("State mismatch! Expecting " +parsers.get(currentMatcher) + ", not " + parser);
		return type.cast(parserState[currentMatcher]);
	}

	/**
	 * Builds a missing state through the type's declared no-argument constructor and stores it;
	 * any failure there becomes NoSuchElementException.
	 */
	public <@NonNull S extends @NonNull ParserState> @NonNull S getParserState(@NonNull SaTokenParser<T> parser, @NonNull Class<S> type) {
		if ( parsers.get(currentMatcher) != parser )
			throw new IllegalStateException("State mismatch! Expecting " +parsers.get(currentMatcher) + ", not " + parser);
		@Nullable ParserState current  = parserState[currentMatcher];
		if ( current != null )
			return type.cast(current);
		try {
			@NonNull S newState = type.getDeclaredConstructor().newInstance();
			parserState[currentMatcher] = newState;
			return newState;
		} catch (Exception e) {
			throw new NoSuchElementException(parser.toString(),"state");
		}
	}
	
	public void setParserState(@NonNull SaTokenParser<T> parser, @Nullable ParserState value) {
		if ( parsers.get(currentMatcher) != parser )
			throw new IllegalStateException("State mismatch! Expecting " +parsers.get(currentMatcher) + ", not " + parser);
		parserState[currentMatcher] = value;
	}

	/**
	 * Polls candidates in index order. A no answer clears that bit, yes clears all bits and
	 * returns the parser, and possible keeps it. Example with parsers A, B and C: A says no and B
	 * and C say possible. Before end of input this returns null with B and C still set; at end of
	 * input it returns B. It returns null when done, when no candidates remain or when the buffer
	 * is empty.
	 */
	public @Nullable SaTokenParser<T> match() {
		if ( !done && !possibleParsers.isEmpty() && buffer.size() > 0 ) {
			int next;
			// Incrementing next after each poll makes nextSetBit search forward from the following
			// index, so clearing the current bit does not affect the scan.
			for ( next=0; (next = possibleParsers.nextSetBit(next)) >= 0; next++) {
				@SuppressWarnings("null") 
				@NonNull SaTokenParser<T> parser = parsers.get(next);
				currentMatcher = next;
				assert parser != null: this + ": null parser at "  + next ;
				switch (parser.matches(this)) {
					case no: possibleParsers.clear(next);
									 break;
					case yes: possibleParsers.clear();
										this.lastMatchParser = parser;
										return parser;
					default:
				}
			}
			if ( atEnd ) {
				next = possibleParsers.nextSetBit(0);
				if ( next >= 0 ) {
					return this.lastMatchParser = parsers.get(next);
				}
				else
					this.lastMatchParser = null;
			}
		}
		this.lastMatchParser = null;
		return null;
	}

	public @NonNull BufferedCpReader parsingBuffer() {
		return buffer;
	}

	/**
	 * Nested Parser over this same buffer. Its close leaves the buffer open, and its own spi
	 * starts with atStart false.
	 */
	public @NonNull Parser<T> childParser(@NonNull ParserSet<T> childParsers) {
		return new Parser<>("child", childParsers, parsingBuffer(), true);
	}

	public @NonNull StringBuilder extra() {
		return this.extra;
	}
	
	public @Nullable T tryGetLastToken() {
		return this.lastToken;
	}
	
	public void close() {
		this.buffer.close();
	}

	/**
	 * True if the last buffered code point is ch. With ifNotEscaped, the run of backslashes just
	 * before it is counted, and an odd count means escaped: for \* it returns false, for \\* it
	 * returns true.
	 */
	public boolean endsWith(int ch, boolean ifNotEscaped) {
		int size = buffer.size();
		int offset = size - 1;
		if ( size < 1 ) return false;
		if ( buffer.peek(offset--) != ch ) return false;
		if ( ifNotEscaped ) {
			boolean escaped = false;
			while ( offset >= 0 && buffer.peek(offset--) == '\\' ) 
				escaped = !escaped;
			if ( escaped ) return false;
		}
		return true;
	}
	
	/**
	 * Same test for a sequence, compared from its last element backwards: with chars ** the buffer
	 * x** matches, \** does not when ifNotEscaped, and a buffer shorter than chars never matches.
	 */
	public boolean endsWith(int @NonNull [] chars, boolean ifNotEscaped) {
		int size = buffer.size();
		int offset = size - 1;
		if ( size < chars.length ) return false;
		for ( int idx = chars.length-1; idx >= 0; idx-- )
			if ( buffer.peek(offset--) != chars[idx]) return false;
		if ( ifNotEscaped ) {
			boolean escaped = false;
			while ( offset >= 0 && buffer.peek(offset--) == '\\' ) 
				escaped = !escaped;
			if ( escaped ) return false;
		}
		return true;
	}
}
