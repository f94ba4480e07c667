/*
 * Collects written text into an in-memory string. On close, it sends all of that text to a Logger
 * as one message at a fixed level. Text arrives through doWrite, which decides for each segment
 * whether a line break follows.
 */
package com.alvefen.core.log;

import com.alvefen.core.io.StringPrintWriter;
import com.alvefen.core.print.spi.FormattedStringBuilder;
import com.alvefen.core.print.text.BufferWriter;
import com.alvefen.core.system.ActorContext;
import com.alvefen.core.lang.Level;

import org.checkerframework.checker.nullness.qual.NonNull;

public class LogWriter extends BufferWriter {

  private final @NonNull StringPrintWriter out;
  private final @NonNull ActorContext who;
  private final @NonNull Logger logger;
  private final @NonNull Level level;
  private final boolean isChild;

  public LogWriter(@NonNull ActorContext who, @NonNull Logger logger,
      @NonNull Level level) {
    this(who,logger,level,new StringPrintWriter(),false);
  }

  private LogWriter(
      @NonNull ActorContext who,
      @NonNull Logger logger,
      @NonNull Level level,
      @NonNull StringPrintWriter out,
      boolean isChild) {
    this.out = out;
    this.who = who;
    this.logger = logger;
    this.level = level;
    this.isChild = isChild;
  }

  @Override
  public @NonNull String tab() {
    return "  ";
  }

  @Override
  public @NonNull String toString() {

    return out.toString();
  }

  @Override
  protected void doWrite(
      @NonNull FormattedStringBuilder buffer,
      NewLine newLine) {
    // Non-empty text ends with a line break unless the mode is never. An empty segment produces a
    // bare line break, but only when the mode is always.
    if (buffer.hasContent()) {
      var text = buffer.toString();
      if (newLine == NewLine.never) {
        out.print(text);
      } else {
        out.println(text);
      }
    } else {
      if (newLine == NewLine.always) {
        out.println();
      }
    }
  }

  @Override
  public void flush() {
    out.flush();
  }

  @Override
  public void close() {
    out.flush();
    // Child writers skip the log call, so only a top-level writer sends a message when closed.
    if (!isChild) {
      logger.log(who, level, toString());
    }
  }
}
