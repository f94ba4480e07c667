/*
 * Renders a log message as text, either as a readable line or as compact JSON. toValueString gives
 * the shared text form for values that are not stored raw. SimpleMsgFormatter puts a time, level
 * and source prefix before the rendered message template, and JsonMsgFormatter writes every map
 * entry as one JSON field.
 */
package com.alvefen.core.log.salogger;

import com.alvefen.core.lang.MultiPartName;
import com.alvefen.core.print.spi.FormatString;
import com.alvefen.core.print.text.SimpleText;
import com.alvefen.core.serialization.json.writer.JsonWriter;
import com.alvefen.core.system.ActorContext;
import com.alvefen.core.util.StringUtil;
import com.alvefen.core.util.WebUtil;

import java.time.Instant;
import java.util.Date;
import java.util.Map;
import java.util.Objects;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

@FunctionalInterface
public interface SaLogMessageFormatter {

    @NonNull String format(@NonNull ActorContext ctx,
            @NonNull SaLogMessage msg);

    static @NonNull String toValueString(@Nullable Object value) {
        if (value instanceof Throwable) {
            return StringUtil.toString((Throwable) value);
        } else if (value instanceof Instant) {
            return WebUtil.toWebTime((Instant) value);
        } else if (value instanceof Date) {
            return WebUtil.toWebTime((Date) value);
        } else
            return Objects.toString(value);
    }

    class SimpleMsgFormatter implements SaLogMessageFormatter {

        private final @NonNull FormatString fs;
        private final @NonNull String nextLineString;

        public SimpleMsgFormatter(@NonNull String format) {
            fs = new FormatString(format);
            // Continuation lines are indented by the length of the template text itself, not of
            // the rendered prefix.
            nextLineString = "\n" + StringUtil.spaces(format.length()) + "| ";
        }

        public SimpleMsgFormatter() {
            fs = new FormatString("$[when (format=HH:mm:ss)] $[level (sf='%-7s')]: "
                    + "[$[source (format=short)]] ");
            nextLineString = "\n" + StringUtil.spaces(16) + "| ";
        }

        @Override
        public @NonNull String format(@NonNull ActorContext ctx,
                @NonNull SaLogMessage msg) {
            @NonNull String prefix = fs.toString(ctx, ctx.properties(),
                    msg.getRawData());
            // Runs of vertical whitespace collapse into one break. With the default indent,
            // "a\r\n\nb" becomes a, a newline, 16 spaces, then "| b", so every continuation line
            // is marked with the bar.
            @NonNull String suffix =
                    StringUtil.trimTrailingSpaces(
                            msg.getRawMessage().toString(ctx, ctx.properties(),
                                    msg.getRawData()))
                        .replaceAll("\\v+", nextLineString);
            return prefix + suffix;
        }

    }

    class JsonMsgFormatter implements SaLogMessageFormatter {

        @Override
        public @NonNull String format(@NonNull ActorContext ctx,
                @NonNull SaLogMessage msg) {
            try (SimpleText.SimpleTextWriter out = new SimpleText.SimpleTextWriter(ctx)) {
                try (JsonWriter json = out.start(JsonWriter.format())) {
                    for (Map.Entry<MultiPartName, Object> entry : msg.dataMap
                            .entrySet()) {
                        @NonNull
                        String key = entry.getKey().fullName();
                        @Nullable
                        Object rawValue = entry.getValue();

                        // Booleans, numbers, strings and null stay native JSON values; anything
                        // else, such as an Instant or an exception, becomes its toValueString
                        // text.
                        if (!(rawValue instanceof Boolean
                                || rawValue instanceof Number
                                || rawValue instanceof String) && rawValue != null)
                            rawValue = SaLogMessageFormatter.toValueString(rawValue);
                        json.writeValue(key, rawValue);
                    }
                }

                // Compacts the writer's output to one line by dropping newlines with the
                // indentation after them and the space after a key's colon, e.g. {\n  "msg":
                // "hi"\n} becomes {"msg":"hi"}. The [^\\\\] guard leaves an escaped quote followed
                // by ": " untouched.
                return out.toString().replaceAll("\n+\\s*", "")
                        .replaceAll("([^\\\\])\": ", "$1\":")
                        .trim();
            }
        }

    }

}
