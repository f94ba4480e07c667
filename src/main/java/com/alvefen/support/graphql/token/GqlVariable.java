/*
 * Holds a GraphQL variable name and provides a parser for the $name form. matches() accepts a
 * dollar sign, then a letter or underscore, then letters, digits or underscores. It reports a
 * complete token once a code point outside that set arrives or input ends, and parse() reads the
 * name without that terminator and drops the dollar sign.
 */
package com.alvefen.support.graphql.token;

import com.alvefen.core.text.parser.ParserSpi;
import com.alvefen.core.text.parser.SaTokenParser;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.dataflow.qual.SideEffectFree;

public class GqlVariable
        implements GqlToken {

    private final @NonNull String name;

    public GqlVariable(@NonNull String name) {
        this.name = name;
    }

    @SideEffectFree
    @Override
    public @NonNull String toString() {
        return GqlVariable.class.getSimpleName() + "[" + name + "]";
    }

    public @NonNull String name() {
        return name;
    }

    public static final @NonNull SaTokenParser<GqlToken> parser = new SaTokenParser<>() {

        @SideEffectFree
        @Override
        public @NonNull String toString() {
            return GqlVariable.class.getSimpleName() + "[]";
        }

        @Override
        public @NonNull Match matches(@NonNull ParserSpi<GqlToken> state) {
            var buffer = state.parsingBuffer();
            var size = buffer.size();
            // Only the newest code point is examined, so earlier ones are checked only by calls
            // made at smaller buffer sizes.
            var ch = buffer.peek(size-1);
            if (size == 1) {
                if (ch != '$' || state.isStreamAtEnd())
                    return Match.no;
                return Match.possible;
            } else if (size == 2) {
                if (!Character.isLetter(ch) && ch != '_')
                        return Match.no;
                if (state.isStreamAtEnd())
                    return Match.yes;
                return Match.possible;
            } else {
                // A non-name code point ends the token while it still sits in the buffer: for $ab)
                // the size is 4 and ')' gives Match.yes.
                if (!Character.isLetter(ch)
                        && !Character.isDigit(ch)
                        && ch != '_')
                    return Match.yes;
                if (state.isStreamAtEnd())
                    return Match.yes;
                return Match.possible;
            }
        }

        @Override
        public @NonNull GqlVariable parse(@NonNull ParserSpi<GqlToken> state) {
            final String text;
            // Unless input has ended, the last buffered code point is the terminator and is left
            // unread; for $ab) three code points give "$ab" and the name "ab".
            if (state.isStreamAtEnd())
                text = state.parsingBuffer().readEscapedString(state.bufferSize());
            else
                text = state.parsingBuffer().readEscapedString(state.bufferSize()-1);
            return new GqlVariable(text.substring(1));
        }

    };

}
