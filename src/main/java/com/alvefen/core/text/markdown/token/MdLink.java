/*
 * Parses Markdown inline links and images of the form [text](url), optionally prefixed by '!',
 * into an immutable token holding the image flag, link text and URL as FormatString values. The
 * work takes two passes over the same code points. matches rescans the whole buffer on every call
 * with a small state machine, and parse then reads and consumes those code points while removing
 * escapes. In both passes a backslash escapes the next code point, so escaped brackets and
 * parentheses stay inside the text or URL. Equality and hashing cover all three fields.
 */
package com.alvefen.core.text.markdown.token;

import com.alvefen.core.data.codepoint.array.BufferedCpReader;
import com.alvefen.core.text.parser.ParserSpi;
import com.alvefen.core.text.parser.SaTokenParser;
import com.alvefen.core.text.ssd.FormatString;
import com.alvefen.core.text.ssd.token.SsdToken;
import com.alvefen.core.text.writer.TextPrinter;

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

public class MdLink implements MdToken {
    private final @UnknownKeyFor @NonNull @Initialized boolean isImage;
    /**
     * Holds the bracketed text, which altText() returns.
     */
    private final @NonNull @UnknownKeyFor @Initialized FormatString text;
    private final @NonNull @UnknownKeyFor @Initialized FormatString url;

    /**
     * Both strings are converted to FormatString once here, and the accessors return those stored
     * values.
     */
    public MdLink(@UnknownKeyFor @NonNull @Initialized boolean isImage, @NonNull @UnknownKeyFor @Initialized String text, @NonNull @UnknownKeyFor @Initialized String url) {
        this.isImage = isImage;
        this.text = FormatString.valueOf(text);
        this.url = FormatString.valueOf(url);
    }

    public @UnknownKeyFor @NonNull @Initialized boolean isImage() {
        return this.isImage;
    }

    public @NonNull @UnknownKeyFor @Initialized FormatString altText() {
        return this.text;
    }

    public @NonNull @UnknownKeyFor @Initialized FormatString url() {
        return this.url;
    }

    @Override
    public @UnknownKeyFor @NonNull @Initialized boolean isSeparator() {
        return true;
    }

    @Override
    @SideEffectFree
    public @NonNull @UnknownKeyFor @Initialized String toString() {
        return TextPrinter.forClass(getClass())
            .printValueLine("image", this.isImage)
            .printKeyValueLine("alt", this.text)
            .printKeyValueLine("url", this.url)
            .done()
            .toString();
    }

    @Override
    @Pure
    public @UnknownKeyFor @NonNull @Initialized int hashCode() {
        // The hash covers the class and all three fields, consistent with equals.
        return Objects.hash(getClass(), this.isImage, this.text, this.url);
    }

    @Override
    @EnsuresNonNullIf(expression = "#1", result = true)
    @Pure
    public @UnknownKeyFor @NonNull @Initialized boolean equals(@Nullable @UnknownKeyFor @Initialized Object obj) {
        // Equal only to another MdLink with the same image flag and equal text and url; null fails
        // the pattern match and gives false.
        if (obj instanceof @NonNull MdLink comp)
            return comp.isImage == this.isImage && comp.text.equals(this.text) && comp.url.equals(this.url);
        return false;
    }

