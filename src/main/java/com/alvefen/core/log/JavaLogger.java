/*
 * Adapts the project's Logger interface onto a named java.util.logging logger, which does the real
 * level filtering and output. The nested provider creates a new wrapper on each request and names
 * it from a class, from a type's Java class, or from a dotted multi-part name. Plain messages pass
 * straight through. Formatted messages are first expanded into a string buffer by a shared LogText
 * writer and then logged as a single record.
 */
package com.alvefen.core.log;

import com.alvefen.core.lang.MultiPartName;
import com.alvefen.core.print.text.BufferWriter;
import com.alvefen.core.system.ActorContext;
import com.alvefen.core.type.Type;
import com.alvefen.core.util.StringHelper;

import java.util.logging.Level;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Provides a simple implementation of a Logger using a standard Java Logger.
 */
public class JavaLogger implements Logger {

  java.util.logging.@NonNull Logger javaLogger;

  private JavaLogger(@NonNull String name) {
    javaLogger = java.util.logging.Logger.getLogger(name);
  }

  /**
   * Walks up the parent chain and returns the first level that is explicitly set, which is the
   * level that actually governs this logger. Returns null when no logger in the chain has a level.
   */
  private @Nullable Level calcLevel() {
    var current = javaLogger;
    while (current != null) {
      var level = current.getLevel();
      if (level != null) {
        return level;
      }
      current = current.getParent();
    }
    return null;
  }

  @Override
  public @NonNull String toString() {
    return new StringHelper(getClass())
      .append(javaLogger.getName())
      .append("level", javaLogger.getLevel())
      .append("calcLevel", calcLevel())
      .toString();
  }

  @Override public void log(com.alvefen.core.util.@NonNull Level action, @NonNull String str) {
    // The project Level is passed where java.util.logging expects its own Level, so it must be a
    // subclass of it.
    if (javaLogger.isLoggable(action)) {
      javaLogger.log(action,str);
    }
  }

  /**
   * This instance is built with a null prefix, so no coloured name is added to lines. The one
   * instance serves every JavaLogger.
   */
  private static final @NonNull LogText logText = new LogText(null);

  @Override public void log(
      @NonNull ActorContext who,
      com.alvefen.core.util.@NonNull Level action,
      @NonNull String formatString,
      @Nullable Object @NonNull ... args) {
    if (javaLogger.isLoggable(action)) {
      try (var logWriter = logText.newTextWriter(who,
          new BufferWriter.StringBufferWriter())) {
        logWriter.printfln(action,formatString,args);
        // The rendered text is trimmed, and a fixed run of spaces follows each inner line break.
        // This keeps continuation lines indented under the first line of the record.
        javaLogger.log(action,
            logWriter.toString()
              .trim()
              .replaceAll("\n","\n                             "));
      }
    }
  }

  @Override
  public void section(
      @NonNull ActorContext who,
      com.alvefen.core.util.@NonNull Level action,
      @NonNull String sectionName) {
    // The level is checked once here, so none of the four lines is formatted when the level is
    // off.
    if (loggable(who,action)) {
      log(who,action,"");
      log(who,action,"========================================================================");
      log(who,action,"=== "+sectionName);
      log(who,action,"------------------------------------------------------------------------");
    }
  }

  protected boolean loggable(com.alvefen.core.util.@NonNull Level action) {
    return javaLogger.isLoggable(action);
  }

  /**
   * The actor is ignored; only the wrapped logger's effective level decides.
   */
  @Override
  public boolean loggable(@NonNull ActorContext who,com.alvefen.core.util.@NonNull Level action) {
    return javaLogger.isLoggable(action);
  }

  @Override
  public void setMinimumLevel(@NonNull ActorContext who,com.alvefen.core.util.@NonNull Level minLevel) {
    // Sets the level on the java.util.logging logger itself. Because getLogger returns the
    // existing logger for a known name, every wrapper created for the same name sees the change.
    javaLogger.setLevel(minLevel);
  }

  static final @NonNull LoggerProvider provider = new LoggerProvider() {
    @Override
    public @NonNull Logger valueOf(@NonNull Class<?> claz) {
      return new JavaLogger(claz.getName());
    }

    @Override
    public @NonNull Logger valueOf(@NonNull Type<?> type) {
      return new JavaLogger(type.javaClass().getName());
    }

    @Override
    public @NonNull Logger valueOf(@NonNull MultiPartName source) {
      return new JavaLogger(source.fullName("."));
    }
  };

}
