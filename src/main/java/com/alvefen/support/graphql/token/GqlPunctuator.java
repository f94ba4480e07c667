/*
 * Defines the fixed set of GraphQL punctuation tokens, each holding its text both as a string and
 * as an array of code points. Each constant's parser() compares the start of the parsing buffer
 * with that array; once it fully matches, parse() consumes exactly that many code points and
 * returns the constant itself. The ellipsis has two constants, a single Unicode code point and the
 * three-dot form, so either spelling is recognised.
 */
package com.alvefen.support.graphql.token;

import com.alvefen.core.text.parser.ParserSpi;
import com.alvefen.core.text.parser.SaTokenParser;

import java.util.Arrays;
import java.util.stream.Stream;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.dataflow.qual.SideEffectFree;

public enum GqlPunctuator
        implements GqlToken {

    bang('!'),          //bang token
    and('&'),           //and token
    openParen('('),     //open paren
    closeParen(')'),    //close paren
    elipsisSingle('\u2026'), //Unicode single elipsis
    elipsisNormal("..."),//Normal 3-char elipsis
    colon(':'),         //colon
    equals('='),        //equal sign
    at('@'),            //at-sign
    openBracket('['),   //open bracket
    closeBracket(']'),  //close bracket 
    openBrace('{'),     //open brace
    closeBrace('}'),    //close brace
    pipe('|');          //pipe (pipeline) operator

    private final @NonNull String ch;
    /**
     * Code points that the parser compares against; the array's length is also how many code
     * points parse() consumes.
     */
    private final @NonNull int[] token;

    GqlPunctuator(char ch) {
        this.ch = Character.toString(ch);
        // The char widens to its int value, giving a one-element code point array.
        token = new int[] {ch};
    }

    GqlPunctuator(@NonNull String text) {
        this.ch = text;
        // The array has one entry per code point, so the three-dot ellipsis gives a length of
        // three.
        this.token = text.codePoints().toArray();
    }

    public static final @NonNull Stream<GqlPunctuator> streamValues() {
        return Arrays.stream(values());
    }

    public @NonNull String toChar() {
        return ch;
    }

    @SideEffectFree
    @Override
    public @NonNull String toString() {
        return "Punctuator[" + ch + "]";
    }

    public @NonNull SaTokenParser<GqlToken> parser() {
        return new SaTokenParser<GqlToken>() {

            @SideEffectFree
            @Override
            public @NonNull String toString() {
                return GqlPunctuator.this.toString();
            }

            @Override
            public @NonNull Match matches(@NonNull ParserSpi<GqlToken> state) {
                var buffer = state.parsingBuffer();
                var size = buffer.size();
                // Only as much as the buffer holds is compared, so a short buffer can still be a
                // prefix: for the three-dot ellipsis, two dots give checkSize 2, a match and
                // Match.possible, while three dots give Match.yes.
                var checkSize = Math.min(size, GqlPunctuator.this.token.length);
                if (buffer.equals(0, GqlPunctuator.this.token, 0, checkSize)) {
                    if (size >= GqlPunctuator.this.token.length)
                        return Match.yes;
                    return Match.possible;
                }
                return Match.no;
            }

            @Override
            public @NonNull GqlPunctuator parse(@NonNull ParserSpi<GqlToken> state) {
                state.parsingBuffer().skip(GqlPunctuator.this.token.length);
                return GqlPunctuator.this;
            }

        };
    }

}
