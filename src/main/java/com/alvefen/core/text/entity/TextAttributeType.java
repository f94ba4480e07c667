package com.alvefen.core.text.entity;

import com.alvefen.core.entity.AttributeType;
import com.alvefen.core.entity.AttributeTypeFacet;
import com.alvefen.core.entity.facets.AttributeFacetKey;
import com.alvefen.core.text.writer.TextPrinter;
import com.alvefen.core.type.JavaType;
import com.alvefen.core.type.Typed;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.checkerframework.dataflow.qual.SideEffectFree;

/**
 * Facet on an attribute type that identifies the name of the attribute used in a
 * text-based value stream (such as json).
 *
 * @param <A> the type of text attribute.
 */
public abstract class TextAttributeType<@NonNull A extends TextAttribute> extends AttributeTypeFacet<Object,A> implements Typed<TextAttributeType<A>> {
	public static final @NonNull JavaType<@NonNull TextAttributeType<TextAttribute>> rawType = JavaType.forClass(TextAttributeType.class);
	/**
	 * Key for this facet under the text entity facet; TextEntity passes it to tryGetOrCreateFacet
	 * to build the text attribute for each attribute type.
	 */
	public static final @NonNull AttributeFacetKey<Object,TextAttributeType<TextAttribute>,TextAttribute> facetKey = new AttributeFacetKey<>(TextEntityType.facetKey,rawType,TextAttribute.rawType,null);

	protected final @NonNull AttributeType<?> attrType;
	/**
	 * Resolved once in the constructor and never changed afterwards.
	 */
	protected final @NonNull String textAttrName;
	
	/** The constructor for a TextAttributeType.
	 * 
	 * @param attrType the attribute type
	 * @param label the name of the attribute in a text-based value stream, or null to use the attribute name.
	 */
	protected TextAttributeType(@NonNull AttributeType<?> attrType,@Nullable String label) {
		this.attrType = attrType;
		// A null label falls back to the attribute name, so the text name is never null.
		if (label != null) {
			this.textAttrName = label;
		} else {
			this.textAttrName = attrType.attributeName();
		}
	}
	
	/**
	 * @return the type of the attribute maintained by this wrapper
	 */
	public @NonNull AttributeType<?> attrType() {
		return attrType;
	}
	
	/** 
	 * @return the name of the attribute as it appears in a textualized value object.
	 */
	public @NonNull String textAttrName() {
		return textAttrName;
	}
	
	@Override
	@SideEffectFree
	public @NonNull String toString() {
		return TextPrinter.forClass(this.getClass())
				.printValueLine(textAttrName())
				.printKeyValueLine("attrType",attrType)
				.done().toString();
	}
}
