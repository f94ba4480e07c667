/*
 * Logger facade that forwards each call to a LoggerSpi. It first asks the SPI whether the level is
 * loggable for the given context. Only then does it stamp the message with Instant.now() and pass
 * it to the SPI's doLog.
 */
package com.alvefen.core.log;

import com.alvefen.core.system.ActorContext;
import com.alvefen.core.util.Level;

import java.time.Instant;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

public class LoggerImpl implements Logger {
    /**
     * Package-visible and not final, so code in this package can replace the SPI after
     * construction.
     */
    @NonNull LoggerSpi loggerSpi;
    
    LoggerImpl(@NonNull LoggerSpi loggerSpi) {
        this.loggerSpi = loggerSpi;
    }

    @Override
    public @NonNull String toString() {
        return this.loggerSpi.toString();
    }

    
    public boolean isLoggable(@Nullable ActorContext who, @NonNull Level level) {
        return loggerSpi.isLoggable(who, level);
    }
    
    private final void doLog(@Nullable ActorContext who, @NonNull Level level, @NonNull String message, @Nullable Object... data) {
        // The timestamp is read here, after the loggable check has passed, so rejected messages
        // never touch the clock.
        loggerSpi.doLog(Instant.now(), who, level, message, data);
    }
    
    @Override
    public void log(@NonNull Level level, @NonNull String message) {
        // The context-free overload passes a null context and, through varargs, an empty data
        // array.
        if (isLoggable(null, level))
        doLog(null, level, message);
    }

    @Override
    public void log(@NonNull ActorContext ctx, @NonNull Level level, @NonNull String message, @Nullable Object @NonNull... parameters) {
        if (isLoggable(ctx, level))
        doLog(ctx, level, message, parameters);
    }


    @Override
    public void section(@NonNull ActorContext ctx, @NonNull Level level, @NonNull String sectionName) {
        // The banner is a newline, a row of '=', then "=== " plus the section name, then a row of
        // '-'; it is logged with no data.
        if (loggable(ctx, level)) {
            doLog(ctx, level,
                    "\n=======================================================================\n"
                    + "=== " + sectionName + "\n"
                    + "------------------------------------------------------------------------");
        }

    }

    @Override
    public boolean loggable(@NonNull ActorContext ctx, @NonNull Level level) {
        // Applies the same check as isLoggable, so both entry points always agree.
        return isLoggable(ctx, level);
    }
}
