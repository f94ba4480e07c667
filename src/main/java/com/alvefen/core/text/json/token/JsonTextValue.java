/*
 * Holds the text of a JSON string token and exposes it both as its printable form and as a
 * String-typed value. The static parser recognises a double-quoted run and wraps the enclosed text
 * in a new instance.
 */
package com.alvefen.core.text.json.token;

import com.alvefen.core.text.parser.ParserSpi;
import com.alvefen.core.text.parser.impl.EnclosedValueParser;
import com.alvefen.core.type.JavaTypes;
import com.alvefen.core.type.Type;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.dataflow.qual.SideEffectFree;

public class JsonTextValue
implements JsonValue<String> {
    private final @NonNull String text;

    public JsonTextValue(@NonNull String text) {
        this.text = text;
    }

    @Override
    public @NonNull String valueAsString() {
        return text;
    }

    @Override
    public @NonNull Type<String> valueType() {
        return JavaTypes.string;
    }

    @Override
    public final @NonNull String value() {
        return text;
    }

    @Override
    @SideEffectFree
    public @NonNull String toString() {
        return "Text: " + text;
    }

    /**
     * The inner predicate accepts any character at any index. The shared leader and trailer checks
     * require the string to start at the beginning or after whitespace or a control token, and to
     * be followed by whitespace or a structural character.
     */
    public static final @NonNull EnclosedValueParser<JsonToken> parser =
            new EnclosedValueParser<JsonToken>(
                    JsonValue.checkLeader,
                    "\"", (idx,ch) -> true, (int)'"',
                    JsonValue.checkTrailer) {
                @Override
                protected @NonNull JsonToken toToken(
                        @NonNull ParserSpi<@NonNull JsonToken> state,
                        @NonNull String text) {
                    // The text handed in here is what the enclosing parser extracted, and it is
                    // stored unchanged.
                    return new JsonTextValue(text);
                }
            };
}
