/*
 * Defines keyed lookup of typed values within an actor context. Implementations supply only
 * tryGetValue, which returns null when a value is absent. The two getValue defaults build on it:
 * one throws NoSuchElementException and the other returns a fallback.
 */
package com.alvefen.core.lang.valuesource;

import com.alvefen.core.lang.NoSuchElementException;
import com.alvefen.core.system.ActorContext;
import com.alvefen.core.type.typedkey.TypedValueKey;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

public interface KeyedValueSource<@NonNull K> {
	<@NonNull V> @Nullable V tryGetValue(@NonNull ActorContext ctx,@NonNull TypedValueKey<K,V> key);

	default <@NonNull V> @NonNull V getValue(@NonNull ActorContext ctx,
			@NonNull TypedValueKey<K, V> key) {
		@Nullable V value = tryGetValue(ctx,key);
		if (value != null)
			return value;
		// The exception message carries this source's toString() and the raw key from valueKey(),
		// so a named source reports which source was missing the key.
		throw new NoSuchElementException(toString(),key.valueKey());
	}
	
	default <@NonNull V> @NonNull V getValue(@NonNull ActorContext ctx,
			@NonNull TypedValueKey<K, V> key,@NonNull V defaultValue) {
		@Nullable V value = tryGetValue(ctx,key);
		if (value != null)
			return value;
		return defaultValue;
	}

}
