/*
 * Identifies an entity type by its multi-part name alone, so the key can be used to look up Entity
 * types. Hashing, equality and printing all delegate to that name.
 */
package com.alvefen.core.entity;

import com.alvefen.core.lang.MultiPartName;
import com.alvefen.core.type.TypeKey;

import org.checkerframework.checker.nullness.qual.EnsuresNonNullIf;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.checkerframework.dataflow.qual.Pure;
import org.checkerframework.dataflow.qual.SideEffectFree;

/**
 * Key of an EntityType: its name. Two keys with equal names are equal.
 */
public final class EntityTypeKey implements TypeKey<Entity> {
	private final @NonNull MultiPartName typeName;

	public EntityTypeKey(@NonNull MultiPartName typeName) {
		this.typeName = typeName;
	}

	@Override
	public @NonNull MultiPartName typeName() {
		return typeName;
	}

	@Override
	@Pure
	public int hashCode() {
		// Agrees with equals, since equal names give equal hash codes, so the key works in
		// hash-based maps.
		return typeName.hashCode();
	}

	@Override
	@EnsuresNonNullIf(expression = "#1", result = true)
	@Pure
	public boolean equals(@Nullable Object obj) {
		// Yields false for null and for any other TypeKey class, even one carrying the same name.
		return obj instanceof EntityTypeKey comp && typeName.equals(comp.typeName);
	}

	@Override
	@SideEffectFree
	public @NonNull String toString() {
		return typeName.toString();
	}
}
