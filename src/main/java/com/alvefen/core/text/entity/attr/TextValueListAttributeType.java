/*
 * Describes how an attribute holding a list of text values is converted, and installs that
 * behaviour on an attribute type. The support methods return a builder that, when run on an
 * attribute type, creates this type, adds it as a facet and registers a "text:" key built from its
 * text name. The type keeps the element value type, a typed list type derived from it, and a
 * wrapper type that pairs the attribute with that list type. TextValueListAttribute hands the
 * wrapper to its base constructor and uses the list type through newList when reading.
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
import com.alvefen.core.util.collection.TypedArrayList;
import com.alvefen.core.util.collection.TypedCollectionType;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

public class TextValueListAttributeType
        extends TextAttributeType<TextValueListAttribute> {

    public static final @NonNull JavaType<TextValueListAttributeType> type =
            JavaType.forClass(TextValueListAttributeType.class);

    /**
     * Facet key chained to TextAttributeType.facetKey, with this class and TextValueListAttribute
     * as its type and facet classes; its last argument is null.
     */
    public static final @NonNull AttributeFacetKey<Object,
            TextValueListAttributeType, TextValueListAttribute> facetKey =
            new AttributeFacetKey<>(TextAttributeType.facetKey,
                    TextValueListAttributeType.type,
                    TextValueListAttribute.type,null);

    protected final @NonNull TextValueType<Object> textValueType;
    protected final @NonNull TypedCollectionType<TypedArrayList<@Nullable Object>,
            @Nullable Object> textValueListType;
    protected final @NonNull AttributeWrapperType<
            TypedArrayList<@Nullable Object>,
            TypedArrayList<Object>> attrWrapperType;

    protected TextValueListAttributeType(
            @NonNull AttributeType<?> attrType,
            @NonNull TextValueType<?> textValueType,
            @Nullable String label) {
        super(attrType, label);
        // The element type is widened to Object so that readText can cast any element through it
        // without knowing its real type.
        this.textValueType = (TextValueType<Object>) textValueType;

        // A list type whose elements are typed by textValueType; newList instantiates it.
        this.textValueListType =
                (TypedCollectionType<TypedArrayList<@Nullable Object>, @Nullable Object>) TypedArrayList.ofType(this.textValueType);
        // Pairs the underlying attribute type with the list type; each TextValueListAttribute
        // passes this on to its base constructor.
        this.attrWrapperType =
                new AttributeWrapperType<>(attrType, textValueListType);
    }

    /**
     * Package-private; readText calls it once per array read to get the list it fills.
     */
    @NonNull
    TypedArrayList<@Nullable Object> newList() {
        return textValueListType.instantiate();
    }

    @Override
    public @NonNull JavaType<? extends TextValueListAttributeType> type() {
        return type;
    }

    @Override
    public @NonNull AttributeFacetKey<Object, TextValueListAttributeType, TextValueListAttribute> facetKey() {
        return facetKey;
    }

    @Override
    public @Nullable TextValueListAttribute toValueFacet(
            @NonNull Attribute<Object> attr) {
        // Returns a new facet object on each call, bound to this type and the given attribute.
        return new TextValueListAttribute(this, attr);
    }

    public static @NonNull AttributeTypeBuilder support(
            @NonNull TextValueType<?> textValueType) {
        // Same as the two-argument form, with a null label.
        return support(textValueType, null);
    }
    public static @NonNull AttributeTypeBuilder support(
            @NonNull TextValueType<?> textValueType, @Nullable String label) {
        return new AttributeTypeBuilder() {
            @Override
            public void build(@NonNull AttributeType<?> attrType) {
                @NonNull TextValueListAttributeType textAttrType =
                        new TextValueListAttributeType(attrType, textValueType,
                                label);
                attrType.addFacet(textAttrType);
                // Runs after addFacet, so the "text:" key is registered only once the facet is on
                // the attribute type.
                attrType.addKeys("text:" + textAttrType.textAttrName());
            }
        };
    }
}
