/*
 * Represents the GraphQL null literal through one shared instance whose value is
 * NullValue.singleton. Its parser checks the buffer against "null" code point by code point and
 * answers possible while the buffer is still a prefix. It answers yes when a separator follows the
 * word or the stream ends after it. parse consumes only those four code points and returns the
 * singleton.
 */
package com.alvefen.support.graphql.token;

import com.alvefen.core.data.codepoint.array.BufferedCpReader;
import com.alvefen.core.text.parser.ParserSpi;
import com.alvefen.core.text.parser.SaTokenParser;
import com.alvefen.core.type.NullValue;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.dataflow.qual.SideEffectFree;

public class GqlNull implements GqlValueToken<NullValue> {
	/**
	 * Private, so singleton stays the only instance.
	 */
	private GqlNull() {}
	
	public static final @NonNull GqlNull singleton = new GqlNull();
	
	@Override
	public @NonNull NullValue value() { return NullValue.singleton; }
	
	@Override
	public @NonNull String textValue() { return "null"; }
	
	@Override
	public NullValue.@NonNull NullType valueType() { return NullValue.NullType.nullType; }
	
	@Override
	@SideEffectFree
	@SuppressWarnings("contracts")
	public @NonNull String toString() { return "GqlNull[]"; }
	
	public static final @NonNull SaTokenParser<@NonNull GqlToken> parser = new SaTokenParser<>() {
		final @NonNull int @NonNull [] token = "null".codePoints().toArray();
		
		@SideEffectFree
		@SuppressWarnings("contracts")
		public @NonNull String toString() { return singleton.toString(); }
		
		@Override
		public Match matches(@NonNull ParserSpi<@NonNull GqlToken> state) {
			@NonNull BufferedCpReader buffer = state.parsingBuffer();
			int size = buffer.size();
			// Example: buffer "nu" checks two code points, passes as a prefix and falls through to
			// possible; "nul(" fails the check and gives no.
			int checkSize = Math.min(size, token.length);
			if (!buffer.equals(0, token, 0, checkSize)) return Match.no;
			if (size == token.length && state.isStreamAtEnd()) return Match.yes;
			if (size > token.length) {
				// The keyword must be followed by a separator
				int ch = buffer.peek(size - 1);
				if (Character.isWhitespace(ch) || ch == ')' || ch == '}' || ch == ']' || ch == ',') return Match.yes;
				return Match.no;
			}
			return Match.possible;
		}
		
		@Override
		public @NonNull GqlNull parse(@NonNull ParserSpi<@NonNull GqlToken> state) {
			state.parsingBuffer().skip(token.length);
			return singleton;
		}
	};
	}
