/*
 * Represents one GraphQL input value: a variable reference, the unwrapped content of a literal
 * token, an enum label, a list, or an object of named values. parse reads one value from the front
 * of a shared token list and recurses for list items and object fields. equals, hashCode and
 * toString all work on the single wrapped object.
 */
package com.alvefen.support.graphql;

import com.alvefen.core.util.CollectionUtil;
import com.alvefen.core.util.MutableTypedList;
import com.alvefen.support.graphql.token.GqlName;
import com.alvefen.support.graphql.token.GqlPunctuator;
import com.alvefen.support.graphql.token.GqlToken;
import com.alvefen.support.graphql.token.GqlValueToken;
import com.alvefen.support.graphql.token.GqlVariable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.checkerframework.checker.nullness.qual.EnsuresNonNullIf;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.checkerframework.dataflow.qual.Pure;
import org.checkerframework.dataflow.qual.SideEffectFree;

public class GqlValue {

    /**
     * Wraps a bare name so it stays distinct from a string literal; toString quotes strings but
     * gives labels a dot prefix.
     */
    public record GqlEnumLabel(@NonNull String label) {

    }

    /**
     * Holds whichever constructor argument was given; for a literal token it is the token's inner
     * value, not the token.
     */
    private final @Nullable Object value;

    public GqlValue(@NonNull GqlEnumLabel value) {
        this.value = value;
    }
    public GqlValue(@NonNull List<GqlValue> value) {
        this.value = value;
    }
    public GqlValue(@NonNull Map<String,GqlValue> value) {
        this.value = value;
    }

    public GqlValue(@NonNull GqlVariable value) {
        this.value = value;
    }


    public GqlValue(@NonNull GqlValueToken<?> value) {
        this.value = value.value();
    }

    @Pure
    @Override
    public int hashCode() {
        // A null value hashes to 0, which agrees with equals treating two null values as equal.
        if (value == null) {
            return 0;
        }
        return value.hashCode();
    }

    @EnsuresNonNullIf(expression = "#1",result = true)
    @Pure
    @Override
    public boolean equals(@Nullable Object obj) {
        if (obj instanceof GqlValue comp) {
            return Objects.equals(value,comp.value);
        }
        return false;
    }

    @Override
    @SideEffectFree
    public @NonNull String toString() {
        if (value == null){
            return "null";
        }
        if (value instanceof String){
            return "\"" + value + "\"";
        }
        if( value instanceof GqlEnumLabel){
            return "." + ((GqlEnumLabel) value).label();
        }
        return value.toString();
    }

    public @Nullable Object tryGetValue() {
        return value;
    }

    public static @NonNull GqlValue parse(@NonNull MutableTypedList<GqlToken> tokens) {
        // The checks run in this order, so a variable or literal token is taken before a plain
        // name is read as an enum label.
        if (tokens.isFirstInstanceOf(GqlVariable.class)) {
            return new GqlValue(tokens.consumeFirst(GqlVariable.class));
        }

        if (tokens.isFirstInstanceOf(GqlValueToken.class)) {
            return new GqlValue(tokens.consumeFirst(GqlValueToken.class));
        }

        if (tokens.isFirstInstanceOf(GqlName.class)) {
            @NonNull GqlName name = tokens.consumeFirst(GqlName.class);
            return new GqlValue(new GqlEnumLabel(name.name()));
        }

        if (tokens.tryConsumeFirst(GqlPunctuator.openBracket)) {
            @NonNull ArrayList<@NonNull GqlValue> list = new ArrayList<>();
            // Items are parsed until the close bracket; [A B] gives a read-only list of two
            // enum-label values.
            while(!tokens.tryConsumeFirst(GqlPunctuator.closeBracket)) {
                @NonNull GqlValue value = parse(tokens);
                list.add(value);
            }
            return new GqlValue(CollectionUtil.toReadOnlyList(list));
        }

        if (tokens.tryConsumeFirst(GqlPunctuator.openBrace)) {
            @NonNull Map<String, @NonNull GqlValue> map = new LinkedHashMap<>();
            // The LinkedHashMap keeps fields in their written order; a repeated name keeps the
            // later value.
            while(!tokens.tryConsumeFirst(GqlPunctuator.closeBrace)) {
                @NonNull GqlName name = tokens.consumeFirst(GqlName.class);
                tokens.consumeFirst(GqlPunctuator.colon);
                @NonNull GqlValue value = parse(tokens);
                map.put(name.name(), value);
            }
            return new GqlValue(Collections.unmodifiableMap(map));
        }

        // No other leading token can start a value.
        throw new IllegalStateException("Was not expecting " + tokens);
    }
}
