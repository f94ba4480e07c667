/*
 * Tokenizes GraphQL numbers and holds each one as a BigDecimal value token. The shared parser sees
 * the buffer grow one code point at a time. It answers possible while the last code point could
 * still belong to a number, and yes when a separator follows. parse then builds the BigDecimal
 * from the buffered text and leaves that separator in the buffer. Equality and hash code follow
 * BigDecimal's own, so 1.0 and 1.00 are not equal.
 */
package com.alvefen.support.graphql.token;

import com.alvefen.core.text.parser.ParserSpi;
import com.alvefen.core.text.parser.SaTokenParser;
import com.alvefen.core.text.parser.impl.Permitted;
import com.alvefen.core.type.JavaTypes;
import com.alvefen.core.type.Type;

import java.math.BigDecimal;
import java.util.function.Predicate;

import org.checkerframework.checker.nullness.qual.EnsuresNonNullIf;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.checkerframework.dataflow.qual.Pure;
import org.checkerframework.dataflow.qual.SideEffectFree;

public class GqlDecimal implements GqlValueToken<BigDecimal> {
	public GqlDecimal(@NonNull String value) {
		// Throws NumberFormatException when the text is not a valid BigDecimal.
		this(new BigDecimal(value));
	}

	private static final @NonNull Type<@NonNull BigDecimal> valueType = JavaTypes.decimal;

	private final @NonNull BigDecimal value;

	public GqlDecimal(@NonNull BigDecimal value) {
		this.value = value;
	}

	@Override
	public @NonNull BigDecimal value() { return this.value; }

	@Override
	public @NonNull String textValue() { return this.value.toString(); }

	@Override
	public @NonNull Type<@NonNull BigDecimal> valueType() { return valueType; }

	public @NonNull BigDecimal toBigDecimal() {
		return this.value;
	}

	@Override
	@SideEffectFree
	@SuppressWarnings("contracts")
	public @NonNull String toString() { return "Decimal["+value+"]"; }

	@Override
	@Pure
	public int hashCode() {
		return this.value.hashCode();
	}

	@Override
	@Pure
	@EnsuresNonNullIf(expression = "#1", result = true)
	public boolean equals(@Nullable Object obj) {
		if (obj instanceof GqlDecimal)
			return ((GqlDecimal)obj).value.equals(this.value);
		return false;
	}

	/**
	 * Because && binds tighter than ||, this accepts whitespace, or any code point that is neither
	 * a letter, a digit, '.', '+' nor '-'; for example ',' passes and 'e' does not.
	 */
	public static final @NonNull Predicate<@NonNull Integer> decimalTrailer =
		ch -> Character.isWhitespace(ch) || ! Character.isLetterOrDigit(ch) && ch != '.' && ch != '+' && ch != '-';

	/**
	 * Allows a digit or a sign at index 0, and from index 1 on also '.', 'e' or 'E'.
	 */
	public static final @NonNull Permitted permitted = (idx,ch) -> {
		if (idx == 0)
			return Character.isDigit(ch) || ch == '+' || ch == '-';
		return Character.isDigit(ch) || ch == '+' || ch == '-' || ch == '.' || ch == 'e' || ch == 'E';
	};

	public static final @NonNull SaTokenParser<@NonNull GqlToken> parser = new SaTokenParser<>() {

		@SideEffectFree
		@SuppressWarnings("contracts")
		public @NonNull String toString() { return "Decimal"; }

		@Override
		public Match matches(@NonNull ParserSpi<@NonNull GqlToken> state) {
			int size = state.bufferSize();
			int ch = state.parsingBuffer().peek(size - 1);
			boolean atEnd = state.isStreamAtEnd();
			if (size == 1) {
				// At the end of the stream a lone code point counts only when it is a digit,
				// because a sign or a dot alone is no number.
				if (atEnd) {
					if (Character.isDigit(ch)) return Match.yes;
					return Match.no;
				}
				if (Character.isDigit(ch) || ch == '+' || ch == '-' || ch == '.') return Match.possible;
				return Match.no;
			}
			if (Character.isDigit(ch) || ch == '+' || ch == '-' || ch == '.' || ch == 'e' || ch == 'E') {
				if (atEnd) return Match.yes;
				return Match.possible;
			}
			// The number must be followed by a separator
			if (Character.isWhitespace(ch) || ch == ',' || ch == ')' || ch == '}' || ch == ']') return Match.yes;
			return Match.no;
		}

		@Override
		public @NonNull GqlToken parse(@NonNull ParserSpi<@NonNull GqlToken> state) {
			final @NonNull String text;
			if (state.isStreamAtEnd())
				text = state.parsingBuffer().readEscapedString(state.bufferSize());
			else
				text = state.parsingBuffer().readEscapedString(state.bufferSize() - 1);
			return new GqlDecimal(new BigDecimal(text));
		}

	};
}
