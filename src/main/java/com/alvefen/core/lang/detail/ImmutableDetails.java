/*
 * Details whose toImmutableDetails returns the instance itself, holding the given map directly
 * without copying it.
 */
package com.alvefen.core.lang.detail;

import java.util.Map;

import org.checkerframework.checker.nullness.qual.NonNull;

public class ImmutableDetails<T>
		extends Details<T> {
	public ImmutableDetails(@NonNull Map<@NonNull String,@NonNull Detail<T>> map) {
		super(map);
	}

	@Override
	public @NonNull ImmutableDetails<T> toImmutableDetails() {
		return this;
	}
}
