/*
 * Recognizes an ordered-list marker such as "12. " at the start of a line and produces a token
 * carrying its number. matches judges the buffer by its last three code points at most. Digits,
 * and a dot right after a digit, keep the match open, and whitespace right after "digit." accepts
 * it. parse then reads the digits into an int and drops the dot and the whitespace that follows.
 * Tokens are equal and hash alike when their numbers match.
 */
package com.alvefen.core.text.markdown.token;

import com.alvefen.core.data.codepoint.array.BufferedCpReader;
import com.alvefen.core.text.parser.ParserSpi;
import com.alvefen.core.text.parser.SaTokenParser;
import com.alvefen.core.text.ssd.token.SsdToken;

import java.util.Objects;

import org.checkerframework.checker.initialization.qual.Initialized;
import org.checkerframework.checker.nullness.qual.EnsuresNonNullIf;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.checkerframework.checker.nullness.qual.UnknownKeyFor;
import org.checkerframework.dataflow.qual.Pure;
import org.checkerframework.dataflow.qual.SideEffectFree;

import static com.alvefen.core.text.parser.SaTokenParser.Match.no;
import static com.alvefen.core.text.parser.SaTokenParser.Match.possible;
import static com.alvefen.core.text.parser.SaTokenParser.Match.yes;

public class MdNumericalBullet implements MdToken {
    /**
     * The value read from the marker's digits.
     */
    private final @UnknownKeyFor @NonNull @Initialized int number;

    public MdNumericalBullet(@UnknownKeyFor @NonNull @Initialized int number) {
        this.number = number;
    }

    @Override
    public @UnknownKeyFor @NonNull @Initialized boolean isSeparator() {
        return true;
    }

    @Override
    @SideEffectFree
    public @NonNull @UnknownKeyFor @Initialized String toString() {
        return "MdNumericalBullet[" + this.number + "]";
    }

    @Override
    @Pure
    public @UnknownKeyFor @NonNull @Initialized int hashCode() {
        // The hash covers the class and the number, consistent with equals.
        return Objects.hash(getClass(), this.number);
    }

    @Override
    @EnsuresNonNullIf(expression = "#1", result = true)
    @Pure
    public @UnknownKeyFor @NonNull @Initialized boolean equals(@Nullable @UnknownKeyFor @Initialized Object obj) {
        // Two bullets are equal when their numbers match; null or another type gives false.
        if (obj instanceof MdNumericalBullet)
            return ((MdNumericalBullet)obj).number == this.number;
        return false;
    }

    public static final @NonNull @UnknownKeyFor @Initialized SaTokenParser<@UnknownKeyFor @NonNull @Initialized SsdToken> parser = new SaTokenParser<SsdToken>() {
        @Override
        @SideEffectFree
        public @NonNull @UnknownKeyFor @Initialized String toString() {
            return "MdNumericalBullet";
        }

        @Override
        public SaTokenParser.@NonNull @UnknownKeyFor @Initialized Match matches(@NonNull @UnknownKeyFor @Initialized ParserSpi<@UnknownKeyFor @NonNull @Initialized SsdToken> state) {
            @NonNull BufferedCpReader buffer = state.parsingBuffer();
            // A marker is only considered when MdUtil.isFirstToken accepts the state.
            if (!MdUtil.isFirstToken(state))
                return no;
            int size = buffer.size();
            int ch = buffer.peek(size - 1);
            // Whitespace ends the marker: in "3. " the space follows '.' and '3', so yes, while "3
            // " or " x" give no. At least three code points are required.
            if (Character.isWhitespace(ch)) {
                if (size > 2 && buffer.peek(size - 2) == '.' && Character.isDigit(buffer.peek(size - 3)))
                    return yes;
                return no;
            }
            // A dot straight after a digit may still become a marker, so "7." gives possible,
            // while a leading "." gives no.
            if (ch == '.') {
                if (size > 1 && Character.isDigit(buffer.peek(size - 2)))
                    return possible;
                return no;
            }
            // A digit after the dot would make a version-like number such as "1.2.", not a bullet.
            if (Character.isDigit(ch)) {
                if (size > 1 && buffer.peek(size - 2) == '.')
                    return no;
                // A digit that does not follow a dot continues the number, so "1" and "12" give
                // possible.
                return possible;
            }
            // Any other code point, such as the 'a' in "1a", rules out a marker.
            return no;
        }

        @Override
        public @NonNull @UnknownKeyFor @Initialized SsdToken parse(@NonNull @UnknownKeyFor @Initialized ParserSpi<@UnknownKeyFor @NonNull @Initialized SsdToken> state) {
            @NonNull BufferedCpReader buffer = state.parsingBuffer();
            int number = 0;
            // Builds the value in base 10 from left to right: for "42. " it goes 0*10+4=4, then
            // 4*10+2=42.
            while (buffer.hasMore() && Character.isDigit(buffer.peek())) {
                int digit = Character.digit(buffer.read(), 10);
                number = number * 10 + digit;
            }
            // The dot is optional here; skipping the whitespace after it leaves the buffer at the
            // item's text.
            if (buffer.hasMore() && buffer.peek() == '.')
                buffer.skip(1);
            while (buffer.hasMore() && Character.isWhitespace(buffer.peek()))
                buffer.skip(1);
            return new MdNumericalBullet(number);
        }
    };
}
