/*
 * Stores each value under a primary key and maps any number of alias keys onto primary keys, so a
 * value can be reached by either kind of key. tryGet tries the key as a primary key first and then
 * as an alias, and both get variants build on it, one with a default and one with an exception.
 * transformValueMap derives a new value map with the same primary keys, which lets subclasses pair
 * the existing alias map with transformed values. debug prints the alias and value counts followed
 * by each primary key and its value.
 */
package com.alvefen.core.util;

import com.alvefen.core.print.text.DebugText;
import com.alvefen.core.print.text.FormattedText;
import com.alvefen.core.print.text.IndentedText;
import com.alvefen.core.system.ActorContext;
import com.alvefen.core.type.TypeConversionException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.function.Function;
import java.util.stream.Stream;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

public abstract class MultiKeyedMapBase<PK,KT,VT> implements Debuggable {
  /**
   * Maps an alias to its primary key.
   */
  protected final @NonNull Map<@NonNull KT,@NonNull PK> keyIdxMap;
  /**
   * Maps a primary key to its value. size counts these entries, not the aliases.
   */
  protected final @NonNull Map<@NonNull PK,@NonNull VT> idxValueMap;

  public MultiKeyedMapBase(@NonNull Map<@NonNull KT,@NonNull PK> keyIdxMap,@NonNull Map<@NonNull PK,@NonNull VT> idxValueMap) {
    this.keyIdxMap = keyIdxMap;
    this.idxValueMap = idxValueMap;
  }

  /**
   * Finds the primary key for the alias, then scans every alias to collect those that share it.
   * With "#1" and "one" both mapped to 1, keysFor("one") returns both, in hash-map order. A key
   * that is only a primary key and not an alias returns an empty list.
   */
  public @NonNull Collection<@NonNull KT> keysFor(@NonNull KT key) {
    var primaryKey = keyIdxMap.get(key);
    if (primaryKey == null)
      return Collections.emptyList();
    // The total alias count is an upper bound on the result size.
    var keys = new ArrayList<@NonNull KT>(keyIdxMap.size());
    for (var entry : keyIdxMap.entrySet()) {
      if (entry.getValue().equals(primaryKey))
        keys.add(entry.getKey());
    }
    return keys;
  }

  public int size() {
    return idxValueMap.size();
  }

  public @NonNull Collection<@NonNull VT> values() {
    return idxValueMap.values();
  }

  public @NonNull Stream<@NonNull VT> valueStream() {
    return idxValueMap.values().stream();
  }

  @Override
  public void debug(@NonNull ActorContext ctx, FormattedText.@NonNull FormattedTextWriter out, @NonNull Level level) throws TypeConversionException {
    try (var sub = out.start(new DebugText(getClass()))) {
      sub.printfln("keyCount=$[#1]",keyIdxMap.size());
      sub.printfln("valueCount=$[#1]",idxValueMap.size());
      try (var list = sub.start(IndentedText.format)) {
        for (var entry : idxValueMap.entrySet())
          list.printfln("$[#1]: $[#2]",entry.getKey(),entry.getValue());
      }
    }
  }

  protected final <NVT> Map<@NonNull PK,@NonNull NVT> transformValueMap(@NonNull Function<Map.@NonNull Entry<@NonNull PK,@NonNull VT>,@Nullable NVT> valueTransformer) {
    // A LinkedHashMap keeps the source map's iteration order.
    var newValueMap = new LinkedHashMap<@NonNull PK,@NonNull NVT>(idxValueMap.size());
    for (var entry : idxValueMap.entrySet()) {
      var newValue = valueTransformer.apply(entry);
      // A null result drops the entry, but the alias map is left unfiltered, so aliases that
      // pointed at a dropped key then resolve to no value.
      if (null != newValue)
        newValueMap.put(entry.getKey(),newValue);
    }
    return newValueMap;
  }

  /**
   * Primary keys are looked up first, so a key that is both a primary key and an alias gets the
   * primary key's value. For example, tryGet(1) finds "This is #1" directly, while tryGet("uno")
   * misses the value map and resolves through its alias to 1.
   */
  public final @Nullable VT tryGet(@NonNull Object key) {
    var value = idxValueMap.get(key);
    if (null != value)
      return value;
    var idx = keyIdxMap.get(key);
    if (null != idx)
      return idxValueMap.get(idx);
    return null;
  }

  public final @NonNull VT get(@NonNull Object key,@NonNull VT defaultValue) {
    var value = tryGet(key);
    if (null != value)
      return value;
    return defaultValue;
  }

  public final @NonNull VT get(@NonNull Object key) throws NoSuchElementException {
    var value = tryGet(key);
    if (null != value)
      return value;
    throw new NoSuchElementException(key.toString());
  }
}
