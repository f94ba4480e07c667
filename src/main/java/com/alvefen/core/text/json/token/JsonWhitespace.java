/*
 * Turns a run of whitespace into the one shared JsonWhitespace instance. The matcher looks only at
 * the newest code point in the parsing buffer. While that code point is whitespace, the run may
 * continue, so it answers possible, or yes once the stream has ended. A non-whitespace code point
 * arriving after earlier characters ends the run. parse then skips the run but leaves that last
 * character in the buffer for the next parser.
 */
package com.alvefen.core.text.json.token;

import com.alvefen.core.data.codepoint.array.BufferedCpReader;
import com.alvefen.core.text.parser.ParserSpi;
import com.alvefen.core.text.parser.SaTokenParser;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.dataflow.qual.SideEffectFree;

public class JsonWhitespace
implements JsonToken {
    /**
     * The token carries no data, so parse returns this same instance every time.
     */
    public static final @NonNull JsonWhitespace singelton = new JsonWhitespace();

    private JsonWhitespace() {

    }

    @Override
    @SideEffectFree
    public @NonNull String toString() {
        return "Whitespace[]";
    }

    public static final @NonNull SaTokenParser<@NonNull JsonToken> parser =
            new SaTokenParser<JsonToken>() {
        @Override
        @SideEffectFree
        public @NonNull String toString() {
            return "Whitespace";
        }
        @Override
        public @NonNull Match matches(@NonNull ParserSpi<@NonNull JsonToken> state) {
            @NonNull BufferedCpReader buffer = state.parsingBuffer();
            // Index size minus one is the code point added most recently.
            int ch = buffer.peek(buffer.size() - 1);
            if (Character.isWhitespace(ch))
                if (state.isStreamAtEnd())
                    return Match.yes;
                else
                    return Match.possible;

            // A non-whitespace character with earlier characters buffered ends a run, for example
            // a space, a tab and then '{' in a buffer of size 3.
            if (buffer.size() > 1)
                return Match.yes;

            // A lone non-whitespace character means the buffer holds no whitespace at all.
            return Match.no;
        }

        @Override
        public @NonNull JsonToken parse(@NonNull ParserSpi<@NonNull JsonToken> state) {
            @NonNull BufferedCpReader buffer = state.parsingBuffer();
            // Leave the trailing non-whitespace character, if there is one
            int amount;
            if (state.isStreamAtEnd() && Character.isWhitespace(buffer.peek(buffer.size() - 1)))
                amount = buffer.size();
            else
                amount = buffer.size() - 1;

            // With a space, a tab and '{' buffered, amount is 2 and '{' stays; with two spaces
            // buffered at end of stream, amount is 2 and the buffer empties.
            buffer.skip(amount);
            return singelton;
        }
    };
}
