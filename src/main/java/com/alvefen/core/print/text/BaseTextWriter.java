/*
 * Base for line-oriented text writers: text is gathered in a FormattedStringBuilder and run
 * through a chain of line formatters. It is then handed to a BufferWriter as one line. Subclasses
 * fill the buffer and call writeLine, and close runs the handleClose hook once before closing the
 * underlying writer.
 */
package com.alvefen.core.print.text;

import com.alvefen.core.print.spi.FormattedStringBuilder;
import com.alvefen.core.property.PropertySet;
import com.alvefen.core.system.ActorContext;
import com.alvefen.core.util.DebugString;

import org.checkerframework.checker.nullness.qual.NonNull;

public abstract class BaseTextWriter implements AutoCloseable {
    protected final @NonNull ActorContext ctx;
    protected final @NonNull BufferWriter writer;
    protected final BufferFormatter.@NonNull BufferFormatters formatter;
    protected final @NonNull PropertySet properties;
    protected final @NonNull FormattedStringBuilder buffer;

    protected BaseTextWriter(@NonNull ActorContext ctx,
            @NonNull BufferWriter writer,
            BufferFormatter.@NonNull BufferFormatters formatter,
            @NonNull PropertySet properties) {
        this.ctx = ctx;
        this.writer = writer;
        this.formatter = formatter;
        this.properties = properties;
        // The builder takes the writer's indentation unit, e.g. two spaces for a
        // StringBufferWriter made with its default tab.
        this.buffer = new FormattedStringBuilder(writer.tab());
    }

    public @NonNull DebugString toDebugString() {
        return writer.toDebugString();
    }

    @Override
    public @NonNull String toString() {
        return writer.toString();
    }

    public void flush() {
        writer.flush();
    }

    protected void handleOpen() {
        /* Do nothing by default */
    }

    protected void handleClose() {
        /* Do nothing by default */
    }

    public boolean isClosed() {
        return closed;
    }

    /**
     * Write the current buffer as a line
     */
    protected void writeLine() {
        // forcePrimary is true, so every formatter runs, the last one included. NewLine.always
        // emits a line break even for an empty buffer, and clearing afterwards starts the next
        // line fresh.
        formatter.formatLine(ctx, properties, buffer, true);
        writer.write(buffer, BufferWriter.NewLine.always);
        buffer.clear();
    }

    private boolean closed = false;

    @Override
    public final void close() {
        // The guard makes close idempotent, and handleClose runs before writer.close so a subclass
        // can still write its closing line.
        if (!closed) {
            handleClose();
            writer.close();
            closed = true;
        }
    }
}
