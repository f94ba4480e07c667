/*
 * Represents one end character as a token and supplies the parser that recognises it.
 * TerminatorTokenParser reports a match only when the parsing buffer holds exactly one code point
 * that its trailer predicate accepts. It then builds an SsdTerminatorToken from that code point,
 * and the consume flag decides whether the code point is read out of the buffer or only peeked.
 * Tokens compare and hash by their text alone, and they report themselves as separators.
 */
package com.alvefen.core.text.ssd.token;

import com.alvefen.core.data.codepoint.array.BufferedCpReader;
import com.alvefen.core.text.parser.ParserSpi;
import com.alvefen.core.text.parser.SaTokenParser;

import java.util.function.Predicate;

import org.checkerframework.checker.nullness.qual.EnsuresNonNullIf;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.checkerframework.dataflow.qual.Pure;
import org.checkerframework.dataflow.qual.SideEffectFree;

public class SsdTerminatorToken implements SsdToken {
	private final @NonNull String text;
	
	public SsdTerminatorToken(@NonNull String text) {
		this.text = text;
	}
	
	/**
	 * Overrides the SsdToken default of false, so terminators count as separators.
	 */
	public boolean isSeparator() {
		return true;
	}
	
	public @NonNull String text() {
		return this.text;
	}
	
	@Override
	@SideEffectFree
	public @NonNull String toString() {
		return "Term[" + text + "]";
	}

	@Override
	@Pure
	public int hashCode() {
		return this.text.hashCode();
	}

	@Override
	@EnsuresNonNullIf(expression="#1",result=true)
	@Pure
	public boolean equals(@Nullable Object obj) {
		if (obj instanceof SsdTerminatorToken)
			return ((SsdTerminatorToken)obj).text.equals(this.text);
		return false;
	}

	public static class TerminatorTokenParser implements SaTokenParser<SsdToken> {
		/**
		 * Decides which code point ends the enclosing construct; for example, ch -> ch == ']'
		 * accepts only a closing bracket.
		 */
		private final @NonNull Predicate<@NonNull Integer> trailer;
		/**
		 * When false, parse peeks instead of reading, so the end character stays in the buffer for
		 * the next parser to see.
		 */
		private final boolean consume;
		public TerminatorTokenParser(@NonNull Predicate<@NonNull Integer> trailer,boolean consume) {
			this.trailer = trailer;
			this.consume = consume;
		}
		
		@Override
		@SideEffectFree
		public @NonNull String toString() {
			return "End";
		}

		@Override
		public boolean isEndMarker() {
			return true;
		}

		@Override
		public @NonNull Match matches(@NonNull ParserSpi<@NonNull SsdToken> state) {
			@NonNull BufferedCpReader buffer = state.parsingBuffer();
			if (buffer.size() == 1 && this.trailer.test(buffer.peek(0)))
				return Match.yes;
			return Match.no;
		}

		@Override
		public @NonNull SsdToken parse(@NonNull ParserSpi<@NonNull SsdToken> state) {
			int ch;
			if (this.consume)
				ch = state.parsingBuffer().read();
			else
				ch = state.parsingBuffer().peek();
			return new SsdTerminatorToken(Character.toString(ch));
		}
		
	}
}
