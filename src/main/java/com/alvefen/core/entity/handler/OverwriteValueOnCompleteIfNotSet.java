/*
 * On completion, computes a value through an Invoker and writes it as the raw value unless the
 * attribute already holds a modified, non-null value. Each overwrite is logged at DETAIL level
 * with the attribute's DEBUG description. It returns true so later handlers run, and build adds it
 * to the type's AttributeStateHandlerSet.
 */
package com.alvefen.core.entity.handler;

import com.alvefen.core.entity.Attribute;
import com.alvefen.core.entity.AttributeType;
import com.alvefen.core.entity.AttributeTypeBuilder;
import com.alvefen.core.lang.Level;
import com.alvefen.core.log.Logger;
import com.alvefen.core.system.ActorContext;
import com.alvefen.core.type.Invoker;
import com.alvefen.core.type.JavaType;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.dataflow.qual.SideEffectFree;

public class OverwriteValueOnCompleteIfNotSet<T> 
				implements AttributeStateHandler, AttributeTypeBuilder.TypedAttributeTypeBuilder<T> {

	public static final @NonNull JavaType<OverwriteValueOnCompleteIfNotSet<?>> type = 
			JavaType.forClass(OverwriteValueOnCompleteIfNotSet.class);
	private static final @NonNull Logger logger = Logger.valueOf(OverwriteValueOnCompleteIfNotSet.class); 
	
	private final @NonNull Invoker<?> supplier;
	
	public OverwriteValueOnCompleteIfNotSet(@NonNull Invoker<T> supplier) {
		this.supplier = supplier;
	}
	
	@Override
	public boolean handleComplete(@NonNull ActorContext ctx, 
						@NonNull ValidationIssues issues, Attribute<?>.@NonNull AttributeSpi attr) {
		// The supplier runs when either check fails: an unmodified attribute gets the computed
		// value even if it is non-null, and a modified attribute gets it if its value is null.
		// Only a value that is both modified and non-null is kept.
		if (!attr.attr().hasModifiedValue() || ! attr.attr().hasNonNullValue()) {
			logger.log(ctx, Level.DETAIL, "Setting new value for $[#1]", attr.attr().toString(Level.DEBUG));
			// The supplier receives the same context and attribute that were logged, so its result
			// can depend on the current state.
			attr.setRawValue(supplier.invoke(ctx, attr));			
		}
		return true;
	}


	@Override
	@SideEffectFree
	public @NonNull String toString() {
		return "SetValueOnCompleteIfNotSet";
	}


	@Override
	public void build(@NonNull AttributeType<T> attrType) {
		attrType.getOrCreateFacet(AttributeStateHandlerSet.facetKey).addHandler(this);
	}

}
