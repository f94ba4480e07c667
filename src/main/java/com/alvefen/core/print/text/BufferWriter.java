/*
 * Sinks for finished lines of text, plus a child-writer protocol for nesting. Callers pass a
 * FormattedStringBuilder and a NewLine mode to write, which checks state and then dispatches to a
 * subclass's doWrite. A writer may have at most one open child at a time, and while it is open the
 * parent refuses writes. The child forwards its output straight to the parent's doWrite until it
 * is closed, which hands writing back. Concrete sinks target a PrintWriter, a PrintStream, an
 * in-memory string, another writer whose close should not propagate, or nothing.
 */
package com.alvefen.core.print.text;

import com.alvefen.core.io.StringPrintWriter;
import com.alvefen.core.print.spi.FormattedStringBuilder;
import com.alvefen.core.util.DebugString;
import com.alvefen.core.util.StringHelper;

import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.nio.charset.Charset;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * A writer that DOES NOT support any text formatting
 *
 */
public abstract class BufferWriter implements AutoCloseable {

    /**
     * Sets the line break after a write, as the doWrite implementations below apply it. never
     * prints the text with no break, and withContent adds a break only when there is text. always
     * adds one even for an empty buffer, giving a blank line.
     */
    public static enum NewLine {
        never,
        withContent,
        always;
    }

    /**
     * These are shared instances: closing one marks it closed for every user, and later writes
     * through it throw.
     */
    public static final @NonNull StandardStreamBufferWriter stdout = new StandardStreamBufferWriter(System.out);
    public static final @NonNull StandardStreamBufferWriter stderr = new StandardStreamBufferWriter(System.err);

    public static final @NonNull String defaultTab = "  ";

    protected BufferWriter() {
        // Root writers start at depth 1, and each child adds one.
        depth = 1;
    }

    protected BufferWriter(int depth) {
        this.depth = depth;
    }

    /**
     * The currently open child, or null. While set, it blocks writes on this writer, and it is
     * cleared when the child closes.
     */
    private @Nullable ChildBufferWriter childWriter = null;
    private boolean closed = false;

    protected final int depth;

    /**
     * Return true if this BufferWriter has been closed.
     *
     * @return true if this BufferWriter has been closed
     */
    public boolean isClosed() {
        return closed;
    }

    protected boolean hasChild() {
        return childWriter != null;
    }

    public @NonNull DebugString toDebugString() {
        return new DebugString(new StringHelper(getClass())
                .append("depth", depth)
                .append("closed", closed)
                .append("hasChild", childWriter != null)
                .toString());
    }

    protected abstract void doWrite(@NonNull FormattedStringBuilder buffer, @NonNull NewLine newLine);

    /**
     * The checks run before the subclass sees the buffer. Writing to a closed writer, or to one
     * with an open child, fails with IllegalStateException and nothing is output.
     */
    public final void write(@NonNull FormattedStringBuilder buffer, @NonNull NewLine newLine) {
        assertWritable();
        doWrite(buffer, newLine);
    }

    public abstract void flush();

    @Override
    public void close() {
        // An open child is closed first, which also detaches it from this writer.
        if (childWriter != null) {
            childWriter.close();
        }
        closed = true;
    }

    public @NonNull String tab() {
        return defaultTab;
    }

    /**
     * Only one child at a time: calling this again before the first child is closed throws.
     */
    public final @NonNull ChildBufferWriter childWriter() {
        if (childWriter != null) {
            throw new IllegalStateException("Cannot create a new child while this one is open");
        }
        return childWriter = new ChildBufferWriter(this);
    }

    protected void assertWritable() {
        if (childWriter != null) {
            throw new IllegalStateException(toDebugString() + ": Must close child writer first!");
        }
        if (closed) {
            throw new IllegalStateException(toDebugString() + ": Writer is closed");
        }
    }

    /**
     * A nested view of a parent writer, one level deeper, sharing its tab, output and text.
     */
    static class ChildBufferWriter extends BufferWriter {
        private final @NonNull BufferWriter parent;
        private final @NonNull BufferWriter wrapped;

        ChildBufferWriter(@NonNull BufferWriter parent) {
            super(parent.depth+1);
            this.parent = parent;
            this.wrapped = parent;
        }

        @Override
        public @NonNull String tab() {
            return wrapped.tab();
        }

        @Override
        public void doWrite(@NonNull FormattedStringBuilder buffer,
                @NonNull NewLine newLine) {
            // Forwards to the parent's doWrite rather than write, because the parent's own check
            // would reject the call while this child is registered.
            wrapped.doWrite(buffer, newLine);
        }

        @Override
        public void flush() {
            wrapped.flush();
        }

        @Override
        public void close() {
            // super.close closes any grandchild and marks this writer closed, and detaching then
            // makes the parent writable again. The identity check means a repeated close, after
            // the parent has opened a new child, does not detach that new child.
            super.close();
            if (parent.childWriter == this) {
                parent.childWriter = null;
            }
        }

        @Override
        public @NonNull DebugString toDebugString() {
            return new DebugString(new StringHelper("ChildBufferWriter")
                    .append("depth", depth)
                    .append("closed", isClosed())
                    .append("hasChild", hasChild())
                    .append("parent", parent.toDebugString())
                    .toString());
        }

