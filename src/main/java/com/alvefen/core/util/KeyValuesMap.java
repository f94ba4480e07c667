/*
 * Groups several values under one key, where every lookup first passes the key through a converter
 * so that keys the converter treats alike share a single Entry. Each Entry keeps the original key
 * it was created with and its values in insertion order. add appends to an existing entry or
 * creates one, while set always replaces the whole entry with a fresh one holding only the new
 * value. Iteration and entrySet expose the backing map's values, so their order and concurrency
 * behaviour come from the map the caller supplies.
 */
package com.alvefen.core.util;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

public class KeyValuesMap<KT,VT> implements Iterable<KeyValuesMap.@NonNull Entry<KT,VT>> {
  /**
   * Lowercasing converter: add("Name",a) then add("NAME",b) both land on map key "name", giving
   * one entry keyed "Name" with values [a, b].
   */
  public final static Function<@NonNull String,@NonNull Object> CASE_INSENSITIVE_STRING_KEY = String::toLowerCase;
  /**
   * Keyed by the converted key, not the caller's key.
   */
  private final @NonNull Map<@NonNull Object,@NonNull Entry<KT,VT>> map;
  private final @NonNull Function<@NonNull KT,@NonNull ?> keyConverter;

  public KeyValuesMap(@NonNull Map<@NonNull Object,@NonNull Entry<KT,VT>> map,
      @NonNull Function<@NonNull KT,@NonNull ?> keyConverter) {
    this.map = map;
    this.keyConverter = keyConverter;
  }

  public boolean isEmpty() {
    return map.isEmpty();
  }

  public @NonNull Set<@NonNull KT> keySet() {
    // Builds a fresh set on each call from the keys stored in the entries, so changing it does not
    // change the map.
    var keys = new HashSet<@NonNull KT>();
    for (var entry : entrySet())
      keys.add(entry.getKey());
    return keys;
  }

  public @NonNull Collection<@NonNull Entry<KT,VT>> entrySet() {
    // A live view of the backing map's values, so removing through it removes mappings from this
    // map.
    return map.values();
  }

  @Override
  public Iterator<@NonNull Entry<KT, VT>> iterator() {
    return map.values().iterator();
  }

  private @NonNull Object toMapKey(@NonNull KT key) {
    return keyConverter.apply(key);
  }

  public @Nullable VT tryGetFirst(@NonNull KT key) {
    // tryGet returns an empty list instead of null for a missing key, so the size check alone
    // covers the absent case.
    var values = tryGet(key);
    if (values.size() > 0)
      return values.get(0);
    return null;
  }

  public @NonNull List<@NonNull VT> tryGet(@NonNull KT key) {
    // Every lookup must go through toMapKey, because a raw key would miss entries stored under
    // their converted form.
    var entry = map.get(toMapKey(key));
    if (entry != null)
      return entry.getValue();
    return Collections.emptyList();
  }

  public int size(@NonNull KT key) {
    var entry = map.get(toMapKey(key));
    if (null != entry)
      return entry.size();
    return 0;
  }

  public void add(@NonNull KT key, @NonNull VT value) {
    var mapKey = toMapKey(key);
    var entry = map.get(mapKey);
    // The entry is created with this call's key only on the first add, so later adds spelled
    // differently keep the first spelling.
    if (null == entry)
      map.put(mapKey, entry = new Entry<>(key));
    entry.add(value);
  }

  public void set(@NonNull KT key, @NonNull VT value) {
    var mapKey = toMapKey(key);
    // Any existing entry is discarded along with its values and key spelling, and the new entry
    // takes this call's key.
    Entry<KT,VT> entry = new Entry<>(key);
    map.put(mapKey, entry);
    entry.add(value);
  }

  public static class Entry<KT,VT> {
    private final @NonNull KT key;
    /**
     * A LinkedList keeps insertion order and supplies getFirst for toString.
     */
    private final @NonNull LinkedList<@NonNull VT> values;

    Entry(@NonNull KT key) {
      this.values = new LinkedList<>();
      this.key = key;
    }

    @Override
    public @NonNull String toString() {
      // A single value prints bare as "k=v", and anything else prints in list form as "k=[a, b]".
      if (values.size() == 1)
        return key + "=" + values.getFirst();

      return key + "=" + values;
    }

    public @NonNull KT getKey() {
      return key;
    }

    void add(@NonNull VT value) {
      values.add(value);
    }

    public int size() { return values.size(); }

    public @NonNull List<@NonNull VT> getValue() {
      // Callers cannot modify the returned list, but it still reflects later adds to this entry.
      return Collections.unmodifiableList(values);
    }
  }
}
