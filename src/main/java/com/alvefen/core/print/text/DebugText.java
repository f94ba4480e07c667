/*
 * Frames a block of output between a title line ending in an open bracket and a closing bracket
 * line, indenting the lines in between by one tab. Each new writer extends the caller's formatter
 * chain with a tab-prefix formatter. That formatter becomes the chain's last, primary member, so
 * it applies to content lines but not to the frame lines. main demonstrates two nested blocks.
 */
package com.alvefen.core.print.text;

import com.alvefen.core.print.spi.FormattedStringBuilder;
import com.alvefen.core.property.PropertySet;
import com.alvefen.core.system.ActorContext;
import com.alvefen.core.type.Type;

import org.checkerframework.checker.nullness.qual.NonNull;

public class DebugText implements WriterFactory<DebugText.DebugTextWriter> {
    private final @NonNull String title;

    public DebugText(@NonNull String title) {
        this.title = title;
    }

    public DebugText(@NonNull Type<?> name) {
        this.title = name.toString();
    }

    public DebugText(@NonNull Class<?> name) {
        this.title = name.getSimpleName();
    }

    @Override
    public DebugTextWriter newTextWriter(
            @NonNull ActorContext ctx,
            @NonNull BufferWriter writer,
            BufferFormatter.@NonNull BufferFormatters formatter,
            @NonNull PropertySet properties) {
        return new DebugTextWriter(ctx, writer,
                new BufferFormatter.BufferFormatters(formatter, (c, prop, buf, p) -> {
                    buf.addPrefix("\t");
                }),
                properties);
    }

    /**
     * A non-static inner class, so each writer reads the title of the DebugText that created it.
     */
    public class DebugTextWriter extends FormattedText.FormattedTextWriter {
        protected DebugTextWriter(
                @NonNull ActorContext ctx,
                @NonNull BufferWriter writer,
                BufferFormatter.@NonNull BufferFormatters formatter,
                @NonNull PropertySet properties) {
            super(ctx, writer, formatter, properties);
        }

        @Override
        protected void handleOpen() {
            // forcePrimary false skips this block's own tab formatter but runs the outer ones, so
            // the title sits at the enclosing indentation. For example, with a chain already
            // holding one tab formatter, the title gets one tab and lines written through
            // writeLine get two.
            formatter.formatLine(ctx, properties, buffer, false);
            buffer.addContent(DebugText.this.title + " [");
            writer.write(buffer, BufferWriter.NewLine.always);
            buffer.clear();
        }

        @Override
        protected void handleClose() {
            // Same steps as the header, so the closing bracket lines up with the title.
            formatter.formatLine(ctx, properties, buffer, false);
            buffer.addContent("]");
            writer.write(buffer, BufferWriter.NewLine.always);
            buffer.clear();
        }

    }

    public static void main(@NonNull String[] args) {
        try (ActorContext ctx = ActorContext.toCommandLineContext()) {
            try (FormattedText.FormattedTextWriter w1 = SimpleText.format.newTextWriter(ctx, BufferWriter.stdout)) {
                w1.printfln("Hello there, Sam");
                // Each inner writer is closed by its try block before the enclosing one writes
                // again, so each bracket line follows that block's content.
                try (FormattedText.FormattedTextWriter w2 = w1.start(new DebugText("Note 1"))) {
                    w2.printf("Hello ");
                    w2.printf("there");
                    w2.printf(", $[#1]", "Sam");
                    w2.println();
                    try (FormattedText.FormattedTextWriter w3 = w2.start(new DebugText("Note 1b"))) {
                        w3.printfln("Third level");
                    }
                    w2.printfln("This is the second indented line");
                }
                w1.println("Augh");
                w1.printfln("Done");
            }
        }
    }
}
