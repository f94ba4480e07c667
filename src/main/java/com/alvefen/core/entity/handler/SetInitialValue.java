/*
 * Gives each attribute of a type an initial value drawn from a supplier, by registering itself on
 * the type's AttributeStateHandlerSet facet.
 */
package com.alvefen.core.entity.handler;

import com.alvefen.core.entity.Attribute;
import com.alvefen.core.entity.AttributeType;
import com.alvefen.core.entity.AttributeTypeBuilder;

import java.util.function.Supplier;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.checkerframework.dataflow.qual.SideEffectFree;

public class SetInitialValue<T extends @Nullable Object> implements AttributeStateHandler, AttributeTypeBuilder.TypedAttributeTypeBuilder<T> {
	private final @NonNull Supplier<T> supplier;

	public SetInitialValue(@NonNull Supplier<T> value) {
		this.supplier = value;
	}

	/**
	 * Calls the supplier once per init, so a supplier that returns a new object gives every
	 * attribute its own instance rather than a shared one.
	 */
	@Override
	public void init(Attribute<?>.@NonNull AttributeSpi attr) {
		attr.setInitialValue(supplier.get());
	}

	@SideEffectFree
	@Override
	public @NonNull String toString() {
		return "InitialValue[" + supplier + "]";
	}

	@Override
	public void build(@NonNull AttributeType<T> attrType) {
		attrType.getOrCreateFacet(AttributeStateHandlerSet.facetKey).addHandler(this);
	}
}
