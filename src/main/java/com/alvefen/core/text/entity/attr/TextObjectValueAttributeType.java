/*
 * Attaches a text facet that passes an attribute's value through as a plain Object, with no
 * conversion, via TextObjectValueAttribute. The constructor is private, so the builder from
 * support is the only way to create one. That builder runs at attribute-type build time: it adds
 * the facet and registers a "text:" key from the facet's text attribute name.
 */
package com.alvefen.core.text.entity.attr;

import com.alvefen.core.entity.Attribute;
import com.alvefen.core.entity.AttributeType;
import com.alvefen.core.entity.AttributeTypeBuilder;
import com.alvefen.core.entity.AttributeWrapperType;
import com.alvefen.core.entity.facets.AttributeFacetKey;
import com.alvefen.core.text.entity.TextAttributeType;
import com.alvefen.core.type.JavaType;
import com.alvefen.core.type.JavaTypes;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

public class TextObjectValueAttributeType
        extends TextAttributeType<TextObjectValueAttribute> {

    public static final @NonNull JavaType<TextObjectValueAttributeType> type = JavaType.forClass(TextObjectValueAttributeType.class);
    public static final @NonNull AttributeFacetKey<Object, TextObjectValueAttributeType, TextObjectValueAttribute> facetKey = new AttributeFacetKey<>(TextAttributeType.facetKey, TextObjectValueAttributeType.type, TextObjectValueAttribute.type, null);

    /**
     * Wraps the attribute with JavaTypes.object as the view type. TextObjectValueAttribute
     * receives this wrapper in its constructor.
     */
    protected final AttributeWrapperType<Object, Object> attrWrapperType;

    private TextObjectValueAttributeType(@NonNull AttributeType<?> attrType, @Nullable String textAttrName) {
        super(attrType, textAttrName);
        attrWrapperType = new AttributeWrapperType<>(attrType, JavaTypes.object);
    }

    @Override
    public @NonNull JavaType<? extends TextObjectValueAttributeType> type() {
        return type;
    }

    @Override
    public @NonNull AttributeFacetKey<Object, TextObjectValueAttributeType, TextObjectValueAttribute> facetKey() {
        return facetKey;
    }

    @Override
    public @Nullable TextObjectValueAttribute toValueFacet(
            @NonNull Attribute<Object> attr) {
        // Builds a new facet object on every call; nothing is cached.
        return new TextObjectValueAttribute(this, attr);
    }

    public static @NonNull AttributeTypeBuilder support() {
        // Passes a null name through, leaving TextAttributeType to decide what the text attribute
        // name becomes.
        return support(null);
    }

    public static @NonNull AttributeTypeBuilder support(@Nullable String textAttrName) {
        return new AttributeTypeBuilder() {

            @Override
            public void build(@NonNull AttributeType<?> attrType) {
                @NonNull TextObjectValueAttributeType textAttrType = new TextObjectValueAttributeType(attrType, textAttrName);
                // The key is built after the facet is added, from the name the facet reports.
                attrType.addFacet(textAttrType);
                (attrType).addKeys("text:" + textAttrType.textAttrName());
            }
        };
    }

}
