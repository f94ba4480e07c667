/*
 * Collects values into one collection per key on top of a caller-supplied map, getting each
 * collection from the supplier the first time its key is added. keys, values, entrySet and toMap
 * all hand out the same backing map or views of it rather than copies, so later adds are visible
 * through every one of them.
 */
package com.alvefen.core.util;

import java.util.Collection;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

public class MapOfListsBuilder<K,CT,V extends Collection<CT>> {
  private final @NonNull Map<K,V> baseMap;
  private final @NonNull Supplier<? extends V> valueSupplier;

  public MapOfListsBuilder(@NonNull Map<K,V> baseMap,@NonNull Supplier<V> valueSupplier) {
    this.baseMap = baseMap;
    this.valueSupplier = valueSupplier;
  }

  public @NonNull MapOfListsBuilder<K,CT,V> add(@NonNull K key,@NonNull CT value) {
    // A key mapped to null is treated like an absent key and gets a new collection. Whether
    // duplicates are kept depends on the collection type the supplier makes, so a Set drops
    // repeats.
    @Nullable V v = baseMap.get(key);
    if (v != null) {
      v.add(value);
    } else {
      @NonNull V n = valueSupplier.get();
      n.add(value);
      baseMap.put(key,n);
    }
    // Returns this so that adds can be chained.
    return this;
  }

  public @NonNull Set<K> keys() {
    return baseMap.keySet();
  }

  public @NonNull Collection<V> values() {
    return baseMap.values();
  }

  public @NonNull Set<Map.Entry<K,V>> entrySet() {
    return baseMap.entrySet();
  }

  public @NonNull Map<K,V> toMap() {
    return baseMap;
  }

  @Override
  public @NonNull String toString() {
    return baseMap.toString();
  }

  @Override
  public @NonNull int hashCode() {
    return baseMap.hashCode();
  }
}
