/*
 * Builds the JSON tokenizer by handing the base parser set one parser per boolean value and per
 * control token, plus the null, text, decimal and whitespace parsers. Whitespace is recognised so
 * it can separate values, but collapseToken drops those tokens, and any leftover input that no
 * parser claims makes handleExtra throw.
 */
package com.alvefen.core.text.json.token;

import com.alvefen.core.text.parser.ParserSet;
import com.alvefen.core.text.parser.ParserSpi;
import com.alvefen.core.text.parser.SaTokenParser;
import com.alvefen.core.util.SaArrayList;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.checkerframework.dataflow.qual.SideEffectFree;

public class JsonParserSet
extends ParserSet<JsonToken> {
    public JsonParserSet() {
        super(
                new SaArrayList<SaTokenParser<JsonToken>>()
                    .addFromStream(JsonBooleanValue.streamValues().map(JsonBooleanValue::parser))
                    .addFromStream(JsonControlToken.streamValues().map(JsonControlToken::parser))
                    .addItem(JsonNullValue.parser)
                    .addItem(JsonTextValue.parser)
                    .addItem(JsonDecimalValue.parser)
                    .addItem(JsonWhitespace.parser)
        );
    }

    @Override
    @SideEffectFree
    public @NonNull String toString() {
        return "JsonParser";
    }

    // Whitespace tokens are dropped from the token stream
    @Override
    protected boolean collapseToken(@NonNull ParserSpi<@NonNull JsonToken> state, @NonNull JsonToken token) {
        if (token instanceof JsonWhitespace)
            return true;
        return false;
    }

    @Override
    protected @Nullable JsonToken handleExtra(@NonNull ParserSpi<@NonNull JsonToken> state) {
        // Text that the base class reports as unconsumed aborts tokenizing with that text in the
        // message; null means nothing is left over, and the method then returns null.
        @Nullable String extra = state.tryConsumeExtra();
        if (extra != null)
            throw new IllegalStateException("Not expecting " + extra);
        return null;
    }
}
