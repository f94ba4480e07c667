/*
 * A Logger that filters messages with a replaceable SaLoggable check. Messages that pass become
 * timestamped SaLogMessage records, which it hands to its provider instead of writing text itself.
 * Formatting is left to the message. Changing the minimum level is delegated to the provider,
 * keyed by this logger's source.
 */
package com.alvefen.core.log;

import com.alvefen.core.lang.MultiPartName;
import com.alvefen.core.system.ActorContext;
import com.alvefen.core.util.Level;
import com.alvefen.core.util.StringHelper;

import java.time.Instant;
import java.util.Objects;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

public class SaLogger implements Logger {

  private final @NonNull SaLoggerProvider provider;
  private final @NonNull MultiPartName source;
  /**
   * This field is package-visible and not final, so it can be replaced after construction. Each
   * log and loggable call reads it anew.
   */
  @NonNull SaLoggable logCheck;
  boolean hasLogLevelBeeenSet = false;

  SaLogger(@NonNull SaLoggerProvider provider, @NonNull MultiPartName source,
      @NonNull SaLoggable logCheck) {
    this.provider = provider;
    this.source = source;
    this.logCheck = logCheck;
  }

  @Override
  public @NonNull String toString() {
    return new StringHelper(getClass())
        .append(source)
        .append("level", logCheck)
        .toString();
  }

  public boolean isLoggable(@Nullable ActorContext who,@NonNull Level level) {
    return logCheck.isLoggable(who,level,source);
  }

  private final void doLog(@Nullable ActorContext who,
      @NonNull Level level, @NonNull String message, @NonNull Object ... data) {
    // Parameters are converted to strings immediately, with null becoming "null", so the record
    // keeps no references to the caller's objects.
    var strData = new String[data.length];
    for (int i=0;i<data.length;i++) {
      strData[i] = Objects.toString(data[i]);
    }
    // The actor is not passed on; it matters only to the check made by the callers.
    provider.add(new SaLogMessage(Instant.now(),source,level,message,strData));
  }

  @Override
  public void log(
      @NonNull Level level,
      @NonNull String message) {
    if (isLoggable(null,level)) {
      doLog(null,level, message);
    }
  }

  @Override
  public void log(
      @NonNull ActorContext who,
      @NonNull Level level,
      @NonNull String message,
      @Nullable Object @NonNull ... parameters) {
    if (isLoggable(who,level)) {
      doLog(who,level, message, parameters);
    }
  }

  @Override
  public void section(
      @NonNull ActorContext who, @NonNull Level action,
      @NonNull String sectionName) {
    if (loggable(who,action)) {
      // The section header is sent as a single message with embedded line breaks, not as separate
      // lines.
      doLog(who,action,
          "\n=======================================================================\n=== "+sectionName+"\n"
              + "------------------------------------------------------------------------");
    }
  }

  @Override
  public boolean loggable(
      @NonNull ActorContext who,@NonNull Level level) {
    return isLoggable(who,level);
  }

  @Override
  public void setMinimumLevel(@NonNull ActorContext who,@NonNull Level minLevel) {
    // logCheck is not changed here; the new check is handed to the provider under this logger's
    // source.
    provider.setLogLevel(source,
        new SaLoggable.SaMinLevelLoggable(minLevel));
  }
}
