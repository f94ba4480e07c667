/*
 * Lists the code points that GraphQL skips between tokens: byte order mark, space, tab, newline,
 * carriage return and comma. tokenParse later removes these tokens. Each call to parser() builds a
 * new parser that matches when the buffered code point equals the constant's cp and consumes
 * exactly that one code point.
 */
package com.alvefen.support.graphql.token;

import com.alvefen.core.data.codepoint.array.BufferedCpReader;
import com.alvefen.core.text.parser.ParserSpi;
import com.alvefen.core.text.parser.SaTokenParser;

import java.util.Arrays;
import java.util.stream.Stream;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.dataflow.qual.SideEffectFree;

public enum GqlIgnored implements GqlToken {
	bom(0xFEFF),
	space(' '), 
	tab('\t'),
	nl('\n'),
	cr('\r'),
	comma(',');
	
	public static final @NonNull Stream<@NonNull GqlIgnored> streamValues() { return Arrays.stream(values()); }
	
	private @NonNull GqlIgnored(@NonNull int cp) {
		this.cp = cp;
	}
	
	private final @NonNull int cp;
	
	/**
	 * Casts cp to char; every listed code point, 0xFEFF included, fits in one char.
	 */
	public @NonNull char toChar() { return (char)this.cp; }
	
	@Override
	@SideEffectFree
	@SuppressWarnings("contracts")
	public @NonNull String toString() { return "Ignored["+name()+"]"; }

	public @NonNull SaTokenParser<@NonNull GqlToken> parser() {
		return new SaTokenParser<>() {
			@Override
			@SideEffectFree
			@SuppressWarnings("contracts")
			public @NonNull String toString() { return GqlIgnored.this.toString(); }
			
			@Override
			public Match matches(@NonNull ParserSpi<@NonNull GqlToken> state) {
				@NonNull BufferedCpReader buffer = state.parsingBuffer();
				if (buffer.peek() == cp) return Match.yes;
				return Match.no;
			}

			@Override
			public @NonNull GqlIgnored parse(@NonNull ParserSpi<@NonNull GqlToken> state) {
				@NonNull BufferedCpReader buffer = state.parsingBuffer();
				buffer.skip(1);
				return GqlIgnored.this;
			}

		};
	}
	}
