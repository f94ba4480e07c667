/*
 * A map that is always empty and cannot be changed, shared as one instance through emptyMap. Every
 * query answers as an empty map would, and the key, value and entry views are the standard empty
 * collections from Collections. Each mutating method throws InvalidModificationException tagged
 * with the operation and the argument it was given.
 */
package com.alvefen.core.util.map;

import com.alvefen.core.lang.KeyValuePair;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.Set;

import org.checkerframework.checker.lock.qual.ReleasesNoLocks;
import org.checkerframework.checker.nullness.qual.EnsuresKeyFor;
import org.checkerframework.checker.nullness.qual.EnsuresKeyForIf;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.checkerframework.dataflow.qual.Pure;
import org.checkerframework.dataflow.qual.SideEffectFree;

public class ImmutableEmptyMap<@NonNull K,@NonNull V> implements Map<K, V> {

    /**
     * The one shared instance, typed with Object so that emptyMap can cast it to any key and value
     * types.
     */
    private static final @NonNull ImmutableEmptyMap<Object, Object> singleton = new ImmutableEmptyMap<>();
    
    /**
     * Private so that the shared instance stays the only one.
     */
    private ImmutableEmptyMap() {}

    @Override
    @SideEffectFree
    public @NonNull String toString() {
        return "ImmutableEmptyMap";
    }

    @Override
    @Pure
    public int size() {
        return 0;
    }

    @Override
    @Pure
    public boolean isEmpty() {
        return true;
    }

    /**
     * Always false, so the key-for postcondition, which applies only on a true result, never takes
     * effect.
     */
    @Override
    @Pure
    @EnsuresKeyForIf(expression="#1",result=true,map="this")
    public boolean containsKey(@NonNull Object key) {
        return false;
    }

    @Override
    @Pure
    public boolean containsValue(@NonNull Object value) {
        return false;
    }

    @Override
    @Pure
    public V get(@NonNull Object key) {
        // No key is ever stored, so every lookup gives null.
        return null;
    }

    @Override
    @ReleasesNoLocks
    @EnsuresKeyFor(value="#1",map="this")
    public @Nullable V put(K key, V value) {
        // The exception is thrown whether or not the key is null; only the pair it reports
        // differs.
        if (key != null)
            throw new InvalidModificationException(InvalidModificationException.MapOperation.put, KeyValuePair.of(key, value));
        throw new InvalidModificationException(InvalidModificationException.MapOperation.put,KeyValuePair.of("",value));
    }

    @Override
    public @Nullable V remove(@NonNull Object key) {
        throw new InvalidModificationException(InvalidModificationException.MapOperation.remove, key);
    }

    @Override
    public void putAll(@NonNull Map<? extends K, ? extends V> m) {
        throw new InvalidModificationException(InvalidModificationException.MapOperation.putAll, m);
    }

    @Override
    public void clear() {
        // clear takes no argument, so the exception carries no value.
        throw new InvalidModificationException(InvalidModificationException.MapOperation.clear,null);
    }

    @Override
    @SideEffectFree
    public @NonNull Set<K> keySet() {
        return Collections.emptySet();
    }

    @Override
    @SideEffectFree
    public @NonNull Collection<V> values() {
        return Collections.emptyList();
    }

    @Override
    @SideEffectFree
    public @NonNull Set<java.util.Map.@NonNull Entry<K, V>> entrySet() {
        return Collections.emptySet();
    }

    /**
     * The unchecked cast cannot yield an element of the wrong type because the map never holds
     * one, so a single instance serves every pair of type arguments.
     */
    @SuppressWarnings("unchecked")
    public static final <@NonNull K,@NonNull V> @NonNull ImmutableEmptyMap<K,V> emptyMap() {
        return (ImmutableEmptyMap<K,V>)singleton;
    }
}
