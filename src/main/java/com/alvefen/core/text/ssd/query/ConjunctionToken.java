/*
 * Defines the query syntax's two conjunction tokens; each constant supplies a parser that
 * recognises its text and yields the constant itself, and streamValues lets a parser set register
 * both at once.
 */
package com.alvefen.core.text.ssd.query;

import com.alvefen.core.text.parser.ParserSpi;
import com.alvefen.core.text.parser.SaTokenParser;
import com.alvefen.core.text.ssd.token.SsdParser;
import com.alvefen.core.text.ssd.token.SsdToken;

import java.util.Arrays;
import java.util.stream.Stream;

import org.checkerframework.checker.initialization.qual.Initialized;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.UnknownKeyFor;
import org.checkerframework.dataflow.qual.SideEffectFree;

public enum ConjunctionToken implements SsdToken {
    and("and"),
    or("or");

    private final @NonNull @UnknownKeyFor @Initialized String text;

    ConjunctionToken(@NonNull @UnknownKeyFor @Initialized String text) {
        this.text = text;
    }

    public static final @NonNull @UnknownKeyFor @Initialized Stream<@UnknownKeyFor @NonNull @Initialized ConjunctionToken> streamValues() {
        return Arrays.stream(ConjunctionToken.values());
    }

    public @NonNull @UnknownKeyFor @Initialized String text() {
        return text;
    }

    @SideEffectFree
    @Override
    public @NonNull @UnknownKeyFor @Initialized String toString() {
        return "Conjunction[" + text + "]";
    }

    /**
     * Marks conjunctions as separators between the terms they join.
     */
    @Override
    public boolean isSeparator() {
        return true;
    }

    public @NonNull @UnknownKeyFor @Initialized SaTokenParser<@UnknownKeyFor @NonNull @Initialized SsdToken> parser() {
        // The parser matches the lower-cased text; toToken ignores the matched text and returns
        // this constant, so every match yields the same shared instance.
        return new SsdParser(text.toString().toLowerCase(),null,null) {
            @SideEffectFree
            @Override
            public @NonNull @UnknownKeyFor @Initialized String toString() {
                return ConjunctionToken.this.text().toString();
            }

            @Override
            protected @NonNull @UnknownKeyFor @Initialized SsdToken toToken(
                @NonNull @UnknownKeyFor @Initialized ParserSpi<@UnknownKeyFor @NonNull @Initialized SsdToken> state, @NonNull @UnknownKeyFor @Initialized String text) {
                return ConjunctionToken.this;
            }
        };
    }
}
