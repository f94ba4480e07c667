/*
 * Fills an attribute that is still empty when its entity completes, using an Invoker called with
 * the actor context and the attribute. The handler registers on the AttributeStateHandlerSet facet
 * and never reports a completion failure.
 */
package com.alvefen.core.entity.handler;

import com.alvefen.core.entity.Attribute;
import com.alvefen.core.entity.AttributeType;
import com.alvefen.core.entity.AttributeTypeBuilder;
import com.alvefen.core.system.ActorContext;
import com.alvefen.core.type.Invoker;
import com.alvefen.core.type.JavaType;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.checkerframework.dataflow.qual.SideEffectFree;

public class SetValueOnComplete<T extends @Nullable Object> implements AttributeStateHandler, AttributeTypeBuilder.TypedAttributeTypeBuilder<T> {
	public static final @NonNull JavaType<SetValueOnComplete<?>> type = JavaType.forClass(SetValueOnComplete.class);

	private final @NonNull Invoker<?> supplier;

	public SetValueOnComplete(@NonNull Invoker<T> value) {
		this.supplier = value;
	}

	@Override
	public boolean handleComplete(@NonNull ActorContext ctx, @NonNull ValidationIssues issues,
			Attribute<?>.@NonNull AttributeSpi attr) {
		// Only a null raw value is replaced, so a value set earlier, even by an earlier
		// completion, is kept and the invoker is not called.
		if (attr.tryGetRawValue() == null)
			attr.setRawValue(supplier.invoke(ctx, attr));
		return true;
	}

	@SideEffectFree
	@Override
	public @NonNull String toString() {
		return "SetValueOnComplete";
	}

	@Override
	public void build(@NonNull AttributeType<T> attrType) {
		attrType.getOrCreateFacet(AttributeStateHandlerSet.facetKey).addHandler(this);
	}
}
