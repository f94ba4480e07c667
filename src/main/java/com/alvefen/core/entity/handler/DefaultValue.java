/*
 * Gives an attribute a fixed non-null default. init sets it as the initial value, and
 * handleComplete and commit write it as the raw value whenever the attribute's value reads as
 * null. build registers it in the type's AttributeStateHandlerSet.
 */
package com.alvefen.core.entity.handler;

import com.alvefen.core.entity.Attribute;
import com.alvefen.core.entity.AttributeType;
import com.alvefen.core.entity.AttributeTypeBuilder;
import com.alvefen.core.system.ActorContext;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.dataflow.qual.SideEffectFree;

public class DefaultValue<T> 
		implements AttributeStateHandler, AttributeTypeBuilder.TypedAttributeTypeBuilder<T> {
	
	private final @NonNull T defaultValue;
	
	public DefaultValue(@NonNull T defaultValue) {
		this.defaultValue = defaultValue;
	}
	
	@Override
	public boolean handleComplete(@NonNull ActorContext ctx, 
						@NonNull ValidationIssues issues, Attribute<?>.@NonNull AttributeSpi attr) {
		// Fills only a missing value and leaves a value that is present as set. Returning true
		// lets later handlers in the set run.
		if (attr.tryGetValue() == null) 
			attr.setRawValue(defaultValue);
		return true;
	}
	@Override
	public void commit(Attribute<?>.@NonNull AttributeSpi attr) {
		// Commit repeats the check, so a value that is still null at commit also receives the
		// default.
		if (attr.tryGetValue() == null) 
			attr.setRawValue(defaultValue);
	}
	@Override
	public void init(Attribute<?>.@NonNull AttributeSpi attr) {
		attr.setInitialValue(defaultValue);
	}
	
	@Override
	@SideEffectFree
	public @NonNull String toString() {
		return "DefaultValue[" + defaultValue + "]";
	}

	@Override
	public void build(@NonNull AttributeType<T> attrType) {
		attrType.getOrCreateFacet(AttributeStateHandlerSet.facetKey).addHandler(this);
	}

}
