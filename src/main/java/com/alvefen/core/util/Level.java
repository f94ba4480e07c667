/*
 * Extends java.util.logging.Level with a case-insensitive registry by name and adds METRIC, ranked
 * one above INFO. Both protected constructors register the new instance and throw if the name is
 * already present, so each static constant can be created only once. The public constructor does
 * not register, so valueOf and tryValueOf cannot find those levels. A type is also registered with
 * the type system that converts to a string through toString and back through valueOf. Ordering
 * and the comparison helpers all use intValue.
 */
package com.alvefen.core.util;

import com.alvefen.core.type.SimpleJavaType;
import com.alvefen.core.type.Typed;
import com.alvefen.core.type.Types;

import java.util.Map;
import java.util.NoSuchElementException;
import java.util.TreeMap;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

public class Level extends java.util.logging.Level implements Comparable<Level>, Typed<SimpleJavaType<Level>> {
  private static final long serialVersionUID = 1L;

  /**
   * CASE_INSENSITIVE_ORDER lets "info", "INFO" and "Info" find the same level. This field must be
   * declared above the constants, because static initializers run in text order and the constants'
   * constructors put into it.
   */
  private final static @NonNull Map<String,Level> levelMap = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

  public static final Level SEVERE = new Level(java.util.logging.Level.SEVERE);
  public static final Level WARNING = new Level(java.util.logging.Level.WARNING);
  /**
   * INFO is 800 in java.util.logging, so METRIC is 801, sorting above INFO and below WARNING at
   * 900.
   */
  public static final Level METRIC = new Level("METRIC",java.util.logging.Level.INFO,1);
  public static final Level INFO = new Level(java.util.logging.Level.INFO);
  public static final Level FINE = new Level(java.util.logging.Level.FINE);
  public static final Level FINER = new Level(java.util.logging.Level.FINER);
  public static final Level FINEST = new Level(java.util.logging.Level.FINEST);
  public static final Level ALL = new Level(java.util.logging.Level.ALL);

  /**
   * convertsTo relies on toString, which returns the level name. convertsFrom uses valueOf, so an
   * unknown name throws NoSuchElementException.
   */
  public static final @NonNull SimpleJavaType<Level> type =
      SimpleJavaType.builder(Level.class)
          .declaration(Level.class,"type")
          .convertsTo((c,k,v)->v.toString(),Types.string)
          .convertsFrom((c,k,v)->Level.valueOf(v),Types.string)
          .register();

  protected Level(java.util.logging.@NonNull Level level) {
    super(level.getName(),level.intValue(),level.getResourceBundleName());
    var key = level.getName();
    // put returns the previous mapping, so a non-null result means a level with that name,
    // compared case-insensitively, already exists.
    if (key != null && levelMap.put(key,this) != null)
      throw new IllegalStateException("Level["+key+"] already exists");
  }

  protected Level(@NonNull String key,java.util.logging.@NonNull Level level, int offset) {
    // The name is supplied separately, and the value is the base level's value plus the offset.
    super(key,level.intValue()+offset);
    if (levelMap.put(key,this) != null)
      throw new IllegalStateException("Level["+key+"] already exists");
  }

  @Override
  public @NonNull SimpleJavaType<Level> type() {
    return type;
  }

  public static @NonNull Level valueOf(@NonNull String key)  {
    var level = tryValueOf(key);
    if (level != null)
      return level;
    throw new NoSuchElementException("Level["+key+"]");
  }

  public static @Nullable Level tryValueOf(@NonNull String key) {
    return levelMap.get(key);
  }

  public Level(@NonNull String name,int value) {
    super(name,value);
  }

  /**
   * True when this level's value is at most the other's; for example, INFO.noHigherThan(WARNING)
   * is true.
   */
  public boolean noHigherThan(@NonNull Level level) {
    return this.intValue() <= level.intValue();
  }

  /**
   * Uses the same test as noHigherThan, so equal values satisfy it.
   */
  public boolean isSatistifedBy(@NonNull Level level) {
    return this.intValue() <= level.intValue();
  }

  /**
   * The reverse test, so WARNING.meets(INFO) is true, and equal values also meet.
   */
  public boolean meets(@NonNull Level level) {
    return this.intValue() >= level.intValue();
  }

  @Override
  public int compareTo(@NonNull Level o) {
    return Integer.compare(this.intValue(), o.intValue());
  }
}
