/*
 * Logger that discards every message. Both log overloads and section do nothing, and loggable
 * always returns false, so callers that check it first skip building messages. The constructor is
 * private, so the only instance is singleton.
 */
package com.alvefen.core.log;

import com.alvefen.core.system.ActorContext;
import com.alvefen.core.util.Level;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

public final class NullLogger implements Logger {
    private NullLogger() {
        // not instantiable
    }
    
    public static final NullLogger singleton = new NullLogger();

    @Override
    public void log(@NonNull Level level, @NonNull String message) {

    }

    @Override
    public void log(@NonNull ActorContext ctx, @NonNull Level level, @NonNull String message, @Nullable Object @NonNull ... parameters) {

    }

    @Override
    public boolean loggable(@Nullable ActorContext ctx, @NonNull Level level) {
        return false;
    }

    @Override
    public void section(@NonNull ActorContext ctx, @NonNull Level level, @NonNull String sectionName) {
    }

}