    public static final @NonNull @UnknownKeyFor @Initialized SaTokenParser<@UnknownKeyFor @NonNull @Initialized SsdToken> parser = new SaTokenParser<SsdToken>() {

        @Override
        @SideEffectFree
        public @NonNull @UnknownKeyFor @Initialized String toString() {
            return "MdLink";
        }

        // Phases of the matches scan: before the opening bracket, inside the link text, expecting
        // the opening parenthesis, and inside the URL.
        enum ParserState {
            start,
            text,
            startUrl,
            url
        }

        @Override
        public SaTokenParser.@NonNull @UnknownKeyFor @Initialized Match matches(@NonNull @UnknownKeyFor @Initialized ParserSpi<@UnknownKeyFor @NonNull @Initialized SsdToken> state) {
            @NonNull BufferedCpReader buffer = state.parsingBuffer();
            int size = buffer.size();
            boolean escaped = false;
            @NonNull ParserState parserState = ParserState.start;
            // Trace of "![a](b)": '!' at index 0 is skipped, '[' moves to text, ']' to startUrl,
            // '(' to url, and ')' returns yes.
            for (int idx = 0; idx < size; ++idx) {
                int ch = buffer.peek(idx);
                // A lone backslash only sets escaped. A second backslash in a row falls through as
                // a literal, because escaped is already true.
                if (ch == '\\' && !escaped) {
                    escaped = true;
                    continue;
                }
                switch (parserState) {
                case start:
                    // An escaped code point before the opening bracket, as in "\[", means this is
                    // not a link.
                    if (escaped)
                        return no;
                    // The image marker '!' is allowed only as the very first code point.
                    if (idx == 0 && ch == '!')
                        continue;
                    if (ch == '[')
                        parserState = ParserState.text;
                    else
                        return no;
                    break;
                case text:
                    if (!escaped && ch == ']')
                        parserState = ParserState.startUrl;
                    break;
                case startUrl:
                    // The URL must open right after ']', so "[a] (b)" is rejected at the space.
                    if (escaped || ch != '(')
                        return no;
                    parserState = ParserState.url;
                    break;
                case url:
                    if (!escaped && ch == ')')
                        return yes;
                }
                // Clearing the flag after each handled code point makes an escape apply to exactly
                // one code point.
                escaped = false;
            }
            // The scan ended before an unescaped ')': at stream end the link can never complete,
            // otherwise more input may finish it.
            if (state.isStreamAtEnd())
                return no;
            return possible;
        }

        @Override
        public @NonNull @UnknownKeyFor @Initialized SsdToken parse(@NonNull @UnknownKeyFor @Initialized ParserSpi<@UnknownKeyFor @NonNull @Initialized SsdToken> state) {
            @NonNull BufferedCpReader buffer = state.parsingBuffer();
            // The capacity hint subtracts the four delimiters '[', ']', '(' and ')', which a
            // matched link always contains.
            @NonNull StringBuilder text = new StringBuilder(buffer.size() - 4);
            @NonNull StringBuilder url = new StringBuilder(buffer.size() - 4);

            boolean isImage = false;
            boolean done = false;
            boolean escaped = false;
            // A leading '!' marks an image and is consumed before the bracket.
            if (buffer.peek(0) == '!') {
                isImage = true;
                buffer.skip(1);
            }
            done = false;
            // Skips the '[' that matches required.
            buffer.skip(1);
            // Reads the link text up to the first unescaped ']', which is consumed but not kept.
            // For example "![a\]b](x)" yields image true, text "a]b" and url "x".
            while (buffer.hasMore() && !done) {
                int cp = buffer.read();
                if (cp == '\\') {
                    if (escaped == false) {
                        escaped = true;
                        continue;
                    }
                    text.appendCodePoint(cp);
                } else if (!escaped && cp == ']')
                    done = true;
                else
                    text.appendCodePoint(cp);
                escaped = false;
            }
            done = false;
            // Skips the '(' that matches required directly after ']'.
            buffer.skip(1);
            // The URL is unescaped the same way and stops after the first unescaped ')'; any code
            // points after it stay in the buffer.
            while (buffer.hasMore() && !done) {
                int cp = buffer.read();
                if (cp == '\\') {
                    if (escaped == false) {
                        escaped = true;
                        continue;
                    }
                    url.appendCodePoint(cp);
                } else if (!escaped && cp == ')')
                    done = true;
                else
                    url.appendCodePoint(cp);
                escaped = false;
            }

            return new MdLink(isImage, text.toString(), url.toString());
        }
    };
}
