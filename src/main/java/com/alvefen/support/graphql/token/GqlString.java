/*
 * Holds a GraphQL string literal's decoded text and provides a parser for quoted strings in either
 * the single-quote form or the triple-quote block form. The parser's matches() looks at how many
 * quotes open the buffer, the buffer's size and whether the stream has ended, and decides whether
 * the buffer holds a complete string. parse() then strips the opening and closing quotes and
 * unescapes the contents between them.
 */
package com.alvefen.support.graphql.token;

import com.alvefen.core.data.codepoint.array.BufferedCpReader;
import com.alvefen.core.text.parser.ParserSpi;
import com.alvefen.core.text.parser.SaTokenParser;
import com.alvefen.core.type.JavaType;
import com.alvefen.core.type.JavaTypes;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.dataflow.qual.SideEffectFree;

public class GqlString
        implements GqlValueToken<String> {

    private final @NonNull String value;

    public GqlString(@NonNull String value) {
        this.value = value;
    }

    @Override
    public @NonNull String value() {
        return value;
    }

    @Override
    public @NonNull String textValue() {
        return value;
    }

    @Override
    public @NonNull JavaType<String> valueType() {
        return JavaTypes.string;
    }

    @SideEffectFree
    @Override
    public @NonNull String toString() {
        return "GqlString[" + value + "]";
    }

    public static final @NonNull SaTokenParser<GqlToken> parser = new SaTokenParser<>() {

        private static final int singleQuoteToken = '"';
        private static final int[] blockQuoteToken = new int[] {'"','"','"'};

        @SideEffectFree
        @Override
        public @NonNull String toString() {
            return GqlString.class.getSimpleName() + "[]";
        }

        // Counts consecutive quotes at the buffer start, stopping at the first other code point;
        // at most three positions are examined.
        private static int countLeadingQuotes(@NonNull BufferedCpReader buffer) {
            var size = buffer.size();
            var count = 0;
            for (var idx = 0; idx < size && idx<3; ++idx) {
                if (buffer.peek(idx) != '"')
                    break;
                ++count;
            }
            return count;
        }

        @Override
        public @NonNull Match matches(@NonNull ParserSpi<GqlToken> state) {
            var buffer = state.parsingBuffer();
            var size = buffer.size();
            var leadingQuotes = countLeadingQuotes(buffer);

            // A single quote could begin either form, so reading goes on unless input has ended.
            if (size == 1) {
                if (leadingQuotes == 1 && !state.isStreamAtEnd())
                    return Match.possible;
                return Match.no;
            } else if (size == 2) {
                if (leadingQuotes == 1 && !state.isStreamAtEnd())
                    return Match.possible;
                // Two quotes are a finished empty string at the end of input; otherwise they may
                // be the start of a block quote.
                if (leadingQuotes == 2) {
                    if (state.isStreamAtEnd())
                        return Match.yes;
                    return Match.possible;
                }
                return Match.no;
            } else if (size == 3) {
                // With one opening quote, a quote at the end closes a one-character string such as
                // "x"; two opening quotes followed by anything else are an empty string, since a
                // third quote would have made three.
                if (leadingQuotes == 1) {
                    if (state.endsWith('"', true))
                        return Match.yes;
                    return Match.possible;
                } else if (leadingQuotes == 2)
                    return Match.yes;
                else if (leadingQuotes == 3) {
                    if (!state.isStreamAtEnd())
                        return Match.possible;
                }
                return Match.no;
            } else {
                if (leadingQuotes == 1) {
                    if (state.endsWith('"', true))
                        return Match.yes;
                    if (state.isStreamAtEnd())
                        return Match.no;
                    return Match.possible;
                } else if (leadingQuotes >= 3) {
                    // A block needs three opening and three closing quotes, hence at least six
                    // code points, as in an empty block.
                    if (size >= 6 && state.endsWith(blockQuoteToken, true))
                        return Match.yes;
                    if (state.isStreamAtEnd())
                        return Match.no;
                    return Match.possible;
                } 
                return Match.no;
            }
        }

        @Override
        public @NonNull GqlString parse(@NonNull ParserSpi<GqlToken> state) {
            var buffer = state.parsingBuffer();
            var leadingQuotes = countLeadingQuotes(buffer);
            buffer.skip(leadingQuotes);
            // Two leading quotes mean an empty string, and only those two are consumed, so any
            // following code point stays in the buffer.
            if (leadingQuotes == 2)
                return new GqlString("");
            // This is the remaining buffer minus the closing quotes: for "ab" the buffer holds 4,
            // 3 remain after skipping one quote, and 2 code points are read.
            var size = buffer.size()-leadingQuotes;
            var text = buffer.readEscapedString(size);
            buffer.skip(leadingQuotes);
            return new GqlString(text);
        }

    };

}
