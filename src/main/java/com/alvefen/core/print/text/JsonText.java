/*
 * Writes JSON text line by line over a BufferWriter, as nested writers that share one writer, one
 * formatter chain and one PropertySet. Each writer made by newTextWriter wraps the incoming
 * formatters with one that adds a two-space prefix, so every nesting level indents further. A
 * writer prints its opening bracket when created and its closing bracket when closed, so a child
 * must be closed before its parent writes its next element. toJson runs this whole sequence from a
 * serializer into a string.
 */
package com.alvefen.core.print.text;

import com.alvefen.core.lang.MultiPartName;
import com.alvefen.core.property.PropertySet;
import com.alvefen.core.serialization.json.JsonSerializer;
import com.alvefen.core.system.ActorContext;
import com.alvefen.core.type.TypeConversionException;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

@Deprecated
public class JsonText implements WriterFactory<JsonText.JsonTextWriter> {
    public static final JsonText jsonArray = new JsonText(null, "[", "]");
    public static final JsonText jsonObject = new JsonText(null, "{", "}");

    private final @Nullable String objectName;
    private final @NonNull String prefix;
    private final @NonNull String suffix;

    private JsonText(@Nullable String objectName, @NonNull String prefix, @NonNull String suffix) {
        this.objectName = objectName;
        this.prefix = prefix;
        this.suffix = suffix;
    }

    @Override
    public @NonNull JsonTextWriter newTextWriter(@NonNull ActorContext ctx, @NonNull BufferWriter writer, BufferFormatter.@NonNull BufferFormatters formatter, @NonNull PropertySet properties) {
        // The added formatter puts two spaces in front of each formatted line, on top of the
        // prefixes the parent's formatters already add.
        return new JsonTextWriter(ctx, writer, new BufferFormatter.BufferFormatters(formatter,
                (c,p,buf,pri) -> buf.addPrefix("  ")), true, properties, true);
    }

    public class JsonTextWriter extends BaseText.BaseTextWriter {
        private int elementCount = 0;
        private boolean childWriter;

        protected JsonTextWriter(@NonNull ActorContext ctx, @NonNull BufferWriter writer, BufferFormatter.@NonNull BufferFormatters formatter, boolean primaryFormatter, @NonNull PropertySet properties, boolean childWriter) {
            super(ctx, writer, formatter, primaryFormatter, properties);
            this.childWriter = childWriter;
        }

        /**
         * Ends the previous output line before a new element. The first element only completes the
         * line holding the opening bracket. Later ones append a comma to the pending value and
         * write it formatted; when the buffer is empty because the previous element was a child
         * that already printed its closing bracket, the comma is written straight after that
         * bracket.
         */
        protected void newElement() {
            if (elementCount++ > 0) {
                if (buffer.hasContent()) {
                    buffer.addContent(",");
                    writeLine();
                } else {
                    buffer.addContent(",");
                    writer.write(buffer, BufferWriter.NewLine.always);
                    buffer.clear();
                }
            } else {
                writer.write(buffer, BufferWriter.NewLine.always);
                buffer.clear();
            }
        }

        public @NonNull JsonTextWriter startElement(@Nullable String name) {
            newElement();
            return new JsonText(name, "{", "}").newTextWriter(ctx, writer, formatter, properties);
        }

        public @NonNull JsonTextWriter startObject(@Nullable String name) {
            newElement();
            return new JsonText(name, "{", "}").newTextWriter(ctx, writer, formatter, properties);
        }

        public @NonNull JsonTextWriter startArray(@Nullable String name) {
            newElement();
            return new JsonText(name, "[", "]").newTextWriter(ctx, writer, formatter, properties);
        }

        /**
         * Each argument is written unlabelled into a child array, and try-with-resources closes
         * that array so its closing bracket is printed.
         */
        public void writeValues(@Nullable String label, @NonNull Object... args) throws TypeConversionException {
            try (JsonTextWriter subObject = startArray(label)) {
                for (var p : args) {
                    subObject.writeValue(null, p);
                }
            }
        }

        /**
         * Null becomes the literal null, numbers and booleans go in raw through toString, and
         * anything else is quoted; for example, label n with value 3 leaves "n": 3 in the buffer,
         * while a null label leaves only the value.
         */
        public void writeValue(@Nullable String label, @Nullable Object object) {
            newElement();
            if (label != null) {
                // The key and value pass through the shared PropertySet under #key and #value,
                // which the template below refers to.
                properties.setProperty(ctx, MultiPartName.valueOf("#key"), toJsonString(label));
            }
            if (object == null) {
                properties.setProperty(ctx, MultiPartName.valueOf("#value"), "null");
            } else if (object instanceof Number) {
                properties.setProperty(ctx, MultiPartName.valueOf("#value"),
                        object.toString());
            } else if (object instanceof Boolean) {
                properties.setProperty(ctx, MultiPartName.valueOf("#value"),
                        object.toString());
            } else {
                properties.setProperty(ctx, MultiPartName.valueOf("#value"),
                        toJsonString(object));
            }
            // The text stays in the buffer until the next newElement or handleClose writes it, so
            // a comma can still be appended to it.
            buffer.write(ctx, properties, label != null ? "$[#key]: $[#value]" : "$[#value]");
        }

        @Override
        public void handleOpen() {
            // Writes the indented opening, such as "items": [ or just {, without a newline; a
            // writer that gets no elements receives its closing bracket on the same line, giving
            // "items": [].
            formatter.formatLine(ctx, properties, buffer, primaryFormatter, false);
            if (objectName != null) {
                buffer.addContent(toJsonString(objectName));
                buffer.addContent(": ");
            }
            buffer.addContent(prefix);
            writer.write(buffer, BufferWriter.NewLine.never);
            buffer.clear();
        }

        @Override
        public void handleClose() {
            // Only when elements were written is the last pending value flushed and a new indented
            // line started for the closing bracket.
            if (elementCount > 0) {
                writeLine();
                formatter.formatLine(ctx, properties, buffer, primaryFormatter, false);
            }
            buffer.addContent(suffix);
            writer.write(buffer, childWriter ? BufferWriter.NewLine.never : BufferWriter.NewLine.always);
            buffer.clear();
        }
    }

    private static @NonNull String toJsonString(@NonNull Object object) {
        // Escapes backslashes first, then double quotes and newlines, and wraps the result in
        // quotes: the text a"b becomes "a\"b".
        var strValue = String.valueOf(object).replace("\\", "\\\\").replaceAll("\\\"", "\\\\\"")
                .replaceAll("\n", "\\\\n");
        return '"' + strValue + '"';
    }

    public static @NonNull String toJson(@NonNull ActorContext ctx, @Nullable String key,
            @NonNull JsonSerializer serializer) {
        try (var out = SimpleText.format.newTextWriter(ctx, new BufferWriter.StringBufferWriter("\t"))) {
            // The inner try closes the object writer, which prints its closing brace, before
            // out.toString reads the finished text.
            try (var json = out.start(jsonObject)) {
                serializer.generateJson(key, json);
            }
            return out.toString();
        }
    }
}
