/*
 * Implements the abstract Logger overloads by building a LogEntry and handing it to the subclass's
 * write method. Subclasses supply write, isLoggable and setMinLevel. Each overload first checks
 * isLoggable, then creates the entry with this logger's key, the level and the message. It sets
 * the actor id when a context is given, adds details or parameters, and calls complete just before
 * write. Overloads without a context pass null to isLoggable and record no actor id.
 */
package com.alvefen.core.log.impl;

import com.alvefen.core.lang.Level;
import com.alvefen.core.lang.MultiPartName;
import com.alvefen.core.lang.detail.Details;
import com.alvefen.core.log.Loggable;
import com.alvefen.core.log.Logger;
import com.alvefen.core.system.ActorContext;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

public abstract class LoggerImpl implements Logger {
    protected final @NonNull MultiPartName key;

    protected LoggerImpl(@NonNull MultiPartName key) {
        this.key = key;
    }

    @Override
    public final void log(@NonNull ActorContext ctx, @NonNull Level level,
            @NonNull Details<Object> logDetails) {

        if (isLoggable(ctx, level)) {
            // The message is read from the details' messageKey; details without a message are
            // dropped with no error and nothing written.
            var msg = logDetails.tryGetValue(ctx, LogEntry.messageKey);
            if (msg != null) {
                var entry = new LogEntry(key, level, msg)
                        .setActorId(ctx)
                        .addAll(logDetails);
                // complete adds key, level, message and time after the caller's details have been
                // added.
                write(entry.complete());
            }
        }
    }

    @Override
    public final void log(@NonNull ActorContext ctx, @NonNull Level level, @NonNull String message,
            @Nullable Object parameter) {

        if (isLoggable(ctx, level)) {
            var entry = new LogEntry(key, level, message)
                    .setActorId(ctx)
                    .addParameter(parameter)
                    ;
            write(entry.complete());
        }
    }

    @Override
    public final void log(@NonNull Level level, @NonNull String message, @Nullable Object parameter) {
        if (isLoggable(null, level)) {
            var entry = new LogEntry(key, level, message)
                    .addParameter(parameter)
                    ;
            write(entry.complete());
        }
    }

    @Override
    public final void log(@NonNull ActorContext ctx, @NonNull Level level, @NonNull String message,
            @Nullable Object @NonNull ... parameters) {
        if (isLoggable(ctx, level)) {
            var entry = new LogEntry(key, level, message)
                    .setActorId(ctx)
                    .addParameters(parameters)
                    ;
            write(entry.complete());
        }
    }

    @Override
    public void log(@NonNull Level level, @NonNull String message, @Nullable Object @NonNull ... parameters) {
        if (isLoggable(null, level)) {
            var entry = new LogEntry(key, level, message)
                    .addParameters(parameters)
                    ;
            write(entry.complete());
        }
    }

    @Override
    public final void log(@NonNull Level level, @NonNull String message) {
        if (isLoggable(null, level)) {
            var entry = new LogEntry(key, level, message);
            write(entry.complete());
        }
    }

    @Override
    public final void log(@NonNull ActorContext ctx, @NonNull Level level,
            @NonNull Loggable loggable) {
        // The level check runs before toLogDetails, so details are not built for filtered levels;
        // the delegated log checks isLoggable again.
        if (isLoggable(ctx, level)) {
            var details = loggable.toLogDetails(ctx, level);
            if (details != null)
                log(ctx, level, details);
        }

    }

    /**
     * Receives only completed entries that passed isLoggable.
     */
    protected abstract void write(@NonNull LogEntry entry);

}
