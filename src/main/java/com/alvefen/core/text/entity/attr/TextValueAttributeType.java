/*
 * Text facet type that pairs an attribute with a TextValueType, which converts text into the
 * attribute's values. TextValueAttribute reads both textValueType and attrWrapperType from it. The
 * support builders run at attribute-type build time: they prepare the converter against the
 * attribute's value type, create the facet, attach it and register a "text:" key.
 */
package com.alvefen.core.text.entity.attr;

import com.alvefen.core.entity.Attribute;
import com.alvefen.core.entity.AttributeType;
import com.alvefen.core.entity.AttributeTypeBuilder;
import com.alvefen.core.entity.AttributeWrapperType;
import com.alvefen.core.entity.facets.AttributeFacetKey;
import com.alvefen.core.text.entity.TextAttributeType;
import com.alvefen.core.text.entity.TextValueType;
import com.alvefen.core.type.JavaType;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

public class TextValueAttributeType
        extends TextAttributeType<TextValueAttribute> {

    public static final @NonNull JavaType<TextValueAttributeType> type = JavaType.forClass(TextValueAttributeType.class);
    public static final @NonNull AttributeFacetKey<Object, TextValueAttributeType, TextValueAttribute> facetKey = new AttributeFacetKey<>(TextAttributeType.facetKey, TextValueAttributeType.type, TextValueAttribute.type, null);

    final TextValueType<Object> textValueType;
    final AttributeWrapperType<Object, Object> attrWrapperType;

    protected TextValueAttributeType(@NonNull AttributeType<?> attrType, @NonNull TextValueType<?> textValueType, @Nullable String label) {
        super(attrType, label);
        // An unchecked cast widens the converter to Object, so any value can be passed to convert;
        // type checking is left to the converter.
        this.textValueType = (TextValueType<Object>) textValueType;
        // The wrapper uses the TextValueType itself as the view type.
        attrWrapperType = new AttributeWrapperType<>(attrType, textValueType);
    }

    @Override
    public @NonNull JavaType<? extends TextValueAttributeType> type() {
        return type;
    }

    @Override
    public @NonNull AttributeFacetKey<Object, TextValueAttributeType, TextValueAttribute> facetKey() {
        return facetKey;
    }

    @Override
    public @Nullable TextValueAttribute toValueFacet(
            @NonNull Attribute<Object> attr) {
        // Builds a new facet object on every call.
        return new TextValueAttribute(this, attr);
    }

    public static @NonNull AttributeTypeBuilder support(@NonNull TextValueType<?> textValueType) {
        // Delegates with a null label, leaving the text name to TextAttributeType.
        return support(textValueType, null);
    }

    public static @NonNull AttributeTypeBuilder support(@NonNull TextValueType<?> textValueType, @Nullable String label) {
        return new AttributeTypeBuilder() {

            @Override
            public void build(@NonNull AttributeType<?> attrType) {
                // Called with the attribute's value type before the facet is constructed, so the
                // converter is set up before anything can use it.
                textValueType.mirrorTypeConversion(attrType.valueType());
                @NonNull TextValueAttributeType textAttrType = new TextValueAttributeType(attrType, textValueType, label);
                attrType.addFacet(textAttrType);
                (attrType).addKeys("text:" + textAttrType.textAttrName());
            }
        };
    }
}
