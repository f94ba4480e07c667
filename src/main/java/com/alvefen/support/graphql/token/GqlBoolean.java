/*
 * Recognises the GraphQL literals true and false as tokens that carry a Boolean value. Each
 * constant owns one parser that compares the growing parsing buffer with the constant's name in
 * lower case. It answers possible while the buffer is still a prefix, and yes once a separator
 * follows or the stream ends. parse then consumes only the keyword and returns the constant
 * itself.
 */
package com.alvefen.support.graphql.token;

import com.alvefen.core.data.codepoint.array.BufferedCpReader;
import com.alvefen.core.text.parser.ParserSpi;
import com.alvefen.core.text.parser.SaTokenParser;
import com.alvefen.core.type.JavaTypes;
import com.alvefen.core.type.Type;

import java.util.Arrays;
import java.util.stream.Stream;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.dataflow.qual.SideEffectFree;

public enum GqlBoolean implements GqlValueToken<Boolean> {
	TRUE(Boolean.TRUE),
	FALSE(Boolean.FALSE);
	
	private final @NonNull Boolean value;
	
	private GqlBoolean(@NonNull Boolean value) {
		this.value = value;
	}
	
	@Override
	public @NonNull Boolean value() { return this.value; }
	
	@Override
	public @NonNull String textValue() { return this.value.toString(); }
	
	@Override
	public @NonNull Type<@NonNull Boolean> valueType() { return JavaTypes.bool; }
	
	public static final @NonNull Stream<@NonNull GqlBoolean> streamValues() {
		return Arrays.stream(values());
	}
	
	@Override
	@SideEffectFree
	@SuppressWarnings("contracts")
	public @NonNull String toString() { return "GqlBoolean["+name()+"]"; }
	
	public final @NonNull SaTokenParser<@NonNull GqlToken> parser() { return this.parser; }

	private final @NonNull SaTokenParser<@NonNull GqlToken> parser = new SaTokenParser<>() {
		final @NonNull int @NonNull [] token = name().toLowerCase().codePoints().toArray();
		
		@SideEffectFree
		@SuppressWarnings("contracts")
		public @NonNull String toString() { return GqlBoolean.this.toString(); }
		
		@Override
		public Match matches(@NonNull ParserSpi<@NonNull GqlToken> state) {
			@NonNull BufferedCpReader buffer = state.parsingBuffer();
			int size = buffer.size();
			// Compares only as many code points as are buffered, so a buffer of "tr" passes as a
			// prefix.
			int checkSize = Math.min(size, token.length);
			if (!buffer.equals(0, token, 0, checkSize)) return Match.no;
			if (size == token.length && state.isStreamAtEnd()) return Match.yes;
			if (size > token.length) {
				// The keyword must be followed by a separator
				int ch = buffer.peek(size - 1);
				// Example: "true)" has size 5 and ends in ')', which gives yes, while "truex"
				// gives no.
				if (Character.isWhitespace(ch) || ch == ')' || ch == '}' || ch == ']' || ch == ',') return Match.yes;
				return Match.no;
			}
			return Match.possible;
		}

		@Override
		public @NonNull GqlBoolean parse(@NonNull ParserSpi<@NonNull GqlToken> state) {
			// The separator that confirmed the match stays in the buffer for the next token.
			state.parsingBuffer().skip(token.length);
			return GqlBoolean.this;
		}

	};
	}
