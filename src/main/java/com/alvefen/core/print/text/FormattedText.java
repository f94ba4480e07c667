/*
 * Writes text items as lines. Each FormattedTextWriter collects content in a buffer, and writeLine
 * formats the buffer and passes it to the BufferWriter. Text can be added as it is or through
 * $[...] templates whose values come from the writer's PropertySet, and printf binds its
 * positional arguments as temporary properties #1, #2 and so on. start ends any pending line and
 * then opens a writer from another factory on a child writer, sharing this writer's formatter and
 * property set.
 */
package com.alvefen.core.print.text;

import com.alvefen.core.lang.MultiPartName;
import com.alvefen.core.property.PropertySet;
import com.alvefen.core.system.ActorContext;

import java.util.Map;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * A FormattedTextWriter handles output of a list of text items by outputing
 * each item on a single line.
 *
 */
public class FormattedText implements WriterFactory<FormattedText.FormattedTextWriter> {

    /**
     * Shared factory; the private constructor makes this the only instance.
     */
    public static final @NonNull FormattedText format = new FormattedText();

    private FormattedText() {
    }

    public @NonNull FormattedTextWriter newTextWriter(@NonNull ActorContext ctx,@NonNull BufferWriter writer) {
        // A fresh property set and no formatters, so templates see only the values passed in.
        PropertySet ps = new PropertySet();
        return newTextWriter(ctx,writer,BufferFormatter.BufferFormatters.empty,ps);
    }

    @Override
    public FormattedTextWriter newTextWriter(@NonNull ActorContext ctx,@NonNull BufferWriter writer,BufferFormatter.@NonNull BufferFormatters formatter,@NonNull PropertySet properties) {
        return new FormattedTextWriter(ctx,writer,formatter,properties);
    }

    public static class FormattedTextWriter extends BaseTextWriter {
        protected FormattedTextWriter(@NonNull ActorContext ctx,@NonNull BufferWriter writer,
                BufferFormatter.@NonNull BufferFormatters formatter, @NonNull PropertySet properties) {
            super(ctx,writer,formatter,properties);
            handleOpen();
        }

        protected FormattedTextWriter(@NonNull ActorContext ctx,@NonNull BufferWriter writer) {
            // The context's properties are added into a new set, so properties this writer sets go
            // into its own set and not the context's.
            super(ctx,writer,BufferFormatter.BufferFormatters.empty,new PropertySet().addAll(ctx.properties()));
            handleOpen();
        }

        public <TW> @NonNull TW start(@NonNull WriterFactory<TW> factory) {
            if (!this.buffer.isEmpty()) {
                writeLine();
            }

            // The child gets this writer's properties object itself, so values it sets are seen
            // here too.
            return factory.newTextWriter(ctx, writer.childWriter(), formatter, properties);
        }

        public void println() {
            writeLine();
        }

        public void println(@NonNull String string) {
            buffer.addContent(string);
            writeLine();
        }

        /**
         * Adds to the current line without ending it; the text goes out at the next println or at
         * close.
         */
        public void print(@NonNull String string) {
            buffer.addContent(string);
        }

        public void printf(@NonNull String formatString, @Nullable Object @NonNull ... args) {
            // Arguments are bound from one, so printf("$[#1] of $[#2]", "a", "b") sets #1 to "a"
            // and #2 to "b". A null argument binds nothing, so its placeholder sees any value of
            // that name already set.
            for (int idx=0;idx<args.length;idx++) {
                @Nullable Object value = args[idx];
                if (value != null) {
                    properties.trySetProperty(ctx, MultiPartName.valueOf("#"+(idx+1)), value);
                }
            }
            this.buffer.write(ctx, properties, formatString);
            // The bindings are removed after formatting so they do not leak into later output or
            // into writers sharing the set.
            for (int idx=0;idx<args.length;idx++) {
                @Nullable Object value = args[idx];
                if (value != null) {
                    properties.tryRemoveProperty(ctx, MultiPartName.valueOf("#"+(idx+1)));
                }
            }
        }

        public void printfln(@NonNull String formatString, @Nullable Object @NonNull ... args) {
            printf(formatString, args);
            this.writeLine();
        }


        /**
         * Map values go straight to the buffer, and the property set is left unchanged.
         */
        public void printf(@NonNull String formatString,@NonNull Map<MultiPartName,?> valueMap) {
            this.buffer.write(ctx, properties, valueMap, formatString);
        }

        public void printfln(@NonNull String formatString,@NonNull Map<MultiPartName,?> valueMap) {
            printf(formatString, valueMap);
            this.writeLine();
        }

        @Override
        public void flush() {
            this.writer.flush();
        }

        @Override
        protected void handleClose() {
            // Only a pending partial line is written at close; an empty buffer writes nothing, so
            // closing adds no blank line.
            if (buffer.hasContent()) {
                formatter.formatLine(ctx,properties,buffer,true);
                writer.write(buffer, BufferWriter.NewLine.always);
                this.buffer.clear();
            }
        }
    }

    public static void main(@NonNull String [] args) {
        try (ActorContext ctx = ActorContext.toCommandLineContext();) {
            try (FormattedTextWriter writer = format.newTextWriter(ctx,BufferWriter.stdout)) {
                writer.printfln("Hello there, Morgan");
                // The three printf calls of w0 build a single line, which is written when w0
                // closes.
                try (FormattedTextWriter w0 = writer.start(format)) {
                    w0.printf("Hello ");
                    w0.printf("there");
                    w0.printf(", $[#1]","Morgan");
                }

                writer.printfln("Done");
            }

        }




    }
}
