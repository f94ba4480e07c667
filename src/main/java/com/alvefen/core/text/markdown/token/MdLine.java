/*
 * Recognizes a Markdown horizontal rule at the start of a line and turns it into a separator token
 * that carries no data. The shared parser's matches looks only at the buffer size, the last
 * buffered code point and whether the stream has ended. It answers possible while more input could
 * still complete the rule, and yes or no once it can tell. parse then consumes the rule and the
 * whitespace after it. Every MdLine equals every other and hashes alike.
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

public class MdLine implements MdToken {
    @Override
    public @UnknownKeyFor @NonNull @Initialized boolean isSeparator() {
        return true;
    }

    @Override
    @SideEffectFree
    public @NonNull @UnknownKeyFor @Initialized String toString() {
        return "MdLine[]";
    }

    @Override
    @Pure
    public @UnknownKeyFor @NonNull @Initialized int hashCode() {
        // The hash depends only on the class, which agrees with equals treating every MdLine as
        // equal.
        return getClass().hashCode();
    }

    @Override
    @EnsuresNonNullIf(expression = "#1", result = true)
    @Pure
    public @UnknownKeyFor @NonNull @Initialized boolean equals(@Nullable @UnknownKeyFor @Initialized Object obj) {
        // Any MdLine equals any other because the token holds no state; null fails instanceof and
        // gives false.
        if (obj instanceof MdLine)
            return true;
        return false;
    }

    public static final @NonNull @UnknownKeyFor @Initialized SaTokenParser<@UnknownKeyFor @NonNull @Initialized SsdToken> parser = new SaTokenParser<SsdToken>() {
        @Override
        @SideEffectFree
        public @NonNull @UnknownKeyFor @Initialized String toString() {
            return "MdLine";
        }

        @Override
        public SaTokenParser.@NonNull @UnknownKeyFor @Initialized Match matches(@NonNull @UnknownKeyFor @Initialized ParserSpi<@UnknownKeyFor @NonNull @Initialized SsdToken> state) {
            // A rule is only considered when MdUtil.isFirstToken accepts the state; anywhere else
            // the answer is no.
            if (!MdUtil.isFirstToken(state))
                return no;
            @NonNull BufferedCpReader buffer = state.parsingBuffer();
            int size = buffer.size();
            int ch = buffer.peek(size - 1);
            // At stream end no more input can arrive, so the answer is final: "---" (size 3, last
            // '-') gives yes, while "--" gives no.
            if (state.isStreamAtEnd()) {
                if (size >= 3 && ch == '-')
                    return yes;
                return no;
            }
            // While there are at most three code points, a trailing '-' keeps the match open: "-",
            // "--" and "---" give possible before stream end, and "-a" gives no.
            if (size <= 3) {
                if (ch == '-')
                    return possible;
                return no;
            }
            // After three dashes, a line break accepts the match, other whitespace keeps it open,
            // and any other code point rejects it.
            if (ch == '\n')
                return yes;
            if (Character.isWhitespace(ch))
                return possible;
            return no;
        }

        @Override
        public @NonNull @UnknownKeyFor @Initialized SsdToken parse(@NonNull @UnknownKeyFor @Initialized ParserSpi<@UnknownKeyFor @NonNull @Initialized SsdToken> state) {
            @NonNull BufferedCpReader buffer = state.parsingBuffer();
            // Skips the three leading code points, then drains trailing whitespace, including the
            // line break that made matches answer yes, so the next token starts on the following
            // line.
            buffer.skip(3);
            while (buffer.hasMore() && Character.isWhitespace(buffer.peek()))
                buffer.skip(1);
            return new MdLine();
        }
    };

}
