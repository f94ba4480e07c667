/*
 * Writer factory whose writers format log text into a buffer and, when a line prefix is set,
 * prepend that prefix colored by the current message level. The level lives on the LogText itself.
 * printfln or start set it before a line is written, and the buffer formatter reads it through
 * toFancyPrefix. All writers from one LogText therefore share the level, the prefix and the prefix
 * cache. Lines where the formatter's primary flag is false get an extra indent prefix.
 */
package com.alvefen.core.log.javalogger;

import com.alvefen.core.lang.MultiPartName;
import com.alvefen.core.print.text.BaseTextWriter;
import com.alvefen.core.print.text.BufferFormatter;
import com.alvefen.core.print.text.BufferWriter;
import com.alvefen.core.print.text.WriterFactory;
import com.alvefen.core.property.PropertySet;
import com.alvefen.core.system.ActorContext;
import com.alvefen.core.util.Level;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.fusesource.jansi.Ansi;

public class LogText implements WriterFactory<LogText.LogTextWriter> {
    private @Nullable String linePrefix;

    public LogText(@Nullable String linePrefix) {
        this.linePrefix = linePrefix;
    }

    /**
     * Chains the caller's formatters with this LogText's formatter, so the prefix logic applies
     * after the supplied formatting.
     */
    @Override
    public @NonNull LogTextWriter newTextWriter(@NonNull ActorContext ctx, @NonNull BufferWriter writer, BufferFormatter.@NonNull BufferFormatters formatter, @NonNull PropertySet properties) {
        return new LogTextWriter(
            ctx,
            writer,
            new BufferFormatter.BufferFormatters(formatter,toBufferFormatter()),
            properties);
    }

    /**
     * Starts from an empty formatter chain and a fresh PropertySet, so only this LogText's
     * formatter applies.
     */
    public @NonNull LogTextWriter newTextWriter(@NonNull ActorContext ctx, @NonNull BufferWriter writer) {
        return new LogTextWriter(
            ctx,
            writer,
            new BufferFormatter.BufferFormatters(BufferFormatter.BufferFormatters.empty,toBufferFormatter()),
            new PropertySet());
    }

    /**
     * The cache must be cleared because each cached prefix embeds the old name.
     */
    private void setName(@Nullable String name) {
        this.linePrefix = name;
        fancyPrefixMap.clear();
    }

    private final @NonNull HashMap<Level, String> fancyPrefixMap = new HashMap<>(3);

    /**
     * SEVERE or higher gives red, WARNING or higher yellow, and anything else white. For example,
     * prefix "db" at WARNING yields a yellow "db: " followed by a reset sequence. Results are
     * cached per level until setName, and the method returns null when no prefix is set.
     */
    public @Nullable String toFancyPrefix() {
        if (linePrefix == null)
            return null;
        String fancyPrefix = fancyPrefixMap.get(level);
        if (fancyPrefix == null) {
            Ansi.Color color;
            if (level.meets(Level.SEVERE))
                color = Ansi.Color.RED;
            else if (level.meets(Level.WARNING))
                color = Ansi.Color.YELLOW;
            else
                color = Ansi.Color.WHITE;
            fancyPrefix =
                new Ansi().fg(color).toString()
                    + linePrefix
                    + ": "
                    + new Ansi().reset().toString();
            fancyPrefixMap.put(level, fancyPrefix);
        }
        return fancyPrefix;
    }

    private @Nullable BufferFormatter bufferFormatter;

    /**
     * The formatter is created once and reused. The lambda reads linePrefix and level when it
     * runs, so later changes to either still take effect.
     */
    public @NonNull BufferFormatter toBufferFormatter() {
        if (bufferFormatter == null)
            bufferFormatter = (ctx, properties, buffer, primary) -> {
                if (linePrefix != null)
                    buffer.addPrefix(toFancyPrefix());
                if (!primary)
                    buffer.addPrefix(2, null, null, null, null, null);
            };
        return bufferFormatter;
    }

    /**
     * Uses the same "#1", "#2" key scheme as the map overload. Zero arguments return the shared
     * immutable empty map.
     */
    private static final @NonNull Map<MultiPartName, Object> listToMap(@Nullable Object @NonNull [] args) {
        if (args.length == 0)
            return Collections.emptyMap();
        @NonNull Map<MultiPartName, Object> map = new HashMap<>(args.length);
        for (int idx=0;idx<args.length;idx++)
            map.put(MultiPartName.valueOf("#" + (idx + 1)), args[idx]);
        return map;
    }

    /**
     * Stays SEVERE until the first printfln or start sets it, so an early line is colored red.
     */
    private @NonNull Level level = Level.SEVERE;

    public final class LogTextWriter extends BaseTextWriter {
        protected LogTextWriter(@NonNull ActorContext ctx, @NonNull BufferWriter writer, BufferFormatter.@NonNull BufferFormatters formatter, @NonNull PropertySet properties) {
            super(ctx, writer, formatter, properties);
            handleOpen();
        }

        public void setName(String name) {
            LogText.this.setName(name);
        }


        /**
         * A pending partial line is written out before the level changes, so it keeps the old
         * level's color. The child writer shares this writer's formatters and properties.
         */
        public <TW> @NonNull TW start(@NonNull Level level, @NonNull WriterFactory<TW> factory) {
            if (!buffer.isEmpty())
                writeLine();
            LogText.this.level = level;
            return factory.newTextWriter(ctx, writer.childWriter(), formatter, properties);
        }

        public void println() {
            writeLine();
        }

        public void printfln(@NonNull Level level, @Nullable String formatString, @Nullable Object @NonNull [] args) {
            printfln(level, formatString, listToMap(args));
        }

        /**
         * The level is set before writing so the prefix matches it. A null format string still
         * ends a line through writeLine.
         */
        public void printfln(@NonNull Level level, @Nullable String formatString, @NonNull Map<MultiPartName, Object> args) {
            LogText.this.level = level;
            if (formatString!=null)
                buffer.write(ctx, properties, args, formatString);
            writeLine();
        }
    }
}
