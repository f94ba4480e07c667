/*
 * BufferWriter that collects formatted text in an in-memory print writer. When a top-level writer
 * is closed, it sends the whole text as one message to the given logger at the fixed level. Each
 * tab is two spaces.
 */
package com.alvefen.core.log.javalogger;

import com.alvefen.core.io.StringPrintWriter;
import com.alvefen.core.log.Logger;
import com.alvefen.core.print.spi.FormattedStringBuilder;
import com.alvefen.core.print.text.BufferWriter;
import com.alvefen.core.system.ActorContext;
import com.alvefen.core.util.Level;

import org.checkerframework.checker.nullness.qual.NonNull;

public class LogWriter extends BufferWriter {
    private final @NonNull StringPrintWriter out;
    private final @NonNull ActorContext ctx;
    private final @NonNull Logger logger;
    private final @NonNull Level level;
    /**
     * The public constructor always passes false. Only a writer with isChild set skips logging on
     * close.
     */
    private final boolean isChild;

    public LogWriter(@NonNull ActorContext ctx, @NonNull Logger logger, @NonNull Level level) {
        this(ctx,logger,level,new StringPrintWriter(),false);
    }

    private LogWriter(@NonNull ActorContext ctx, @NonNull Logger logger, @NonNull Level level, @NonNull StringPrintWriter out, boolean isChild) {
        this.out = out;
        this.ctx = ctx;
        this.logger = logger;
        this.level = level;
        this.isChild = isChild;
    }

    @Override
    public @NonNull String tab() {
        return "  ";
    }

    @Override
    public @NonNull String toString() {
        return out.toString();
    }

    @Override
    protected void doWrite(@NonNull FormattedStringBuilder buffer, BufferWriter.NewLine newLine) {
        // With content, the text is printed without a newline for NewLine.never and with one
        // otherwise. An empty buffer prints a blank line only for NewLine.always.
        if (buffer.hasContent()) {
            String str = buffer.toString();
            if (newLine == BufferWriter.NewLine.never)
                out.print(str);
            else
                out.println(str);
        } else
            if (newLine==BufferWriter.NewLine.always)
                out.println();
    }

    @Override
    public void flush() {
        out.flush();
    }

    @Override
    public void close() {
        out.flush();
        // Child writers only flush, so the log entry comes from the top-level writer and holds
        // everything collected in out.
        if (!isChild)
            logger.log(ctx, level, toString());
    }
}
