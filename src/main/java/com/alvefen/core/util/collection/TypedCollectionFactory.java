/*
 * Creates collections of one concrete class for a given TypedCollectionType; each collection type
 * holds one factory and forwards its instantiate calls to it.
 */
package com.alvefen.core.util.collection;

import java.util.Collection;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * This interface is just a type specific analog of a type Constructor.
 */
public interface TypedCollectionFactory<@NonNull T extends @NonNull Collection<@Nullable ?>> {

	public <@NonNull ET> @NonNull T instantiate(@NonNull TypedCollectionType<? extends @NonNull Collection<ET>, ET> type);

	/**
	 * By default the size hint is ignored and an empty collection is returned.
	 */
	default public <@NonNull ET> @NonNull T instantiate(@NonNull TypedCollectionType<? extends @NonNull Collection<ET>, ET> type, int size) {
		return instantiate(type);
	}

	public <@NonNull ET> @NonNull T instantiate(@NonNull TypedCollectionType<? extends @NonNull Collection<ET>, ET> type, @NonNull Collection<? extends @NonNull ET> c);

}
