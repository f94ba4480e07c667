package com.alvefen.core.util;

import java.util.AbstractMap;
import java.util.Collections;
import java.util.Map;
import java.util.Set;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * A map that is always empty: every put is dropped, so nothing is ever cached in it.
 */
public class BlackHoleMap<K, V> extends AbstractMap<K, V> {
	@SuppressWarnings("rawtypes")
	private static final @NonNull BlackHoleMap singleton = new BlackHoleMap();

	@SuppressWarnings("unchecked")
	public static <K, V> @NonNull BlackHoleMap<K, V> emptyMap() {
		return singleton;
	}

	@Override
	public @NonNull Set<Map.Entry<K, V>> entrySet() {
		return Collections.emptySet();
	}

	/**
	 * Drops the value; there is never a previous one.
	 */
	@Override
	public @Nullable V put(K key, V value) {
		return null;
	}
}
