/*
 * Tokenizes a GraphQL comment, which starts with '#' and runs to the end of the line or of the
 * stream, into a GqlComment that holds its text. matches keeps answering possible until that end
 * is seen, and parse then turns the buffered code points into the text.
 */
package com.alvefen.support.graphql.token;

import com.alvefen.core.data.codepoint.array.BufferedCpReader;
import com.alvefen.core.text.parser.ParserSpi;
import com.alvefen.core.text.parser.SaTokenParser;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.dataflow.qual.SideEffectFree;

public class GqlComment implements GqlToken {
	private final @NonNull String text;
	
	public GqlComment(@NonNull String text) {
		this.text = text;
	}
	
	@Override
	@SideEffectFree
	@SuppressWarnings("contracts")
	public @NonNull String toString() { return "Comment["+this.text+"]"; }
	
	public static final @NonNull SaTokenParser<@NonNull GqlToken> parser = new SaTokenParser<>() {
		@Override
		public Match matches(@NonNull ParserSpi<@NonNull GqlToken> state) {
			boolean closed = state.isStreamAtEnd();
			@NonNull BufferedCpReader buffer = state.parsingBuffer();
			int size = state.bufferSize();
			// A buffer of one code point decides whether this is a comment at all, and only '#'
			// can start one.
			if (size == 1) {
				if (buffer.peek(0) == '#') {
					if (closed) return Match.yes;
					return Match.possible;
				}
				return Match.no;
			}
			// A comment runs until the end of the line or the stream
			if (buffer.peek(size - 1) == '\n' || closed) return Match.yes;
			return Match.possible;
		}

		@Override
		public @NonNull GqlComment parse(@NonNull ParserSpi<@NonNull GqlToken> state) {
			@NonNull BufferedCpReader buffer = state.parsingBuffer();
			int size = state.bufferSize();
			@NonNull String text;
			// Example: buffer "# hi\n" of size 5 yields the text "# hi" with the leading '#'
			// included, and the newline is skipped, so the comment consumes it.
			if (buffer.peek(size - 1) == '\n') {
				text = buffer.readEscapedString(size - 1);
				buffer.skip(1);
			} else
				text = buffer.readEscapedString(size);
			return new GqlComment(text);
		}
	};
}
