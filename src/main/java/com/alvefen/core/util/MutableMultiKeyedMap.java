/*
 * Mutable form of the multi-keyed map, where addValue stores a value under a primary key and
 * addKey registers aliases for it, both returning this for chaining. The copy constructor and
 * transform reuse the source's alias map object rather than copying it. Aliases added later
 * through either map therefore appear in both, while their value maps stay separate. main builds a
 * small sample map and prints its debug output.
 */
package com.alvefen.core.util;

import com.alvefen.core.system.ActorContext;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Function;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

public class MutableMultiKeyedMap<PK,KT,VT> extends MultiKeyedMapBase<PK,KT,VT> {
  public MutableMultiKeyedMap() {
    // Aliases go in a HashMap, and values go in a LinkedHashMap so that values() and debug follow
    // insertion order.
    super(new HashMap<>(),new LinkedHashMap<>());
  }

  public <OVT> MutableMultiKeyedMap(MultiKeyedMapBase<@NonNull PK,@NonNull KT,@NonNull OVT> copy,@NonNull Function<Map.@NonNull Entry<@NonNull PK,@NonNull OVT>,@Nullable VT> valueTransformer) {
    super(copy.keyIdxMap,copy.transformValueMap(valueTransformer));
  }

  private MutableMultiKeyedMap(@NonNull Map<@NonNull KT,@NonNull PK> keyIdxMap,@NonNull Map<@NonNull PK,@NonNull VT> idxValueMap) {
    super(keyIdxMap,idxValueMap);
  }

  public final <NVT> MutableMultiKeyedMap<PK,KT,NVT> transform(@NonNull Function<Map.Entry<@NonNull PK,@NonNull VT>,@Nullable NVT> valueTransformer) {
    return new MutableMultiKeyedMap<>(keyIdxMap,transformValueMap(valueTransformer));
  }

  public MutableMultiKeyedMap<PK,KT,VT> addValue(@NonNull PK primaryKey,@NonNull VT value) {
    // Replaces any existing value. Aliases may be added before or after, since they are resolved
    // only at lookup time.
    idxValueMap.put(primaryKey,value);
    return this;
  }

  public MutableMultiKeyedMap<PK,KT,VT> addKey(@NonNull PK primaryKey,@NonNull KT...altKeys) {
    // An alias that already points at another primary key is moved to this one. Passing no aliases
    // changes nothing.
    for (var altKey : altKeys)
      keyIdxMap.put(altKey,primaryKey);
    return this;
  }

  public static void main(@NonNull String[] args) throws Exception {
    try (var ctx = ActorContext.toCommandLineContext()) {
      MutableMultiKeyedMap<Integer,Object,Object> map = new MutableMultiKeyedMap<>();
      // Primary key 1 gets four aliases and key 2 gets one, so debug reports keyCount=5 and
      // valueCount=2.
      map.addValue(1,"This is #1")
          .addKey(1,"#1","one","1","uno");
      map.addValue(2,"This is #2")
          .addKey(2,"#2");

      map.debug(ctx, ctx.stdout(), Level.INFO);
    }
  }
}
