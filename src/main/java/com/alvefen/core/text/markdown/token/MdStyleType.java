/*
 * Lists the inline Markdown style markers, each defined by a code point repeated a set number of
 * times and paired with HTML opening and closing tags. Each constant builds its own parser in the
 * constructor, which captures the code point and count and is returned by parser(). streamValues
 * lets MdTokens add all of them. Some constants share a code point with different counts, so
 * matches waits one code point past a complete marker before accepting; a shorter marker then does
 * not split a longer run. The token produced is the constant itself.
 */
package com.alvefen.core.text.markdown.token;

import com.alvefen.core.data.codepoint.array.BufferedCpReader;
import com.alvefen.core.text.parser.ParserSpi;
import com.alvefen.core.text.parser.SaTokenParser;
import com.alvefen.core.text.ssd.token.SsdToken;
import com.alvefen.core.util.StringUtil;

import java.util.Arrays;
import java.util.stream.Stream;

import org.checkerframework.checker.initialization.qual.Initialized;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.UnknownKeyFor;
import org.checkerframework.dataflow.qual.SideEffectFree;

import static com.alvefen.core.text.parser.SaTokenParser.Match.no;
import static com.alvefen.core.text.parser.SaTokenParser.Match.possible;
import static com.alvefen.core.text.parser.SaTokenParser.Match.yes;

public enum MdStyleType implements MdToken {
    bold(42,2,"b"),
    mark(61,2,"mark"),
    underline(95,2,"u"),
    strikeOut(126,2,"s"),
    italics(42,1,"i"),
    sup(94,1,"sup"),
    sub(126,1,"sub"),
    inlineCode(96,1,"code");

    private final @NonNull @UnknownKeyFor @Initialized String htmlStart;

    private final @NonNull @UnknownKeyFor @Initialized String htmlEnd;

    private final @NonNull @UnknownKeyFor @Initialized SaTokenParser<@UnknownKeyFor @NonNull @Initialized SsdToken> parser;

    private final @NonNull @UnknownKeyFor @Initialized String token;

    /**
     * For html "b" the tags become "<b>" and "</b>"; token is the marker text that
     * StringUtil.stringOf builds from mdCount and mdCodePoint.
     */
    MdStyleType(@UnknownKeyFor @NonNull @Initialized int mdCodePoint, @UnknownKeyFor @NonNull @Initialized int mdCount, @NonNull @UnknownKeyFor @Initialized String html) {
        this.htmlStart = "<"+html+">";
        this.htmlEnd = "</"+html+">";
        token = StringUtil.stringOf(mdCount, mdCodePoint);
        parser = new SaTokenParser<SsdToken>() {
            @Override
            @SideEffectFree
            public @NonNull @UnknownKeyFor @Initialized String toString() {
                // The label names the owning constant through MdStyleType.this.
                return "MarkdownFormat["+MdStyleType.this+"]";
            }

            @Override
            public SaTokenParser.@NonNull @UnknownKeyFor @Initialized Match matches(@NonNull @UnknownKeyFor @Initialized ParserSpi<@UnknownKeyFor @NonNull @Initialized SsdToken> state) {
                @NonNull BufferedCpReader buffer = state.parsingBuffer();
                int size = buffer.size();
                if (size == 1) {
                    // No marker starts right after the same character in the pending text.
                    @NonNull StringBuilder extra = state.extra();
                    if (!extra.isEmpty() && extra.charAt(extra.length() -1) ==  (char)mdCodePoint)
                        return no;
                }
                int ch = buffer.peek(size -1);
                boolean done = state.isStreamAtEnd();
                // Shorter than the marker: keep going only while the code point repeats and input
                // remains.
                if (size < mdCount) {
                    if (ch == mdCodePoint && !done) {
                        return possible;
                    }
                    return no;
                } else if (size == mdCount) {
                    if (ch == mdCodePoint) {
                        if (done) {
                            return yes;
                        } else {
                            return possible;
                        }
                    } else
                        return no;
                } else {
                    // One past the marker, a different code point accepts and a repeat rejects.
                    // For a count-2 constant, a buffer of two markers plus 'x' (size 3) gives yes,
                    // while three markers give no, leaving the longer run to another constant.
                    if (ch != mdCodePoint) {
                        return yes;
                    } else {
                        return no;
                    }
                }
            }

            @Override
            public @NonNull @UnknownKeyFor @Initialized MdStyleType parse(@NonNull @UnknownKeyFor @Initialized ParserSpi<@UnknownKeyFor @NonNull @Initialized SsdToken> state) {
                @NonNull BufferedCpReader buffer = state.parsingBuffer();
                // Consumes only the marker; the extra code point that matches looked at stays in
                // the buffer for the next token.
                buffer.skip(mdCount);
                // Returns the constant itself, so no object is created per occurrence.
                return MdStyleType.this;
            }
        };

    }

    public final @NonNull @UnknownKeyFor @Initialized String htmlStart() {
        return this.htmlStart;
    }

    public final @NonNull @UnknownKeyFor @Initialized String htmlEnd() {
        return this.htmlEnd;
    }

    public final @NonNull @UnknownKeyFor @Initialized String token() {
        return this.token;
    }

    static final @NonNull @UnknownKeyFor @Initialized Stream<@UnknownKeyFor @NonNull @Initialized MdStyleType> streamValues() {
        // Each call returns a new stream over values(), in declaration order.
        return Arrays.stream(values());
    }

    public final @NonNull @UnknownKeyFor @Initialized SaTokenParser<@UnknownKeyFor @NonNull @Initialized SsdToken> parser() {
        return parser;
    }
}
