/*
 * Entity facet that reads and writes an entity's attributes through text value streams. At
 * construction it collects a text attribute for each attribute type of the text entity type that
 * yields one, and registers each as that attribute's wrapper. Writing checks the entity against
 * the filter first, then writes each collected attribute in order. Reading maps each incoming
 * label to an attribute through a "text:" key lookup on the entity type, and unmatched entries go
 * into extraValues.
 */
package com.alvefen.core.text.entity;

import com.alvefen.core.entity.AttributeType;
import com.alvefen.core.entity.AttributeWrapper;
import com.alvefen.core.entity.Entity;
import com.alvefen.core.entity.EntityFacet;
import com.alvefen.core.entity.EntityType;
import com.alvefen.core.lang.MultiPartName;
import com.alvefen.core.lang.StreamFilter;
import com.alvefen.core.lang.StreamFilterResponse;
import com.alvefen.core.system.ActorContext;
import com.alvefen.core.text.TextValueReadable;
import com.alvefen.core.text.TextValueReader;
import com.alvefen.core.text.TextValueWritable;
import com.alvefen.core.text.TextValueWriter;
import com.alvefen.core.text.writer.TextPrinter;
import com.alvefen.core.type.JavaType;

import java.util.ArrayList;
import java.util.Map;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.checkerframework.dataflow.qual.SideEffectFree;

public class TextEntity extends EntityFacet implements TextValueReadable,TextValueWritable {
	public static final @NonNull JavaType<@NonNull TextEntity> type = JavaType.forClass(TextEntity.class);

	private final @NonNull TextEntityType textEntityType;
	private final @NonNull ArrayList<@NonNull TextAttribute> textAttrs;
	
	/**
	 * Attribute types whose tryGetOrCreateFacet returns null are skipped, so textAttrs can hold
	 * fewer entries than textEntityType.size(), which only sets the list's initial capacity.
	 */
	TextEntity(@NonNull TextEntityType textEntityType,@NonNull Entity entity) {
		super(entity);
		this.textEntityType = textEntityType;
		this.textAttrs = new ArrayList<>(textEntityType.size());
		
		for (@NonNull TextAttributeType<?> textAttrType: textEntityType.textAttrTypes) {
			@Nullable TextAttribute textAttr = attribute(textAttrType.attrType()).tryGetOrCreateFacet(TextAttributeType.facetKey);
			if (textAttr != null) {
				textAttrs.add(textAttr);
				attrWrappers.set(textAttrType.attrType().ordinal(), textAttr, false);
			} 
		}
	}
	
	public @NonNull String textEntityName() {
		return textEntityType.textEntityName();
	}

	
	/**
	 * Returns null when the wrapper held for this attribute type is not a TextAttribute.
	 */
	protected <T> @Nullable TextAttribute tryGetTextAttribute(@NonNull AttributeType<T> attrType) {
		@NonNull AttributeWrapper<?, ?> attrWrappper = attributeWrapper(attrType);
		if (attrWrappper instanceof TextAttribute) {
			return (TextAttribute)attrWrappper;
		}
		return null;
	}
	
	/**
	 * Resolves a stream label through the entity type key "text:" plus the label, so label "name"
	 * looks up "text:name". Returns null when no attribute type has that key.
	 */
	protected @Nullable TextAttribute tryGetTextAttribute(@NonNull String label) {
		@Nullable AttributeType<?> attrType = textEntityType.entityType.tryGetAttributeByKey("text:"+label);
		if (attrType != null) {
			return tryGetTextAttribute(attrType);
		}
		return null;
	}
	
	@Override
	@SideEffectFree
	public @NonNull String toString() {
		return TextPrinter.forClass(this.getClass())
				.printKeyValueLine("entityType",textEntityType)
				.printKeyValueLine("size", (Integer)textAttrs.size())
				.done().toString();
	}

	@Override
	public boolean writeValue(@NonNull ActorContext ctx,@NonNull TextValueWriter writer,@NonNull StreamFilter filter) {
		final @NonNull StreamFilter valueFilter = StreamFilter.valueOf(filter,entity.entityFilter());
		// The entity check uses the caller's filter, while the attributes get valueFilter, which
		// also includes the entity's own filter.
		@NonNull StreamFilterResponse filterResp = filterEntity(filter,TextOperation.write);
		if (!filterResp.accept()) {
			return filterResp.canContinue();
		}
		
		for (@NonNull TextAttribute attr: textAttrs) {
			// Stops at the first attribute that returns false, leaving the later attributes
			// unwritten.
			if (!attr.writeValue(ctx,writer,valueFilter)) {
				return false;
			}
		}
		
		return true;
	}

	@Override
	public boolean readText(@NonNull ActorContext ctx,@NonNull TextValueReader reader,
			@NonNull StreamFilter filter,
			@NonNull Map<@NonNull MultiPartName, @NonNull Object> extraValues) {
		@NonNull StreamFilter valueFilter = StreamFilter.valueOf(filter,entity.entityFilter());
		
		@NonNull EntityType entityType = entity.type();
		@NonNull StreamFilterResponse filterResp = filterEntity(filter,TextOperation.read);
		if (!filterResp.accept()) {
			return filterResp.canContinue();
		}
		
		
		while (reader.next()) {
			@NonNull MultiPartName label = reader.getLabel();
			@Nullable TextAttribute textAttr = tryGetTextAttribute(label.shortName());
			
			// Labels are matched by their short name only.
			if (textAttr != null) {
				//Process as text attribute
				if (!textAttr.readText(ctx,reader,valueFilter,extraValues)) {
					return false;
				}
				continue;
			} else {
				//Process as raw value
				reader.writeCurrentValue(ctx, extraValues);
			}
		}

		// After all entries are read, the combined filter is checked once more for the read
		// operation, and its canContinue decides the result.
		return valueFilter.filter(TextOperation.read,entityType,false,entity).canContinue();
	}
}
