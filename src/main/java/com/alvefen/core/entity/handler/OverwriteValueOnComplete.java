/*
 * On completion, replaces the attribute's raw value with one computed by an Invoker from the actor
 * context and the attribute, whatever value was there before. It returns true, so later handlers
 * still run, and build adds it to the type's AttributeStateHandlerSet.
 */
package com.alvefen.core.entity.handler;

import com.alvefen.core.entity.Attribute;
import com.alvefen.core.entity.AttributeType;
import com.alvefen.core.entity.AttributeTypeBuilder;
import com.alvefen.core.system.ActorContext;
import com.alvefen.core.type.Invoker;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.dataflow.qual.SideEffectFree;

public class OverwriteValueOnComplete<T> 
				implements AttributeStateHandler, AttributeTypeBuilder.TypedAttributeTypeBuilder<T> {

	/**
	 * Stored as Invoker<?>, but the constructor accepts only Invoker<T>, tying the computed value
	 * to the attribute's type.
	 */
	private final @NonNull Invoker<?> supplier;
	
	public OverwriteValueOnComplete(@NonNull Invoker<T> supplier) {
		this.supplier = supplier;
	}
	
	@Override
	public boolean handleComplete(@NonNull ActorContext ctx, 
						@NonNull ValidationIssues issues, Attribute<?>.@NonNull AttributeSpi attr) {
		attr.setRawValue(supplier.invoke(ctx, attr));
		return true;
	}

	@Override
	@SideEffectFree
	public @NonNull String toString() {
		return "OverwriteValueOnComplete";
	}

	@Override
	public void build(@NonNull AttributeType<T> attrType) {
		attrType.getOrCreateFacet(AttributeStateHandlerSet.facetKey).addHandler(this);
	}

}
