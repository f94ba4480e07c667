/*
 * Declares the logging front end, with static factories that look a logger up by name from the
 * running system. The log overloads accept prebuilt details, a Loggable, a message with one or
 * many parameters, or printable text, with or without an actor context. The default printable
 * overloads check isLoggable before rendering, so text is only built when the level passes. They
 * then render the printable to a string and forward it to the context-and-varargs message overload
 * with an empty parameter array.
 */
package com.alvefen.core.log;

import com.alvefen.core.lang.Level;
import com.alvefen.core.lang.MultiPartName;
import com.alvefen.core.lang.detail.Details;
import com.alvefen.core.system.ActorContext;
import com.alvefen.core.system.SaSystem;
import com.alvefen.core.text.writer.TextPrinter;
import com.alvefen.core.text.writer.spi.TextPrintable;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

public interface Logger {
    /**
     * Derives the logger name from the class through MultiPartName.fromClass, then resolves it
     * like any other name.
     */
    public static @NonNull Logger valueOf(@NonNull Class<?> type) {
        return valueOf(MultiPartName.fromClass(type));
    }

    public static @NonNull Logger valueOf(@NonNull MultiPartName name) {
        // Asks the current system for the logger of this name; whether the same name yields the
        // same logger is up to that system.
        return SaSystem.system().getLogger(name);
    }

    void log(@NonNull ActorContext ctx, @NonNull Level level, @NonNull Details<Object> details);

    void log(@NonNull ActorContext ctx, @NonNull Level level, @NonNull Loggable loggable);

    void log(@NonNull ActorContext ctx, @NonNull Level level, @NonNull String message,
             @Nullable Object parameter);

    void log(@NonNull Level level, @NonNull String message,
             @Nullable Object parameter);

    default void log(@NonNull ActorContext ctx, @NonNull Level level,
                     @NonNull TextPrintable writable) {

        if (isLoggable(ctx, level)) {
            // The printable is rendered at the same level the entry is logged at; the overload
            // below separates the two.
            var str = TextPrinter.forString(ctx).println(level, writable).done().toString();
            log(ctx, level, str);
        }
    }

    default void log(@NonNull ActorContext ctx, @NonNull Level level,
                     @NonNull TextPrintable writable, @NonNull Level writableLevel) {
        if (isLoggable(ctx, level)) {
            // Renders with writableLevel, which can differ from level, so text can be rendered for
            // one level and logged at another.
            var str = TextPrinter.forString(ctx).println(writableLevel, writable).done().toString();
            log(ctx, level, str);
        }
    }

    void log(@NonNull Level level, @NonNull String message,
             @Nullable Object... parameters);

    void log(@NonNull ActorContext ctx, @NonNull Level level, @NonNull String message,
             @Nullable Object... parameters);


    void log(@NonNull Level level, @NonNull String message);

    /**
     *
     * @param ctx
     *  The Actor attempting to log the error
     * @param level
     *  The level of the error being logged.
     * @return
     *  True if this message should be logged, otherwise false.
     */
    boolean isLoggable(@Nullable ActorContext ctx, @NonNull Level level);


    /**
     * Change the minimum logging level.
     *
     * @param level
     *  The minimum level that should be logged.
     */
    void setMinLevel(@NonNull Level level);
}
