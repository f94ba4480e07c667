/*
 * Recognises a list bullet, a '-' or '+' at the line's first token followed by whitespace, and
 * turns it into a token holding that code point. The static parser works in two steps: matches
 * inspects the parsing buffer and answers no, possible or yes, and parse then consumes the bullet
 * and every whitespace code point after it from the same buffer. Equality and hashing rest only on
 * the bullet code point, so '-' and '+' bullets stay distinct.
 */
package com.alvefen.core.text.markdown.token;

import com.alvefen.core.data.codepoint.array.BufferedCpReader;
import com.alvefen.core.text.parser.ParserSpi;
import com.alvefen.core.text.parser.SaTokenParser;
import com.alvefen.core.text.ssd.token.SsdToken;

import java.util.Objects;

import org.checkerframework.checker.initialization.qual.Initialized;
import org.checkerframework.checker.nullness.qual.EnsuresNonNullIf;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.checkerframework.checker.nullness.qual.UnknownKeyFor;
import org.checkerframework.dataflow.qual.Pure;
import org.checkerframework.dataflow.qual.SideEffectFree;

/**
 * A bullet is formed at the start of the line from either a '-' or '+' followed by
 * whitespace.
 */
public class MdBullet implements MdToken {
    /**
     * Code point of the bullet character read by parse, either '-' or '+' when built by the
     * parser; the constructor itself does not check it.
     */
    private final @NonNull @UnknownKeyFor @Initialized int bulletCp;

    public MdBullet(@NonNull @UnknownKeyFor @Initialized int bulletCp) {
        this.bulletCp = bulletCp;
    }

    @Override
    public @NonNull @UnknownKeyFor @Initialized boolean isSeparator() {
        return true;
    }

    public @NonNull @UnknownKeyFor @Initialized String text() {
        // Character.toString(int) turns the stored code point back into a one-character string,
        // e.g. '+' gives "+".
        return Character.toString(bulletCp);
    }

    @SideEffectFree
    @Override
    public @NonNull @UnknownKeyFor @Initialized String toString() {
        return "MdBullet[" + text() + "]";
    }

    @Pure
    @Override
    public @NonNull @UnknownKeyFor @Initialized int hashCode() {
        // Mixing in getClass() keeps the hash in step with equals, which accepts only MdBullet
        // instances with the same code point.
        return Objects.hash(getClass(),bulletCp);
    }

    @EnsuresNonNullIf(expression = { "#1" }, result = true)
    @Pure
    @Override
    public @NonNull @UnknownKeyFor @Initialized boolean equals(@Nullable @UnknownKeyFor @Initialized Object obj) {
        return obj instanceof MdBullet that && that.bulletCp == this.bulletCp;
    }


    public final static @NonNull @UnknownKeyFor @Initialized SaTokenParser<@UnknownKeyFor @NonNull @Initialized SsdToken> parser =
            new SaTokenParser<>() {
                @Override
                public @SideEffectFree @NonNull @UnknownKeyFor @Initialized String toString() {
                    return "MdBullet";
                }

                @Override
                public SaTokenParser.@NonNull @UnknownKeyFor @Initialized Match matches(@NonNull @UnknownKeyFor @Initialized ParserSpi<@UnknownKeyFor @NonNull @Initialized SsdToken> state) {
                    @NonNull BufferedCpReader buffer = state.parsingBuffer();

                    // A bullet is only considered when MdUtil.isFirstToken accepts the current
                    // state; elsewhere a '-' or '+' is refused here.
                    if (!MdUtil.isFirstToken(state))
                        return Match.no;


                    int size = buffer.size();
                    // Only the newest code point is examined, since the size-1 branch has already
                    // vetted the first one. Trace for "- x": size 1 with '-' gives possible, size
                    // 2 with ' ' gives yes.
                    int ch = buffer.peek(size-1);
                    if (size == 1)
                        if (ch == '-' || ch == '+')
                            return Match.possible;
                        else
                            return Match.no;

                    // From the second code point on, whitespace completes the match and anything
                    // else, such as the 'a' in "-a", rejects it.
                    if (Character.isWhitespace(ch))
                        return Match.yes;

                    return Match.no;
                }

                @Override
                public @NonNull @UnknownKeyFor @Initialized SsdToken parse(@NonNull @UnknownKeyFor @Initialized ParserSpi<@UnknownKeyFor @NonNull @Initialized SsdToken> state) {
                    @NonNull BufferedCpReader buffer = state.parsingBuffer();
                    // The first code point is the bullet itself; the loop then drops all following
                    // whitespace so the next token starts at the item text.
                    int bulletCp = buffer.read();
                    while (buffer.hasMore() && Character.isWhitespace(buffer.peek()))
                        buffer.skip(1);
                    return new MdBullet(bulletCp);
                }
            };
}