        @Override
        public @NonNull String toString() {
            return parent.toString();
        }
    }


    public static class BufferPrintWriter extends BufferWriter {
        private final @NonNull PrintWriter out;
        private final @NonNull String tab;

        public BufferPrintWriter(@NonNull OutputStream out,
                @NonNull Charset charSet) {
            this(new PrintWriter(new OutputStreamWriter(out, charSet)));
        }

        public BufferPrintWriter(@NonNull OutputStream out,
                @NonNull Charset charSet,
                @NonNull String tab) {
            this(new PrintWriter(new OutputStreamWriter(out, charSet)), tab);
        }

        public BufferPrintWriter(@NonNull PrintWriter out) {
            // Uses a tab character as the indentation unit, unlike the two-space defaultTab.
            this(out, "\t");
        }

        public BufferPrintWriter(@NonNull PrintWriter out, @NonNull String tab) {
            this.out = out;
            this.tab = tab;
        }

        @Override
        public @NonNull String tab() {
            return tab;
        }

        @Override
        protected void doWrite(@NonNull FormattedStringBuilder buffer, @NonNull NewLine newLine) {
            if (!buffer.isEmpty()) {
                String str = buffer.toString();
                if (newLine == NewLine.never) {
                    out.print(str);
                } else {
                    out.println(str);
                }
            } else if (newLine == NewLine.always) {
                out.println();
            }
        }

        @Override
        public void flush() {
            out.flush();
        }

        @Override
        public void close() {
            // Also closes the PrintWriter, and with it the stream it wraps.
            super.close();
            out.close();
        }
    }

    public static class StandardStreamBufferWriter extends BufferWriter {
        private final @NonNull PrintStream out;

        /**
         * No tab override here, so the two-space defaultTab applies.
         */
        public StandardStreamBufferWriter(@NonNull PrintStream out) {
            this.out = out;
        }

        @Override
        public void doWrite(@NonNull FormattedStringBuilder buffer, NewLine newLine) {
            if (!buffer.isEmpty()) {
                String str = buffer.toString();
                if (newLine == NewLine.never) {
                    out.print(str);
                } else {
                    out.println(str);
                }
            } else if (newLine == NewLine.always) {
                out.println();
            }
        }

        @Override
        public @NonNull String toString() {
            return "StreamWriter[]";
        }

        @Override
        public void flush() {
            out.flush();
        }

        @Override
        public void close() {
            // Only flushes, so the standard stream itself stays open for other users.
            super.close();
            out.flush();
        }
    }

    public static class StringBufferWriter extends BufferWriter {
        private final @NonNull StringPrintWriter out;
        private final @NonNull String tab;

        public StringBufferWriter() {
            this(new StringPrintWriter(), defaultTab);
        }

        public StringBufferWriter(@NonNull String tab) {
            this(new StringPrintWriter(), tab);
        }

        public StringBufferWriter(@NonNull StringPrintWriter out, @NonNull String tab) {
            this.out = out;
            this.tab = tab;
        }

        public int length() {
            // Narrowed to int from the offset reported by the string writer.
            return (int)out.getOffset();
        }

        @Override
        public @NonNull String tab() {
            return tab;
        }

        @Override
        public @NonNull String toString() {
            return out.toString();
        }

        @Override
        public void doWrite(@NonNull FormattedStringBuilder buffer, NewLine newLine) {
            if (buffer.hasContent()) {
                String str = buffer.toString();
                if (newLine == NewLine.never) {
                    out.print(str);
                } else {
                    out.println(str);
                }
            } else if (newLine == NewLine.always) {
                out.println();
            }
        }

        @Override
        public void flush() {
            out.flush();
        }

        @Override
        public void close() {
            super.close();
            // Only flushes: the string writer is left unclosed, and toString keeps reading from
            // it.
            out.flush();
        }
    }

    /**
     * Lets a writer be handed out whose close does not end the wrapped one, such as stdout. Writes
     * and flushes pass through, while close only marks this wrapper and any child of it closed.
     */
    public static class IgnoreCloseBufferWriter extends BufferWriter {
        private final @NonNull BufferWriter wrapped;

        public IgnoreCloseBufferWriter(@NonNull BufferWriter wrapped) {
            this.wrapped = wrapped;
        }

        @Override
        public @NonNull String tab() {
            return wrapped.tab();
        }

        @Override
        public void doWrite(@NonNull FormattedStringBuilder buffer, @NonNull NewLine newLine) {
            // Calls doWrite directly, so the wrapped writer's own closed and child checks are not
            // applied.
            wrapped.doWrite(buffer, newLine);
        }

        @Override
        public void flush() {
            wrapped.flush();
        }

        @Override
        public void close() {
            super.close();
        }

        @Override
        public @NonNull String toString() {
            return wrapped.toString();
        }
    }

    /**
     * Discards all output. Because close does nothing, it is never marked closed and stays usable,
     * though it still refuses writes while a child obtained from childWriter is open.
     */
    public static final @NonNull BufferWriter nullWriter = new BufferWriter() {
        @Override
        public void doWrite(@NonNull FormattedStringBuilder buffer, @NonNull NewLine newLine) {
            /* Do nothing */
        }

        @Override
        public void flush() {
            /* Do nothing */
        }

        @Override
        public void close() {
            /* Do nothing */
        }
    };
}
