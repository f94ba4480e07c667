/*
 * Tokenizes GraphQL names and holds the text in a GqlName that compares and hashes by that text.
 * The parser accepts a letter or '_' first, then letters, digits and '_'. It answers yes once
 * another code point ends the name or the stream ends. parse keeps the name and leaves the ending
 * code point in the buffer.
 */
package com.alvefen.support.graphql.token;

import com.alvefen.core.data.codepoint.array.BufferedCpReader;
import com.alvefen.core.text.parser.ParserSpi;
import com.alvefen.core.text.parser.SaTokenParser;

import org.checkerframework.checker.nullness.qual.EnsuresNonNullIf;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.checkerframework.dataflow.qual.Pure;
import org.checkerframework.dataflow.qual.SideEffectFree;

public class GqlName implements GqlToken {
	private final @NonNull String name;

	public GqlName(@NonNull String name) {
		this.name = name;
	}

	@Override
	@Pure
	public int hashCode() {
		return name.hashCode();
	}

	@Override
	@Pure
	@EnsuresNonNullIf(expression="#1",result=true)
	public boolean equals(@Nullable Object obj) {
		// Equality uses only the text, as hashCode does, so equal names hash alike.
		if (obj instanceof @NonNull GqlName comp)
			return this.name.equals(comp.name);
		return false;
	}

	@Override
	@SideEffectFree
	@SuppressWarnings("contracts")
	public @NonNull String toString() { return "GqlName["+this.name+"]"; }

	public @NonNull String name() { return this.name; }

	public static final @NonNull SaTokenParser<@NonNull GqlToken> parser = new SaTokenParser<>() {
		@Override
		@SideEffectFree
		@SuppressWarnings("contracts")
		public @NonNull String toString() { return "GqlName[]"; }

		@Override
		public Match matches(@NonNull ParserSpi<@NonNull GqlToken> state) {
			@NonNull BufferedCpReader buffer = state.parsingBuffer();
			int size = buffer.size();
			int ch = buffer.peek(size - 1);
			if (size == 1) {
				// Character.isLetter accepts any Unicode letter, not only ASCII ones.
				if (!Character.isLetter(ch) && ch != '_') return Match.no;
				if (state.isStreamAtEnd()) return Match.yes;
				return Match.possible;
			}
			// Any character that cannot be part of a name ends it
			if (!Character.isLetter(ch) && !Character.isDigit(ch) && ch != '_') return Match.yes;
			if (state.isStreamAtEnd()) return Match.yes;
			return Match.possible;
		}

		@Override
		public @NonNull GqlName parse(@NonNull ParserSpi<@NonNull GqlToken> state) {
			final @NonNull String text;
			if (state.isStreamAtEnd())
				text = state.parsingBuffer().readEscapedString(state.bufferSize());
			else
				text = state.parsingBuffer().readEscapedString(state.bufferSize() - 1);
			return new GqlName(text);
		}

	};
}
