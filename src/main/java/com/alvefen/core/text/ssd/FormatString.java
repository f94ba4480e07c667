/*
 * Holds parsed format text as an ordered list of SsdToken parts and prints each part in order to a
 * TextPrinter, with one FormatStringState shared across a single print call. Instances come only
 * from the static factories, which run a Parser over the text with FormatStringParser.standard or
 * withValues and freeze the collected tokens with toImmutableList. Equality and hashing go by the
 * parts list alone.
 */
package com.alvefen.core.text.ssd;

import com.alvefen.core.lang.Level;
import com.alvefen.core.lang.valuesource.PropertySource;
import com.alvefen.core.system.ActorContext;
import com.alvefen.core.text.parser.Parser;
import com.alvefen.core.text.ssd.impl.FormatStringParser;
import com.alvefen.core.text.ssd.impl.FormatStringState;
import com.alvefen.core.text.ssd.token.SsdToken;
import com.alvefen.core.text.writer.TextPrinter;
import com.alvefen.core.text.writer.spi.ParameterizedTextPrintable;
import com.alvefen.core.util.MutableTypedList;

import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.checkerframework.checker.nullness.qual.EnsuresNonNullIf;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.checkerframework.dataflow.qual.Pure;
import org.checkerframework.dataflow.qual.SideEffectFree;

public class FormatString implements ParameterizedTextPrintable<PropertySource> {

    /**
     * The factories store the result of toImmutableList here; parts() still wraps it before
     * handing it out.
     */
    final private @NonNull List<@NonNull SsdToken> parts;
    private FormatString(@NonNull List<@NonNull SsdToken> parts) {
        this.parts = parts;
    }

    @Override
    @Pure
    public int hashCode() {
        return parts.hashCode();
    }

    @Override
    @EnsuresNonNullIf(expression = "#1", result = true)
    @Pure
    public boolean equals(@Nullable Object obj) {
        // Equal only to another FormatString whose parts list is equal.
        if (obj instanceof FormatString comp)
            return comp.parts.equals(parts);
        return false;
    }

    @SideEffectFree
    @Override
    public @NonNull String toString() {
        // Joins each token's toString with single spaces, so the result need not match the text
        // that was parsed.
        return parts.stream().map(Objects::toString).collect(Collectors.joining(" "));
    }

    @Override
    public void print(@NonNull ActorContext ctx, @NonNull TextPrinter out, @NonNull Level level, @NonNull PropertySource parameter) {
        // A fresh state built from the parameter on every call, so no printing state carries over
        // between calls.
        FormatStringState mode = new FormatStringState(parameter);

        for (var part: parts)
            out.print(level,part,mode);
    }

    /**
     * Takes a caller-supplied state so several format strings can share one; ctx is not used here.
     */
    public void print(@NonNull ActorContext ctx, @NonNull Level level, @NonNull TextPrinter writer, @NonNull FormatStringState mode) {
        for (var part: parts)
            writer.print(level,part,mode);
    }

    public boolean isEmpty() {
        return parts.isEmpty();
    }

    /**
     * A new MutableTypedList filled from the parts, for building a changed token sequence without
     * touching this one.
     */
    public @NonNull MutableTypedList<SsdToken> mutableTokenList() {
        return new MutableTypedList<>(parts);
    }

    /**
     * The tokens parsed from str are appended after prefix's parts; the parser is closed before
     * the list is frozen.
     */
    public static @NonNull FormatString valueOf(@NonNull FormatString prefix, @NonNull String str) {
        MutableTypedList<@NonNull SsdToken> tokens = new MutableTypedList<>();
        tokens.addAll(prefix.parts);
        try (var parser = new Parser<SsdToken>("FormatString", FormatStringParser.standard,str)) {
            parser.readAll(tokens);
        }
        return new FormatString(tokens.toImmutableList());
    }

    public static @NonNull FormatString valueOf(@NonNull String str) {
        MutableTypedList<@NonNull SsdToken> tokens = new MutableTypedList<>();
        try (var parser = new Parser<SsdToken>("FormatString", FormatStringParser.standard,str)) {
            parser.readAll(tokens);
        }
        return new FormatString(tokens.toImmutableList());
    }

    public @NonNull List<SsdToken> parts() {
        return Collections.unmodifiableList(parts);
    }

    /**
     * Same as valueOf(String) but parses with the withValues parser set.
     */
    public static @NonNull FormatString valueOfWithValues(String str) {
        MutableTypedList<@NonNull SsdToken> tokens = new MutableTypedList<>();
        try (var parser = new Parser<SsdToken>("FormatString", FormatStringParser.withValues,str)) {
            parser.readAll(tokens);
        }
        return new FormatString(tokens.toImmutableList());
    }
}
