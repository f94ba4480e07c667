/*
 * A token that holds a piece of whitespace text and always counts as a separator. Two tokens are
 * equal when their texts are equal, and the hash code comes from that same text. The static parser
 * recognises whitespace by Character.isWhitespace and wraps the matched text in a new token.
 */
package com.alvefen.core.text.ssd.token;

import com.alvefen.core.text.parser.ParserSpi;
import com.alvefen.core.text.parser.SaTokenParser;
import com.alvefen.core.text.parser.impl.EnclosedValueParser;

import org.checkerframework.checker.nullness.qual.EnsuresNonNullIf;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.checkerframework.dataflow.qual.Pure;
import org.checkerframework.dataflow.qual.SideEffectFree;

public class SsdWhitespaceToken
implements SsdToken {

    private final @NonNull String text;

    public SsdWhitespaceToken(@NonNull String text) {
        this.text = text;
    }

    @Override
    public boolean isSeparator() {
        return true;
    }

    public @NonNull String text() {
        return text;
    }

    @Override @SideEffectFree
    public @NonNull String toString() {
        return "Ws["+text+"]";
    }

    @Override @Pure
    public int hashCode() {
        return text.hashCode();
    }

    /**
     * Any SsdWhitespaceToken, including a subclass instance, matches when its text is equal; any
     * other type, or null, gives false.
     */
    @Override @EnsuresNonNullIf(expression="#1", result=true) @Pure
    public boolean equals(@Nullable Object obj) {
        if (obj instanceof SsdWhitespaceToken) {
            return ((SsdWhitespaceToken)obj).text.equals(this.text);
        }
        else {
            return false;
        }
    }

    // Collects a run of whitespace characters into a single token
    public static final @NonNull SaTokenParser<SsdToken> parser
         = new EnclosedValueParser<SsdToken>(null,null,(idx, ch) -> Character.isWhitespace(ch), null, null) {

        @Override
        @SideEffectFree
        public @NonNull String toString() {
            return "Whitespace";
        }

        // The parser calls this with the text it matched, so the token's text is exactly the
        // characters the predicate accepted.
        @Override
        protected @NonNull SsdWhitespaceToken toToken(@NonNull ParserSpi<SsdToken> state, @NonNull String text) {
            return new SsdWhitespaceToken(text);
        }
    };
}
