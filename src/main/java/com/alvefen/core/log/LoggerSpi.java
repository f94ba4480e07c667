/*
 * Abstract base for logger back ends. It holds the source name, a root name and a
 * LoggableCondition, and answers isLoggable by applying that condition to its own source.
 * Subclasses produce the actual output through doLog. The copy constructor carries over all four
 * fields, including the level-set flag, so a provider can rebuild one SPI from another without
 * losing its settings.
 */
package com.alvefen.core.log;

import com.alvefen.core.lang.MultiPartName;
import com.alvefen.core.system.ActorContext;
import com.alvefen.core.util.Level;
import com.alvefen.core.util.StringHelper;

import java.time.Instant;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

public abstract class LoggerSpi {
    protected final @NonNull MultiPartName source;
    /**
     * Unlike source, root and logCheck are package-visible and not final, so code in this package
     * can change them after construction.
     */
    @NonNull MultiPartName root;
    @NonNull LoggableCondition logCheck;
    boolean hasLogLevelBeeenSet = false;
    public LoggerSpi(@NonNull MultiPartName source, @NonNull MultiPartName root, @NonNull LoggableCondition logCheck) {
        this.source = source;
        this.root = root;
        this.logCheck = logCheck;
    }
    public LoggerSpi(@NonNull LoggerSpi clone) {
        this.source = clone.source;
        this.root = clone.root;
        this.logCheck = clone.logCheck;
        this.hasLogLevelBeeenSet = clone.hasLogLevelBeeenSet;
    }
    
    @Override
    public @NonNull String toString() {
        // The hasLogLevelBeeenSet flag is printed under the label "isRoot".
        return new StringHelper(this.source.toString("."))
                .append("level", logCheck)
                .append("root", this.root.fullName("."))
                .append("isRoot", hasLogLevelBeeenSet)
                .toString();
    }
    public boolean isLoggable(@Nullable ActorContext who, @NonNull Level level) {
        return logCheck.isLoggable(who, level, source);
    }
    /**
     * The caller supplies the timestamp instead of this method reading the clock; the data array
     * is non-null, but its elements may be null.
     */
    public abstract void doLog(@NonNull Instant instant, @Nullable ActorContext who, @NonNull Level level, @NonNull String message, @Nullable Object @NonNull [] data);
}
