/*
 * An immutable record of one log event that is turned into text only when first asked for. The
 * stored message serves as a format template behind a fixed header of time, level and source. The
 * data strings are available to it as numbered values. The rendered text is cached after the first
 * call.
 */
package com.alvefen.core.log;

import com.alvefen.core.lang.MultiPartName;
import com.alvefen.core.print.spi.FormatString;
import com.alvefen.core.system.ActorContext;
import com.alvefen.core.util.Level;
import com.alvefen.core.util.WebUtil;

import java.time.Instant;
import java.util.HashMap;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

public final class SaLogMessage {
  private final @NonNull Instant when;
  private final @NonNull MultiPartName source;
  private final @NonNull String message;
  private final @NonNull String[] data;
  private final @NonNull Level level;

  private transient @Nullable String cachedMessage;

  SaLogMessage(
      @NonNull Instant when,
      @NonNull MultiPartName source,
      @NonNull Level level,
      @NonNull String message,
      @NonNull String ... data) {
    this.when = when;
    this.source = source;
    this.level = level;
    this.message = message;
    this.data = data;
  }

  @NonNull String getMessage(@NonNull ActorContext who) {
    // After the first render, every call returns that same text, whatever actor is passed. If two
    // threads render at once, both compute the text and either result is kept.
    var cachedMessage = this.cachedMessage;
    if (cachedMessage!=null) {
      return cachedMessage;
    }
    var dataMap = new HashMap<MultiPartName,Object>(data.length+2);
    for (int i=0;i< data.length;i++) {
      // Data strings are keyed #1, #2, and so on, beside #when, #source and #level, which are the
      // keys the header refers to.
      dataMap.put(new MultiPartName("#"+(i+1)),data[i]);
    }
    dataMap.put(new MultiPartName("#when"),WebUtil.toWebTime(when));
    dataMap.put(new MultiPartName("#source"),source);
    dataMap.put(new MultiPartName("#level"),level);
    var format = new FormatString("$[#when] $[#level (sf=%-8s)]: [$[#source]] "+message);
    @NonNull String result = format.toString(who,who.properties(),dataMap);
    this.cachedMessage = result;
    return result;
  }



}
