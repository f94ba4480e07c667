/*
 * Sends everything printed into an in-memory StringWriter so the text can be read back as a
 * string. The static toString(Throwable) uses it to capture a stack trace as text.
 */
package com.alvefen.core.io;

import java.io.PrintWriter;
import java.io.StringWriter;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.dataflow.qual.SideEffectFree;

public class StringPrintWriter
extends PrintWriter {
    private final @NonNull StringWriter str;

    public StringPrintWriter() {
        this(new StringWriter());
    }

    public StringPrintWriter(@NonNull StringWriter str) {
        super(str);
        this.str = str;
    }

    public @NonNull StringWriter wrappedStringWriter() {
        return str;
    }

    /**
     * The number of chars written so far.
     */
    public long getOffset() {
        // Flushes first so the count covers everything passed to this writer before reading the
        // buffer length.
        flush();
        return str.getBuffer().length();
    }

    @SideEffectFree
    @Override
    public @NonNull String toString() {
        return str.toString();
    }

    public static final @NonNull String toString(@NonNull Throwable e) {
        @NonNull StringPrintWriter out = new StringPrintWriter();
        // The trace, including its cause chain, goes into the new writer's buffer, which toString
        // then returns.
        e.printStackTrace(out);
        return out.toString();
    }
}
