/*
 * Wraps one Entity as a facet that passes identity, stable form, filtering, validation and
 * completion through to that entity, and caches AttributeWrapper objects by attribute ordinal. The
 * generation field holds the entity's generation as of construction or this facet's last
 * incGeneration, so subclasses can check with isCurrentGeneration whether the entity has moved on.
 * The validate and complete overloads without an issues argument collect into a fresh
 * ValidationIssues and throw ValidationException if anything was recorded. The overloads that take
 * issues leave reporting to the caller. print writes the facet name and, at LOG level or below,
 * each attribute, using its cached wrapper where one exists.
 */
package com.alvefen.core.entity;

import com.alvefen.core.entity.handler.ValidationException;
import com.alvefen.core.entity.handler.ValidationIssues;
import com.alvefen.core.lang.Level;
import com.alvefen.core.lang.NoSuchElementException;
import com.alvefen.core.lang.OrdinalSet;
import com.alvefen.core.lang.Stabilizer;
import com.alvefen.core.lang.StreamFilter;
import com.alvefen.core.lang.StreamFilterResponse;
import com.alvefen.core.lang.StreamOperation;
import com.alvefen.core.system.ActorContext;
import com.alvefen.core.text.writer.TextPrinter;
import com.alvefen.core.text.writer.format.Indent;
import com.alvefen.core.text.writer.spi.TextPrintable;
import com.alvefen.core.type.JavaType;

import java.util.List;

import org.checkerframework.checker.nullness.qual.EnsuresNonNullIf;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.checkerframework.dataflow.qual.Pure;
import org.checkerframework.dataflow.qual.SideEffectFree;

public abstract class EntityFacet implements TextPrintable, Stabilizer {
	public static final @NonNull JavaType<EntityFacet> rawType = JavaType.forClass(EntityFacet.class);
	
	protected final @NonNull Entity entity;
	/**
	 * Wrappers indexed by attribute ordinal and sized to the entity's attribute count; a slot
	 * stays empty until a wrapper is set or created on demand.
	 */
	protected final @NonNull OrdinalSet<AttributeWrapper<?,?>> attrWrappers;
	/**
	 * Entity generation this facet last recorded, compared against the entity's current value by
	 * isCurrentGeneration.
	 */
	private int generation;
	
	protected EntityFacet(@NonNull Entity entity) {
		this.entity = entity;
		this.generation = entity.generation();
		attrWrappers = new OrdinalSet<>(entity.entityType.name(), entity.attrs.size());
	}

	@Override
	public @Pure int hashCode() {
		// Hashes exactly as the wrapped entity does, so facets over the same entity share a hash
		// code.
		return entity.hashCode();
	}

	@Override
	@EnsuresNonNullIf(expression="#1", result=true)
	@SuppressWarnings({"nullness:override.param","nullness"})
	public @Pure boolean equals(@Nullable Object obj) {
		// Only an EntityWrapper can be equal, and only when its entity equals this facet's entity;
		// any other object is unequal even if it wraps the same entity.
		if (obj instanceof EntityWrapper) 
			return ((EntityWrapper)obj).toEntity().equals(toEntity());
		return false;
	}
	
	
	public @SideEffectFree @NonNull String toString() {
		return getClass().getSimpleName() + "[" + entity.toString() + "]";
	}
	
	public @NonNull Entity toEntity() {
		return entity;
	}
	
	@Override
	public @NonNull Entity toStableForm() {
		return entity.toStableForm();
	}
	
	protected void reset() {
		entity.reset();
	}
	
	@SuppressWarnings("nullness")
	protected boolean isCurrentGeneration() {
		// True while the entity's generation still matches the value recorded at construction or
		// at this facet's last incGeneration.
		if(generation == entity.generation()) {
			return true;
		} else {
			return false;
		}
	}
	
	protected void incGeneration() {
		// Advances the entity first and then resyncs, so this facet stays current after its own
		// change while the entity's generation has moved.
		entity.incGeneration();
		generation = entity.generation();
	}

	
	public @NonNull StreamFilterResponse filterEntity(@NonNull StreamOperation op) {
		return entity.filterEntity(op);
	}
	
