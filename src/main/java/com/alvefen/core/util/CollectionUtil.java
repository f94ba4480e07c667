package com.alvefen.core.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.function.Supplier;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

public final class CollectionUtil {
	private CollectionUtil() {
	}

	/**
	 * A read-only copy; later changes to values do not show in it.
	 */
	public static <T> @NonNull List<T> toReadOnlyList(@NonNull Collection<? extends T> values) {
		return Collections.unmodifiableList(new ArrayList<>(values));
	}

	/**
	 * A read-only map of the values by their key, in the order of values; a later value replaces
	 * an earlier one with the same key.
	 */
	public static <K, V> @NonNull Map<K, V> toReadOnlyMap(@NonNull Collection<? extends V> values,
			@NonNull Function<? super V, ? extends K> keyOf) {
		Map<K, V> map = new LinkedHashMap<>();
		for (V value : values)
			map.put(keyOf.apply(value), value);
		return Collections.unmodifiableMap(map);
	}

	/**
	 * Same size and equal elements in the same order, whatever the collection classes.
	 */
	public static boolean equals(@NonNull Collection<?> c1, @NonNull Collection<?> c2) {
		if (c1.size() != c2.size())
			return false;
		Iterator<?> i2 = c2.iterator();
		for (Object o1 : c1)
			if (!Objects.equals(o1, i2.next()))
				return false;
		return true;
	}

	public static <K, V> V getOrCreate(@NonNull Map<K, V> map, K key, @NonNull Supplier<? extends V> factory) {
		return map.computeIfAbsent(key, k -> factory.get());
	}

	/**
	 * The first element that is an instance of cls, or null.
	 */
	public static <T> @Nullable T getFirst(@NonNull Class<T> cls, @NonNull Collection<?> values) {
		for (Object value : values)
			if (cls.isInstance(value))
				return cls.cast(value);
		return null;
	}
}
