/*
 * Collects the state handlers of one attribute type and stores them as a facet of that type, so
 * the type reaches them through one AttributeStateHandler that calls each handler in the order it
 * was added. Handlers join through their build methods, which get or create this facet and append
 * themselves. handleAttributeValueChanged chains the value through the handlers. The boolean hooks
 * stop at the first false, and the void hooks call every handler. tryGetHandler finds a registered
 * handler by class.
 */
package com.alvefen.core.entity.handler;

import com.alvefen.core.entity.Attribute;
import com.alvefen.core.entity.AttributeType;
import com.alvefen.core.entity.AttributeTypeBuilder;
import com.alvefen.core.entity.AttributeTypeFacet;
import com.alvefen.core.entity.facets.AttributeFacetKey;
import com.alvefen.core.system.ActorContext;
import com.alvefen.core.type.JavaType;
import com.alvefen.core.type.TypeSystem;

import java.util.ArrayList;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.checkerframework.dataflow.qual.SideEffectFree;

public class AttributeStateHandlerSet
				extends AttributeTypeFacet<Object,Void> 
				implements AttributeStateHandler, AttributeTypeBuilder {
	
	public static final @NonNull JavaType<AttributeStateHandlerSet> type = JavaType.forClass(AttributeStateHandlerSet.class);
	/**
	 * The key under which the set is kept on an attribute type; it supplies the private
	 * constructor as the factory for a new, empty set.
	 */
	public static final @NonNull AttributeFacetKey<Object,AttributeStateHandlerSet,Void> facetKey = 
			new AttributeFacetKey<>(type,null,AttributeStateHandlerSet::new);

	private final @NonNull AttributeType<?> attrType;
	/**
	 * List order is call order; the small starting capacity is trimmed in process.
	 */
	private final @NonNull ArrayList<@NonNull AttributeStateHandler> handlers = new ArrayList<>(3);
	
	private AttributeStateHandlerSet(@NonNull AttributeType<?> attrType) {
		this.attrType = attrType;
	}
	
	public @Override @SideEffectFree @NonNull String toString() {
		return "AttributeStateHandlerSet[" + attrType.attributeName() + ", " + handlers.size() + "]";
	}
	
	@Override
	protected void process(@NonNull TypeSystem typeSystem) {
		handlers.trimToSize();
	}

	public void addHandler(@NonNull AttributeStateHandler handler) {
		handlers.add(handler);
	}

	@Override
	public @NonNull AttributeFacetKey<Object, AttributeStateHandlerSet, Void> facetKey() {
		return facetKey;
	}

	@Override
	public @Nullable Object handleAttributeValueChanged(@NonNull ActorContext ctx,
			Attribute<?>.@NonNull AttributeSpi attr, @Nullable Object newValue) {
		// Each handler receives the previous handler's result: with handlers A then B, a new value
		// x ends as B(A(x)). A handler that throws, as MustMatch does, ends the chain with no
		// value returned.
		@Nullable Object value = newValue;
		for (AttributeStateHandler facet : handlers)
			value = facet.handleAttributeValueChanged(ctx, attr, value);
		return value;
	}
	
	@Override
	public boolean handleComplete(@NonNull ActorContext ctx, 
			@NonNull ValidationIssues issues, Attribute<?>.@NonNull AttributeSpi attr) {
		// Short-circuits, so handlers after the first that returns false are not called and add
		// nothing to issues.
		for (AttributeStateHandler h : handlers) 
			if (!h.handleComplete(ctx, issues, attr)) 
				return false;
		return true;
	}
	
	@Override
	public boolean validate(@NonNull ValidationIssues issues, Attribute<?>.@NonNull AttributeSpi attr) {
		// Same short-circuit as handleComplete: after a failing validator, later validators add no
		// issues.
		for (AttributeStateHandler h : handlers) 
			if (!h.validate(issues, attr)) 
				return false;
		return true;
	}
	
	@Override
	public void commit(Attribute<?>.@NonNull AttributeSpi attr) {
		for (AttributeStateHandler h : handlers) 
			h.commit(attr);
	}
	
	@Override
	public void init(Attribute<?>.@NonNull AttributeSpi attr) {
		for (AttributeStateHandler h : handlers) 
			h.init(attr);
	}
	
	@Override
	public void reset(Attribute<?>.@NonNull AttributeSpi attr) {
		for (AttributeStateHandler h : handlers) 
			h.reset(attr);
	}
	
	/**
	 * Returns the first handler in registration order that is an instance of the given class. It
	 * returns null when the type has no handler set or no handler matches, and tryGetFacet creates
	 * no set.
	 */
	public static final <T extends @NonNull AttributeStateHandler> 
								@Nullable T tryGetHandler(@NonNull AttributeType<?> attrType, @NonNull Class<T> type) {
		@Nullable AttributeStateHandlerSet handlers = attrType.tryGetFacet(facetKey);
		if (handlers != null) 
			for (AttributeStateHandler handler : handlers.handlers) 
				if (type.isInstance(handler)) 
					return type.cast(handler);
		return null;
	}

	@Override
	public void build(@NonNull AttributeType<?> attrType) {
		// Adds this whole set as a single handler inside the type's set, which getOrCreateFacet
		// creates if the type has none.
		attrType.getOrCreateFacet(facetKey).addHandler(this);
	}
}
