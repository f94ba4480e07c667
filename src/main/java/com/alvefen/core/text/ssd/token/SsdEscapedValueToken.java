/*
 * Represents a single backslash-escaped character and supplies the parser that reads it. matches
 * asks for more input after a lone backslash and accepts once a second code point is buffered.
 * parse then drops the backslash and keeps only the following code point as the token's text.
 */
package com.alvefen.core.text.ssd.token;

import com.alvefen.core.data.codepoint.array.BufferedCpReader;
import com.alvefen.core.text.parser.ParserSpi;
import com.alvefen.core.text.parser.SaTokenParser;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

public class SsdEscapedValueToken implements SsdToken {
    private final @NonNull String text;

    public SsdEscapedValueToken(@NonNull String text) {
        this.text = text;
    }

    public @NonNull String text() {
        return text;
    }

    @Override
    public @NonNull String toString() {
        return "Esc[" + text + "]";
    }

    @Override
    public int hashCode() {
        return text.hashCode();
    }

    @Override
    public boolean equals(@Nullable Object obj) {
        if (obj instanceof SsdEscapedValueToken) {
            return ((SsdEscapedValueToken)obj).text.equals(text);
        }
        return false;
    }

    public static final @NonNull SaTokenParser<SsdToken> parser = new SaTokenParser<>() {
        @Override
        public @NonNull String toString() {
            return "Escape";
        }

        @Override
        public @NonNull Match matches(@NonNull ParserSpi<SsdToken> state) {
            BufferedCpReader buffer = state.parsingBuffer();
            // With only the backslash buffered the escape is incomplete, so possible keeps the
            // parser waiting for the next code point.
            if (buffer.peek(0)=='\\') {
                if (buffer.size()==1) {
                    return Match.possible;
                } else {
                    return Match.yes;
                }
            } else {
                return Match.no;
            }
        }

        @Override
        public @NonNull SsdEscapedValueToken parse(@NonNull ParserSpi<SsdToken> state) {
            BufferedCpReader buffer = state.parsingBuffer();
            // The escape yields the character itself, so a backslash followed by n gives the
            // letter n rather than a newline. Character.toString(int) keeps a supplementary code
            // point whole.
            buffer.skip(1);
            int ch = buffer.read();
            return new SsdEscapedValueToken(Character.toString(ch));
        }
    };

}
