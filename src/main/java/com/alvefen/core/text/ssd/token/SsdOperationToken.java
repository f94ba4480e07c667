/*
 * Enumerates the comparison and assignment operators of SSD text and gives each one its own token
 * parser. Each parser compares the operator's characters with the start of the parsing buffer.
 * While the buffer is still shorter than the operator, it reports a partial match. On a longer
 * buffer it inspects the last buffered character, so a one-character operator does not claim the
 * start of a two-character one. Parsing then skips exactly the operator's length and returns the
 * constant itself.
 */
package com.alvefen.core.text.ssd.token;

import com.alvefen.core.data.codepoint.array.BufferedCpReader;
import com.alvefen.core.text.parser.ParserSpi;
import com.alvefen.core.text.parser.SaTokenParser;

import java.util.Arrays;
import java.util.stream.Stream;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.dataflow.qual.SideEffectFree;

public enum SsdOperationToken implements SsdToken {
	eq2("=="),
	ne("!="),
	ge(">="),
	le("<="),
	gt(">"),
	lt("<"),
	assign(":"),
	eq("="),
	similar("~"),
	;

	private final @NonNull String text;

	private SsdOperationToken(@NonNull String text) {
		this.text = text;
	}

	public static final @NonNull Stream<SsdOperationToken> streamValues() {
		return Arrays.stream(values());
	}

	public @NonNull String text() {
		return text;
	}

	@SideEffectFree
	@Override
	public @NonNull String toString() {
		return "Operation[" + text + "]";
	}

	@Override
	public boolean isSeparator() {
		// Reporting true lets SsdParser.hasLeadingSeparator accept a value that directly follows
		// an operator, with no whitespace between them.
		return true;
	}

	public @NonNull SaTokenParser<SsdToken> parser() {
		final int[] token = text.chars().toArray();

		return new SaTokenParser<SsdToken>() {

			@SideEffectFree
			@Override
			public @NonNull String toString() {
				return SsdOperationToken.this.text;
			}

			@Override
			public @NonNull Match matches(@NonNull ParserSpi<SsdToken> state) {
				@NonNull BufferedCpReader buffer = state.parsingBuffer();
				int size = buffer.size();
				int checkSize = Math.min(size, token.length);
				if (state.debug())
					System.out.println(" ... " + this + ": Checking " + checkSize);
				if (buffer.equals(0, token, 0, checkSize)) {
					if (state.debug())
						System.out.println(" ... " + this + ": buffer matches expectations w/size=" + size);
					// With the whole operator buffered and no more input coming, nothing can
					// extend it, so it matches outright.
					if (size == token.length && state.isStreamAtEnd()) {
						if (state.debug()) {
							System.out.println(" ... " + this + ": MATCH!");
						}
						return Match.yes;
					}
					if (size <= token.length) {
						if (state.debug())
							System.out.println(" ... " + this + ": PARTIAL!");
						return Match.possible;
					}
					if (size > token.length) {
						int ch = buffer.peek(size - 1);
						// A trailing '=' means a longer operator. For token "=", the buffer "=="
						// is rejected so eq2 can take it, while "=x" matches.
						if (ch != '=') {
							if (state.debug())
								System.out.println(" ... " + this + ": MATCH with proper end");
							return Match.yes;
						}
						if (state.debug())
							System.out.println(" ... " + this + ": NO match .. bad ending");
					}
				}
				if (state.debug())
					System.out.println(" ... " + this + ": NO match, size=" + size);
				return Match.no;
			}

			@Override
			public @NonNull SsdOperationToken parse(@NonNull ParserSpi<SsdToken> state) {
				state.parsingBuffer().skip(token.length);
				return SsdOperationToken.this;
			}
		};
	}
}
