/*
 * Recognizes a block-quote marker, a '>' at the start of a line followed by whitespace, and emits
 * a separator token with no state. matches answers from the buffer size and last code point,
 * waiting through whitespace until the first code point of the quoted text. parse consumes the
 * marker and its whitespace. Every MdQuoteBlock equals every other.
 */
package com.alvefen.core.text.markdown.token;

import com.alvefen.core.data.codepoint.array.BufferedCpReader;
import com.alvefen.core.text.parser.ParserSpi;
import com.alvefen.core.text.parser.SaTokenParser;
import com.alvefen.core.text.ssd.token.SsdToken;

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

public class MdQuoteBlock implements MdToken {
    @Override
    public @UnknownKeyFor @NonNull @Initialized boolean isSeparator() {
        return true;
    }

    @Override
    @SideEffectFree
    public @NonNull @UnknownKeyFor @Initialized String toString() {
        return "MdBlockText[]";
    }

    @Override
    @Pure
    public @UnknownKeyFor @NonNull @Initialized int hashCode() {
        // The hash depends only on the class, matching equals where every instance is equal.
        return getClass().hashCode();
    }

    @Override
    @EnsuresNonNullIf(expression = "#1", result = true)
    @Pure
    public @UnknownKeyFor @NonNull @Initialized boolean equals(@Nullable @UnknownKeyFor @Initialized Object obj) {
        // Any MdQuoteBlock equals any other; null fails instanceof and gives false.
        if (obj instanceof MdQuoteBlock)
            return true;
        return false;
    }

    public static final @NonNull @UnknownKeyFor @Initialized SaTokenParser<@UnknownKeyFor @NonNull @Initialized SsdToken> parser = new SaTokenParser<SsdToken>() {
        @Override
        @SideEffectFree
        public @NonNull @UnknownKeyFor @Initialized String toString() {
            return "MdBlockText";
        }

        @Override
        public SaTokenParser.@NonNull @UnknownKeyFor @Initialized Match matches(@NonNull @UnknownKeyFor @Initialized ParserSpi<@UnknownKeyFor @NonNull @Initialized SsdToken> state) {
            // A marker is only considered when MdUtil.isFirstToken accepts the state.
            if (!MdUtil.isFirstToken(state))
                return no;
            @NonNull BufferedCpReader buffer = state.parsingBuffer();
            int size = buffer.size();
            int ch = buffer.peek(size - 1);
            // A lone '>' is promising only if more input may follow; at stream end it is rejected.
            if (size == 1) {
                if (ch == '>' && !state.isStreamAtEnd())
                    return possible;
                return no;
            }
            // Whitespace after the marker keeps the match open, so "> " and ">  " both give
            // possible.
            if (Character.isWhitespace(ch))
                return possible;
            // A non-whitespace code point after at least one whitespace accepts: "> x" (size 3)
            // gives yes, while ">x" (size 2) gives no.
            if (size > 2)
                return yes;
            return no;
        }

        @Override
        public @NonNull @UnknownKeyFor @Initialized SsdToken parse(@NonNull @UnknownKeyFor @Initialized ParserSpi<@UnknownKeyFor @NonNull @Initialized SsdToken> state) {
            @NonNull BufferedCpReader buffer = state.parsingBuffer();
            // Skips the '>' and then the whitespace, leaving the code point that triggered yes as
            // the start of the quoted text.
            buffer.skip(1);
            while (buffer.hasMore() && Character.isWhitespace(buffer.peek()))
                buffer.skip(1);
            return new MdQuoteBlock();
        }
    };
}
