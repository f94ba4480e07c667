/*
 * Pairs the two JSON set kinds, arrays and objects, with their Jackson start and end tokens.
 */
package com.alvefen.core.serialization.json.reader;

import com.fasterxml.jackson.core.JsonToken;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

// The type of a set.
public enum JsonSerSetTokenType {
    squareBrackets(JsonToken.START_ARRAY,JsonToken.END_ARRAY),
    curlyBraces(JsonToken.START_OBJECT,JsonToken.END_OBJECT);
    final @NonNull JsonToken openCp;
    final @NonNull JsonToken closeCp;
    JsonSerSetTokenType(@NonNull JsonToken openCp,@NonNull JsonToken closeCp) {
        this.openCp = openCp;
        this.closeCp = closeCp;
    }
    
    public JsonToken openCodePoint() {
        return openCp;
    }
    public JsonToken closeCodePoint() {
        return closeCp;
    }
    
    @Override
    public @NonNull String toString() {
        // Joins the text of both tokens, so curlyBraces prints "{}" and squareBrackets prints
        // "[]".
        return openCp.asString()+closeCp.asString();
    }
    
    // Map a raw JSON structure start or end token to its set type, or null if none.
    public static @Nullable JsonSerSetTokenType tryValueOf(@NonNull JsonToken token) {
        // Start tokens are matched against openCp and end tokens against closeCp; for example
        // END_OBJECT gives curlyBraces. Scalar tokens give null.
        if (token.isStructStart()) {
            for (JsonSerSetTokenType type : JsonSerSetTokenType.values()) {
                if (type.openCp == token)
                    return type;
            }
        }else if (token.isStructEnd()) {
            for (JsonSerSetTokenType type : JsonSerSetTokenType.values()) {
                if (type.closeCp == token)
                    return type;
            }
        }
        return null;
    }
}
