/*
 * Holds one declared operation variable: its name, type, optional literal default and directives.
 * parseList reads the whole parenthesised list from the front of a shared token list, using
 * GqlType.parse for each type and GqlDirective.parseList for each run of directives. GqlQuery
 * stores the results keyed by variableName.
 */
package com.alvefen.support.graphql;

import com.alvefen.core.lang.Level;
import com.alvefen.core.system.ActorContext;
import com.alvefen.core.text.writer.TextPrinter;
import com.alvefen.core.text.writer.spi.TextPrintable;
import com.alvefen.core.type.NullValue;
import com.alvefen.core.util.CollectionUtil;
import com.alvefen.core.util.MutableTypedList;
import com.alvefen.support.graphql.token.GqlPunctuator;
import com.alvefen.support.graphql.token.GqlToken;
import com.alvefen.support.graphql.token.GqlValueToken;
import com.alvefen.support.graphql.token.GqlVariable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.checkerframework.dataflow.qual.SideEffectFree;

public class GqlVariableDefinition implements TextPrintable {
    private final @NonNull String varName;
    private final @NonNull GqlType varType;
    /**
     * Null both when no default was written and when the default token's value is a NullValue;
     * after construction the two cases cannot be told apart.
     */
    private final @Nullable Object defaultValue;
    private final @NonNull Map<String,GqlDirective> directives;

    public GqlVariableDefinition(
        @NonNull String name,
        @NonNull GqlType type,
        @Nullable GqlValueToken<?> defaultValue,
        @NonNull List<GqlDirective> directives) {
        this.varName = name;
        this.varType = type;
        // Directives are keyed by their text, as in GqlQuery.
        this.directives = CollectionUtil.toReadOnlyMap(directives,GqlDirective::text);
        if (defaultValue != null) {
            // The token is unwrapped so only its inner value is kept.
            @NonNull Object value = defaultValue.value();
            if (value instanceof NullValue) {
                this.defaultValue = null;
            } else {
                this.defaultValue = value;
            }
        } else {
            this.defaultValue = null;
        }
    }

    public @NonNull String variableName() {
        return varName;
    }

    @SideEffectFree
    @Override
    public @NonNull String toString() {
        // Multi-line text of the name, type, default and each directive, which print writes out
        // unchanged.
        @NonNull TextPrinter out = TextPrinter.forClass(getClass())
                .printValueLine(varName)
                .printKeyValueLine("type",varType)
                .printKeyValueLine("default",defaultValue);
        if (!directives.isEmpty()) {
            for (@NonNull GqlDirective value : directives.values()){
                out.printValueLine(value.toString());
            }
        }
        return out.done()
                .toString();
    }

    @Override
    public void print(@NonNull ActorContext ctx, @NonNull TextPrinter out, @NonNull Level level) {
        out.println(this.toString());
    }

    public static @NonNull List<GqlVariableDefinition> parseList(
        @NonNull MutableTypedList<GqlToken> tokens) {
        // Without an opening parenthesis there are no variables, and nothing more is read.
        if (!tokens.tryConsumeFirst(GqlPunctuator.openParen)) {
            return Collections.emptyList();
        }
        @NonNull ArrayList<@NonNull GqlVariableDefinition> results = new ArrayList<>();
        while(!tokens.tryConsumeFirst(GqlPunctuator.closeParen)) {
            // Each entry is a variable token, a colon, a type, an optional = default and any
            // directives, e.g. ($n: Int = 5) gives one definition of type Int whose default comes
            // from the token after =.
            @NonNull GqlVariable var = tokens.consumeFirst(GqlVariable.class);
            tokens.consumeFirst(GqlPunctuator.colon);
            @NonNull GqlType type = GqlType.parse(tokens);
            @Nullable GqlValueToken<?> value;
            if (tokens.tryConsumeFirst(GqlPunctuator.equals)) {
                // A default must be a single value token; the list, object and enum-label forms
                // that GqlValue.parse reads are not accepted here.
                value = tokens.consumeFirst(GqlValueToken.class);
            } else {
                value = null;
            }
            @NonNull List<@NonNull GqlDirective> directives = GqlDirective.parseList(tokens);
            results.add(new GqlVariableDefinition(var.name(),type,value,CollectionUtil.toReadOnlyList(directives)));
        }

        return CollectionUtil.toReadOnlyList(results);
    }
}
