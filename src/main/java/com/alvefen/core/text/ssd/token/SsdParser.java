package com.alvefen.core.text.ssd.token;

import com.alvefen.core.text.parser.ParserSpi;
import com.alvefen.core.text.parser.impl.EnclosedValueParser;
import com.alvefen.core.text.parser.impl.Permitted;

import java.util.function.Predicate;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * The {@code SsdParser} is the base class for all SSD-level parsers. It provides the basic behavior
 * that makes these tokens look like just another SSD value in expressions.
 * 
 * <p>The super class takes care of the following:
 * <ol>
 * <li>The check for the beginning of the token must be some type of white space, the start of some bracket 
 * 			or some type of operator.</li>
 * <li>The check for the end of the token must also be some type of white space, the start of some bracket 
 * 			or some type of operator.</li>
 * </ol>
 */
public abstract class SsdParser extends EnclosedValueParser<SsdToken> {

	/**
	 * Defaults: a token may start only after a separator and ends before a separator character.
	 */
	public SsdParser(@Nullable Permitted permited) {
		this(hasLeadingSeparator, null, permited, null, isSeparatorChar);
	}

	public SsdParser(@Nullable String prefix, @Nullable Permitted permited, @Nullable Integer suffix) {
		this(hasLeadingSeparator, prefix, permited, suffix, isSeparatorChar);
	}

	public SsdParser(	@Nullable Predicate<@NonNull ParserSpi<SsdToken>> checkLeader, 
						@Nullable String prefix, 
						@Nullable Permitted permited, 
						@Nullable Integer suffix,
						@Nullable Predicate<@NonNull Integer> checkTrailer) {
		super(checkLeader, prefix, permited, suffix, checkTrailer);
	}
	
	/**
	 * Includes the first character of every operator, so a value ends right before "==", "!=",
	 * ">=" or "~" without needing whitespace. '.', '#', '/' and '-' are not separators, so
	 * references keep them.
	 */
	public static final @NonNull Predicate<@NonNull Integer> isSeparatorChar
			= ch -> Character.isWhitespace(ch)
                        || ch == ','
			|| ch == ';'
			|| ch == '='
			|| ch == ':'
			|| ch == '>'
			|| ch == '<'
			|| ch == ']'
			|| ch == ')'
			|| ch == '['
			|| ch == '('
                        || ch == '?'
                        || ch == '!'
			|| ch == '~'
		;
	
	public static final @NonNull Predicate<@NonNull ParserSpi<SsdToken>> hasLeadingSeparator
			= s -> {
		// Pending extra text decides first: its last code point must be a separator. With no extra
		// text, the previous token's isSeparator decides. At the start of input the answer is
		// true.
		@NonNull StringBuilder extra = s.extra();
		if (!extra.isEmpty()) {
			// codePointBefore reads the last whole code point, so a trailing surrogate pair is
			// tested as one character.
			if (isSeparatorChar.test(extra.codePointBefore(extra.length())))
				return true;
			return false;
		} else {
			@Nullable SsdToken lastToken = s.tryGetLastToken();
			if (lastToken != null)
				return lastToken.isSeparator();
		}
		return true;
	};
}
