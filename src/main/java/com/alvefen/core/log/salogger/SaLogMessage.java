/*
 * Holds one log event: its time, source, level, message template and the value map that the
 * template is rendered against. Fields are package-visible so formatters in this package can read
 * the map directly. getRawMessage and getMessage each build their result once and keep it in a
 * transient field.
 */
package com.alvefen.core.log.salogger;

import com.alvefen.core.lang.MultiPartName;
import com.alvefen.core.print.spi.FormatString;
import com.alvefen.core.system.ActorContext;
import com.alvefen.core.util.Level;

import java.time.Instant;
import java.util.Map;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

public final class SaLogMessage {

    final @NonNull Instant when;
    final @NonNull MultiPartName source;
    final @NonNull String message;
    final @NonNull Level level;
    final @NonNull Map<MultiPartName, Object> dataMap;
    private transient @Nullable String cachedMessage;
    private transient @Nullable FormatString cachedFormatString;

    SaLogMessage(@NonNull Instant when, @NonNull MultiPartName source,
            @NonNull Level level,
            @NonNull String message,
            @NonNull Map<MultiPartName, Object> dataMap) {
        this.when = when;
        this.source = source;
        this.level = level;
        this.message = message;
        this.dataMap = dataMap;
    }

    public @NonNull Instant when() {
        return when;
    }

    public @NonNull MultiPartName source() {
        return source;
    }

    public @NonNull String message() {
        return message;
    }

    public @NonNull Level level() {
        return level;
    }

    public @NonNull Map<MultiPartName, Object> getRawData() {
        return dataMap;
    }

    public @NonNull FormatString getRawMessage() {
        @Nullable FormatString cachedFormatString = this.cachedFormatString;
        if (cachedFormatString != null)
            return cachedFormatString;
        // Not synchronized; a race only builds a duplicate instance.
        return this.cachedFormatString = new FormatString(message);
    }

    /**
     * Renders a full line from dataMap: when, level padded to eight characters, bracketed source,
     * then the message. The result is cached on the first call, so a later call with another ctx
     * returns the text built for the first one.
     */
    public @NonNull String getMessage(@NonNull ActorContext ctx) {
        @Nullable String cachedMessage = this.cachedMessage;
        if (cachedMessage != null)
            return cachedMessage;


        FormatString fs = new FormatString(
                "$[when] $[level (sf=%-8s)]: [$[source]] " + message);

        // ctx supplies both the rendering context and its properties alongside dataMap.
        @NonNull String result = fs.toString(ctx, ctx.properties(), dataMap);
        this.cachedMessage = result;
        return result;

    }

}
