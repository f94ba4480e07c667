package com.alvefen.core.entity;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Configures an attribute type (handlers, indexes, facets); applied with AttributeType.include.
 */
@FunctionalInterface
public interface AttributeTypeBuilder {
	void build(@NonNull AttributeType<?> attrType);

	/**
	 * Same as AttributeTypeBuilder, for builders that only fit attributes of value type T.
	 */
	@FunctionalInterface
	public interface TypedAttributeTypeBuilder<T extends @Nullable Object> {
		void build(@NonNull AttributeType<T> attrType);
	}
}
