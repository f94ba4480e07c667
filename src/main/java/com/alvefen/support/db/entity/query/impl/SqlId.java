/*
 * Hands out numbered identifiers built from a fixed prefix and a two-digit counter; each call to
 * next() advances the counter.
 */
package com.alvefen.support.db.entity.query.impl;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.dataflow.qual.SideEffectFree;

public class SqlId {
    private final @NonNull String format;
    /**
     * Holds the number most recently issued; it is 0 until next() is first called.
     */
    private @NonNull int nextId = 0;

    public SqlId(@NonNull String prefix) {
        format = prefix + "%02d";
    }

    /**
     * Pre-increments, so with prefix "t" the first call gives "t01", then "t02"; past 99 the width
     * grows, giving "t100".
     */
    public @NonNull String next() {
        return String.format(format, ++nextId);
    }

    @SideEffectFree
    @Override
    public @NonNull String toString() {
        return String.format(format, nextId);
    }
}
