/*
 * Produces text writers that render log lines and can prefix each line with a coloured name. Each
 * writer is an inner object that reads and writes its enclosing LogText's prefix and current
 * level, so all writers from one LogText share that state. printfln and start set the level, and
 * the prefix formatter picks its colour from whichever level was set last. Coloured prefixes are
 * cached per level, and the cache is emptied when the name changes.
 */
package com.alvefen.core.log;

import com.alvefen.core.lang.MultiPartName;
import com.alvefen.core.print.text.BaseTextWriter;
import com.alvefen.core.print.text.BufferFormatter;
import com.alvefen.core.print.text.BufferWriter;
import com.alvefen.core.print.text.WriterFactory;
import com.alvefen.core.property.PropertySet;
import com.alvefen.core.system.ActorContext;
import com.alvefen.core.util.Level;

import java.util.HashMap;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.fusesource.jansi.Ansi;

public class LogText implements WriterFactory<LogText.LogTextWriter> {
  private @Nullable String linePrefix;
  private @Nullable BufferFormatter bufferFormatter;
  /**
   * The level stays SEVERE until a writer records the level of the line it is writing.
   */
  private @NonNull Level level = Level.SEVERE;

  public LogText(@Nullable String linePrefix) {
    this.linePrefix = linePrefix;
  }

  public class LogTextWriter extends BaseTextWriter {
    protected LogTextWriter(@NonNull ActorContext who, @NonNull BufferWriter out,
        BufferFormatter.@NonNull BufferFormatters formatter,
        @NonNull PropertySet properties) {
      super(who, out, formatter, properties);
      handleOpen();
    }

    public void setName(String name) {
      LogText.this.setName(name);
    }

    /**
     * Any pending buffered text is written out first, so it keeps the old level's prefix. The
     * returned writer comes from the other factory, writes into a child of this writer, and shares
     * this writer's actor, formatters and properties.
     */
    public <W> @NonNull W start(@NonNull Level action,
        @NonNull WriterFactory<W> factory) {
      if (!buffer.isEmpty()) {
        writeLine();
      }
      LogText.this.level = action;
      return factory.newTextWriter(ctx,writer.childWriter(),formatter,
          properties);
    }

    public void println() {
      writeLine();
    }

    public void printfln(
        @NonNull Level action,
        @Nullable String formatString,
        @Nullable Object @NonNull ... args) {
      // The level is set before writing, so the prefix formatter chooses the colour for this
      // line's level.
      LogText.this.level = action;
      if (formatString!=null) {
        // Each argument is bound as a property named #1, #2, and so on, for the format string to
        // refer to. They are removed again after the write so the values do not leak into later
        // lines. With two arguments, #1 and #2 exist only during the write.
        for (int i = 0; i < args.length; i++) {
          properties
              .trySetProperty(ctx,MultiPartName.valueOf("#" + (i + 1)),args[i]);
        }
        buffer.write(ctx,properties,formatString);
        for (int i = 0; i < args.length; i++) {
          properties.tryRemoveProperty(ctx,MultiPartName.valueOf("#" + (i + 1)));
        }
      }
      // This runs even when the format string is null, and then it only flushes whatever is
      // already buffered.
      writeLine();
    }
  }

  @Override
  public @NonNull LogTextWriter newTextWriter(
      @NonNull ActorContext who,
      @NonNull BufferWriter out,
      BufferFormatter.@NonNull BufferFormatters formatter,
      @NonNull PropertySet properties) {
    // The caller's formatters are combined with this object's prefix formatter.
    return new LogTextWriter(who,out,
        new BufferFormatter.BufferFormatters(formatter,toBufferFormatter()),properties);
  }

  public @NonNull LogTextWriter newTextWriter(
      @NonNull ActorContext who,
      @NonNull BufferWriter out) {
    // This form uses no formatters, so the line prefix is never applied here. It also starts with
    // an empty property set.
    return new LogTextWriter(who,out,BufferFormatter.BufferFormatters.empty,new PropertySet());
  }

  private void setName(@Nullable String name) {
    linePrefix = name;
    // The cached prefixes contain the old name, so they must be discarded.
    fancyPrefixMap.clear();
  }

  private final @NonNull HashMap<Level,String> fancyPrefixMap = new HashMap<>(3);

  /**
   * Returns null when there is no name. Otherwise it returns the name and a colon, wrapped in an
   * ANSI foreground colour and a reset. The colour is red for levels meeting SEVERE, yellow for
   * those meeting WARNING, and white for all others. For example, the name "db" at WARNING gives a
   * yellow "db: ".
   */
  public @Nullable String toFancyPrefix() {
    if (linePrefix==null) {
      return null;
    }
    String fancyPrefix = fancyPrefixMap.get(level);
    if (fancyPrefix!=null) {
      return fancyPrefix;
    }
    Ansi.Color color;
    if (level.meets(Level.SEVERE)) {
      color = Ansi.Color.RED;
    } else if (level.meets(Level.WARNING)) {
      color = Ansi.Color.YELLOW;
    } else {
      color = Ansi.Color.WHITE;
    }
    fancyPrefix = new Ansi().fg(color).toString()+ linePrefix +": "+new Ansi().reset().toString();
    fancyPrefixMap.put(level,fancyPrefix);
    return fancyPrefix;
  }

  /**
   * Returns a BufferFormatter that will prepend each line with the linePrefix.
   */
  public @NonNull BufferFormatter toBufferFormatter() {
    if (bufferFormatter==null) {
      // The formatter is created once and reused. The lambda reads linePrefix and level on every
      // call, so later renames and level changes still take effect.
      bufferFormatter = (who,properties,buffer,newLine) -> {
        if (linePrefix!=null) {
          buffer.addPrefix(toFancyPrefix());
        }
        if (!newLine) {
          buffer.addPrefix(2,null,null,null,null,null);
        }
      };
    }
    return bufferFormatter;
  }
}
