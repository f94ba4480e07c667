/*
 * Enum of the six single-character JSON punctuation tokens. Each constant builds a SaTokenParser
 * that reports a match only when the parsing buffer holds exactly its character, and that consumes
 * that character when parsing.
 */
package com.alvefen.core.text.json.token;

import com.alvefen.core.data.codepoint.array.BufferedCpReader;
import com.alvefen.core.text.parser.ParserSpi;
import com.alvefen.core.text.parser.SaTokenParser;

import java.util.Arrays;
import java.util.stream.Stream;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.dataflow.qual.SideEffectFree;

public enum JsonControlToken implements JsonToken {
	startObject("{"),
	endObject("}"),
	startArray("["),
	endArray("]"),
	labelSeparator(":"),
	valueSeparator(","),
	;
	
	private final @NonNull String token;
	private JsonControlToken(@NonNull String token) {
		this.token = token;
	}
	
	public static final @NonNull Stream<JsonControlToken> streamValues() {
		return Arrays.stream(values());
	}
	
	@Override
	public @SideEffectFree @NonNull String toString() {
		return "Json: "+token;
	}
	
	public @NonNull SaTokenParser<JsonToken> parser() {
		// The first char of the token is taken as an int so that it can be compared directly with
		// the code point returned by peek.
		int matchChar = token.charAt(0);
		return new SaTokenParser<JsonToken>() {
			@Override
			public @SideEffectFree @NonNull String toString() {
				return JsonControlToken.this.name();
			}

			@Override
			public @NonNull Match matches(@NonNull ParserSpi<JsonToken> state) {
				@NonNull BufferedCpReader buffer = state.parsingBuffer();
				// A match needs a buffer of exactly one code point, so "{" matches but a longer
				// buffer such as "{a" returns no.
				if (buffer.size() == 1 && buffer.peek(0) == matchChar)
					return Match.yes;
				return Match.no;
			}

			@Override
			public @NonNull JsonControlToken parse(@NonNull ParserSpi<JsonToken> state) {
				// Consumes the single matched code point before returning the constant as the
				// token.
				state.parsingBuffer().skip(1);
				return JsonControlToken.this;
			}
		};
	}
}
