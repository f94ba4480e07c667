package com.alvefen.core.cache;

import java.util.LinkedHashMap;
import java.util.Map;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Keeps at most maxEntries values and drops the least recently used one first. Safe to share
 * between threads.
 */
public class LruCache<K, V> {
	private final @NonNull Map<K, V> map;

	public LruCache(int maxEntries) {
		this.map = new LinkedHashMap<K, V>(16, 0.75f, true) {
			private static final long serialVersionUID = 1L;

			@Override
			protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
				return size() > maxEntries;
			}
		};
	}

	public synchronized @Nullable V tryGetFromCache(@NonNull K key) {
		return map.get(key);
	}

	public synchronized void addToCache(@NonNull K key, @NonNull V value) {
		map.put(key, value);
	}
}
