/*
 * Seeds an attribute with a fixed initial value, which may be null, when init is called. It leaves
 * every other hook at its default, and build adds it to the type's AttributeStateHandlerSet.
 */
package com.alvefen.core.entity.handler;

import com.alvefen.core.entity.Attribute;
import com.alvefen.core.entity.AttributeType;
import com.alvefen.core.entity.AttributeTypeBuilder;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.checkerframework.dataflow.qual.SideEffectFree;

public class InitialValue<T> 
				implements AttributeStateHandler, AttributeTypeBuilder.TypedAttributeTypeBuilder<T> {
	/**
	 * Null is accepted here, unlike in DefaultValue, and is passed to setInitialValue as is.
	 */
	private final @Nullable T initialValue;
	
	public InitialValue(@Nullable T initialValue) {
		this.initialValue = initialValue;
	}
	
	@Override
	public void init(Attribute<?>.@NonNull AttributeSpi attr) {
		attr.setInitialValue(initialValue);
	}
	
	@Override
	@SideEffectFree
	public @NonNull String toString() {
		return "InitialValue[" + initialValue + "]";
	}

	@Override
	public void build(@NonNull AttributeType<T> attrType) {
		attrType.getOrCreateFacet(AttributeStateHandlerSet.facetKey).addHandler(this);
	}
}
