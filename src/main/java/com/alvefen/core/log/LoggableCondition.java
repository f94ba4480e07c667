/*
 * Predicates that decide whether a message at a given level from a named source should be logged.
 * They include a minimum-level implementation and two shared instances: normal, which starts at
 * INFO, and all, which accepts everything.
 */
package com.alvefen.core.log;

import com.alvefen.core.lang.MultiPartName;
import com.alvefen.core.system.ActorContext;
import com.alvefen.core.util.Level;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

@FunctionalInterface
public interface LoggableCondition {
    boolean isLoggable(@Nullable ActorContext ctx, @NonNull Level level, @NonNull MultiPartName source);
    
    @NonNull MinLogLevelCondition normal = new MinLogLevelCondition(Level.INFO);
    
    /**
     * Ignores both the context and the source, and derives its hash from minLevel alone.
     */
    class MinLogLevelCondition implements LoggableCondition {
        private final @NonNull Level minLevel;
        
        public MinLogLevelCondition(@NonNull Level minLevel) {
            this.minLevel = minLevel;
        }

        @Override
        public int hashCode() {
            return minLevel.hashCode();
        }

        public @NonNull Level minLevel() {
            return minLevel;
        }
        
        @Override
        public @NonNull String toString() {
            return ">=" + minLevel;
        }

        @Override
        public boolean isLoggable(@Nullable ActorContext ctx, @NonNull Level level, @NonNull MultiPartName source) {
            // A level passes when it compares equal to or after minLevel, so normal accepts INFO
            // itself because compareTo returns 0.
            return level.compareTo(minLevel) >= 0;
        }
    }
    
    /**
     * Accepts every call, whatever the context, level or source.
     */
    LoggableCondition all = (ctx, l, s)->true;

}
