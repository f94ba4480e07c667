/*
 * Decides whether a message at a given level from a given source should be kept. The built-in
 * minimum-level check ignores the actor and the source and compares levels only. The shared normal
 * check accepts INFO and above.
 */
package com.alvefen.core.log;

import com.alvefen.core.lang.MultiPartName;
import com.alvefen.core.system.ActorContext;
import com.alvefen.core.util.Level;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

public interface SaLoggable {
  @NonNull SaMinLevelLoggable normal = new SaMinLevelLoggable(Level.INFO);

  boolean isLoggable(@Nullable ActorContext who,@NonNull Level level,@NonNull MultiPartName source);

  class SaMinLevelLoggable implements SaLoggable {
    private final @NonNull Level minLevel;

    public SaMinLevelLoggable(@NonNull Level minLevel) {
      this.minLevel = minLevel;
    }

    @Override
    public int hashCode() {
      return minLevel.hashCode();
    }

    @Override
    public @NonNull String toString() {
      return ">="+minLevel;
    }

    @Override
    public boolean isLoggable(
        @Nullable ActorContext who,
        @NonNull Level level,
        @NonNull MultiPartName source) {
      // The comparison is inclusive, so a level equal to the minimum passes; for a minimum of
      // INFO, INFO is kept.
      return level.compareTo(minLevel)>=0;
    }
  }
}