	public @NonNull StreamFilterResponse filterEntity(@NonNull StreamFilter filter, @NonNull StreamOperation op) {
		return entity.filterEntity(filter,op);
	}
	
	protected void validate() {
		// Issues gather in a fresh collector; if any are recorded, a ValidationException carrying
		// the entity type aborts the call.
		@NonNull ValidationIssues issues = new ValidationIssues();
		entity.validate(issues);
		if (!issues.isEmpty()) 
			throw new ValidationException(entity.type(), issues);
	}
	
	protected void validate(@NonNull StreamFilter filter, @NonNull StreamOperation op) {
		@NonNull ValidationIssues issues = new ValidationIssues();
		entity.validate(issues,filter,op);
		if (!issues.isEmpty()) 
			throw new ValidationException(entity.type(), issues);
	}
	
	protected void validate(@NonNull ValidationIssues issues) {
		// Leaves the issues with the caller and does not throw on them here.
		entity.validate(issues);
	}

	protected void complete(@NonNull ActorContext ctx) {
		@NonNull ValidationIssues issues = new ValidationIssues();
		entity.complete(ctx,issues);
		if (!issues.isEmpty()) 
			throw new ValidationException(entity.type(), issues);
	}
	
	protected void complete(@NonNull ActorContext ctx, @NonNull ValidationIssues issues) {
		entity.complete(ctx,issues);
	}

	protected <T> @NonNull Attribute<T> attribute(@NonNull AttributeType<T> attrType) {
		return entity.attribute(attrType);
	}
	
	protected void setAttributeWrapper(@NonNull AttributeWrapper<?,?> wrapper) {
		// Stores the wrapper in the slot for its attribute's ordinal, where both attributeWrapper
		// lookups will find it.
		attrWrappers.set(wrapper.attrType().ordinal, wrapper, false);
	}
	
	@SuppressWarnings("unchecked")
	protected <WT,AT> @NonNull AttributeWrapper<WT,AT> attributeWrapper(@NonNull AttributeType<AT> attrType) {
		// Only returns a wrapper that is already stored; unlike the wrapper-type overload it never
		// creates one, and an empty slot raises NoSuchElementException.
		var current = attrWrappers.tryGet(attrType.ordinal);
		if (current!=null) 
			return (AttributeWrapper<WT,AT>) current;
		throw new NoSuchElementException("AttrWrapper",attrType);
	}

	@SuppressWarnings("unchecked")
	protected <WT,AT> @NonNull AttributeWrapper<WT,AT> attributeWrapper(@NonNull AttributeWrapperType<WT,AT> wrapperType) {
		@NonNull AttributeType<AT> attrType = wrapperType.attrType();
		// A cached wrapper is returned even if it was built from a different wrapper type for the
		// same attribute.
		var current = attrWrappers.tryGet(attrType.ordinal);
		if (current!=null) 
			return (AttributeWrapper<WT,AT>) current;

		// On a miss, wraps the entity's attribute and caches the result, so later calls return
		// this same instance.
		@NonNull Attribute<AT> attr = attribute(attrType);
		@NonNull AttributeWrapper<WT,AT> newWrapper = new AttributeWrapper<>(wrapperType,attr);
		attrWrappers.set(attrType.ordinal, newWrapper, false);
		return newWrapper;
	}
	
	protected @NonNull List<Attribute<?>> attributes() {
		return entity.attributes();
	}
	
	@Override
	public void print(@NonNull ActorContext ctx, @NonNull TextPrinter writer, @NonNull Level level) {
		writer.print(this.toString());
		if (level.lessThanOrEqualTo(Level.LOG)) {
			writer.println();
			writer.startFormat(Indent.format);
			for(@NonNull Attribute<?> attr : attributes()) {
				// Prints the cached wrapper in place of the raw attribute when one exists for that
				// ordinal.
				@Nullable AttributeWrapper<?,?> wrapper = attrWrappers.tryGet(attr.type().ordinal);
				if (wrapper!=null) {
					writer.println(level,wrapper);
				} else {
					writer.println(level,attr);
				}
			}
			writer.endFormat();
		}
	}
}
