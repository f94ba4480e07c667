/*
 * Identifies an attribute type by a full name that the constructor builds once. Equality, hashing
 * and the text form use only that name, so the stored entity key plays no part in comparisons.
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
 * Key of an AttributeType: the entity type's name with the attribute name appended, so the short
 * name of the key is the attribute name.
 */
public final class AttributeTypeKey<T extends @Nullable Object> implements TypeKey<Attribute<T>> {
	private final @NonNull EntityTypeKey entityKey;
	private final @NonNull MultiPartName typeName;

	public AttributeTypeKey(@NonNull EntityTypeKey entityKey, @NonNull String attributeName) {
		this.entityKey = entityKey;
		// The entity type's name with attributeName as its last part.
		this.typeName = entityKey.typeName().append(attributeName);
	}

	public @NonNull EntityTypeKey entityKey() {
		return entityKey;
	}

	@Override
	public @NonNull MultiPartName typeName() {
		return typeName;
	}

	@Override
	@Pure
	public int hashCode() {
		return typeName.hashCode();
	}

	@Override
	@EnsuresNonNullIf(expression = "#1", result = true)
	@Pure
	public boolean equals(@Nullable Object obj) {
		// Keys with the same name are equal whatever their type argument, because only typeName is
		// compared.
		return obj instanceof AttributeTypeKey<?> comp && typeName.equals(comp.typeName);
	}

	@Override
	@SideEffectFree
	public @NonNull String toString() {
		return typeName.toString();
	}
}
