/*
 * Registers a handler that overrides none of the AttributeStateHandler callbacks, so it adds only
 * the interface's own behaviour to an attribute type; toString reports an empty bracket list.
 */
package com.alvefen.core.entity.handler;

import com.alvefen.core.entity.AttributeType;
import com.alvefen.core.entity.AttributeTypeBuilder;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.checkerframework.dataflow.qual.SideEffectFree;

public class StateHandler<T extends @Nullable Object> implements AttributeStateHandler, AttributeTypeBuilder.TypedAttributeTypeBuilder<T> {
	@SideEffectFree
	@Override
	public @NonNull String toString() {
		return "StateHandler[]";
	}

	@Override
	public void build(@NonNull AttributeType<T> attrType) {
		attrType.getOrCreateFacet(AttributeStateHandlerSet.facetKey).addHandler(this);
	}
}
