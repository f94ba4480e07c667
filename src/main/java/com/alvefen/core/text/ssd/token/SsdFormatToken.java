/*
 * Represents a $<...> format directive, made of a format string and optional option tokens,
 * together with its parser. The nested parser claims input once $ is followed by <, then reads the
 * body with childParser. Escapes and free text accumulate into raw text, whitespace is absorbed,
 * option tokens are kept and > ends the body. makeElement then takes the first raw text as the
 * format and every remaining child as an option.
 */
package com.alvefen.core.text.ssd.token;

import com.alvefen.core.cache.LruCache;
import com.alvefen.core.data.codepoint.array.BufferedCpReader;
import com.alvefen.core.lang.Level;
import com.alvefen.core.system.ActorContext;
import com.alvefen.core.text.parser.ParserSet;
import com.alvefen.core.text.parser.ParserSpi;
import com.alvefen.core.text.parser.impl.NestedParser;
import com.alvefen.core.text.ssd.impl.FormatStringState;
import com.alvefen.core.text.writer.TextPrinter;
import com.alvefen.core.util.MutableTypedList;

import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

public class SsdFormatToken implements SsdToken {

    private final @NonNull String format;
    private final @NonNull List<SsdOptionToken> options;

    public SsdFormatToken(@NonNull String format) {
        this.format = format;
        this.options = Collections.emptyList();
    }

    public SsdFormatToken(@NonNull String format, @NonNull List<SsdOptionToken> options) {
        this.format = format;
        // The list is stored as given rather than copied, so the caller and the token share it.
        this.options = options;
    }

    public @NonNull String format() {
        return format;
    }

    public @NonNull List<SsdOptionToken> options() {
        return options;
    }

    public boolean hasOptions() {
        return !options.isEmpty();
    }

    @Override
    public @NonNull String toString() {
        return "$<" + format + options + ">";
    }

    @Override
    public int hashCode() {
        return format.hashCode() * 13 + options.hashCode();
    }

    @Override
    public boolean equals(@Nullable Object obj) {
        if (obj instanceof @NonNull SsdFormatToken comp) {
            return comp.format.equals(format) && comp.options.equals(options);
        } else {
            return false;
        }
    }

    private static final @NonNull LruCache<String, DateTimeFormatter> dateFormatters = new LruCache<>(10);

    @Override
    public void print(@NonNull ActorContext ctx, @NonNull TextPrinter writer, @NonNull Level level, @NonNull FormatStringState mode) {
        // Only the format is printed, wrapped in angle brackets and followed by a newline;
        // options, level and mode do not affect the output.
        writer.print("<");
        writer.print(format);
        writer.println(">");
    }

    /**
     * The terminator on > ends the body; option and whitespace tokens are tried alongside it.
     */
    private static final @NonNull ParserSet<SsdToken> childParser = new ParserSet<>(Arrays.asList(
            new SsdTerminatorToken.TerminatorTokenParser(ch->ch=='>',true)
            , SsdOptionToken.parser
            , SsdWhitespaceToken.parser
    )) {
        @Override
        public @NonNull String toString() {
            return "SsdFormat";
        }

        @Override
        protected @Nullable SsdToken handleExtra(@NonNull ParserSpi<SsdToken> state) {
            // Pending extra text becomes a raw text token; null means nothing was pending.
            @Nullable String extra = state.tryConsumeExtra();
            return extra != null ? new SsdRawTextToken(extra) : null;
        }

        @Override
        protected boolean collapseToken(@NonNull ParserSpi<SsdToken> state,@NonNull SsdToken token) {
            // An escape's character is appended to the extra text instead of standing as its own
            // token, so a backslash before > puts a literal > into the format.
            if (token instanceof SsdEscapedValueToken) {
                state.addExtra(((SsdEscapedValueToken)token).text());
                return true;
            } else if (token instanceof SsdWhitespaceToken) {
                // Whitespace is absorbed without adding anything to the extra text.
                return true;
            }
            return false;
        }
    };

    public static final @NonNull NestedParser<SsdToken> parser = new NestedParser<>() {
        @Override
        public @NonNull String toString() {
            return "Format";
        }

        @Override
        public @NonNull Match matches(@NonNull ParserSpi<SsdToken> state) {
            // A lone $ at size 1 is possible. At size 2 only the second code point is checked for
            // <, which relies on the first having already matched $.
            if (!state.isStreamAtEnd()) {
                int size = state.parsingBuffer().size();
                BufferedCpReader buffer = state.parsingBuffer();
                int ch = buffer.peek(size-1);
                if (size == 1 && ch == '$') {
                    return Match.possible;
                }
                if (size == 2 && ch == '<') {
                    return Match.yes;
                }
            }
            return Match.no;
        }

        @Override
        protected @NonNull ParserSet<SsdToken> childParsers() {
            return childParser;
        }

        @Override
        protected @NonNull SsdToken makeElement(@NonNull MutableTypedList<SsdToken> children) {
            // A trailing terminator is removed if present, so it is not taken as an option.
            children.tryConsumeLast(SsdTerminatorToken.class);
            // The first remaining child must be the raw format text; with nothing else left, the
            // option-free constructor is used.
            @NonNull String format = children.consumeFirst(SsdRawTextToken.class).text();
            if (children.isEmpty()) {
                return new SsdFormatToken(format);
            } else {
                @NonNull List<SsdOptionToken> options = new ArrayList<>(children.size());
                while (!children.isEmpty()) {
                    // Every other child is taken as an option, in input order.
                    options.add(children.consumeFirst(SsdOptionToken.class));
                }
                return new SsdFormatToken(format, options);
            }
        }
    };

}
