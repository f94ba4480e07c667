/*
 * Adds a text-layer facet to an attribute whose value is a typed list of entities. The support
 * builders run when an attribute type is built: they create the facet, attach it to the attribute
 * type and register a "text:" key made from the facet's text attribute name. Each facet keeps the
 * list's collection type, its element type, a wrapper that presents the raw list as a list of
 * TextEntity, and an optional element constructor. newList and newValue create lists and elements
 * from these. toValueFacet pairs the facet with one concrete attribute.
 */
package com.alvefen.core.text.entity.attr;

import com.alvefen.core.entity.Attribute;
import com.alvefen.core.entity.AttributeType;
import com.alvefen.core.entity.AttributeTypeBuilder;
import com.alvefen.core.entity.AttributeWrapperType;
import com.alvefen.core.entity.Entity;
import com.alvefen.core.entity.EntityType;
import com.alvefen.core.entity.facets.AttributeFacetKey;
import com.alvefen.core.lang.StreamFilter;
import com.alvefen.core.system.ActorContext;
import com.alvefen.core.text.entity.TextAttributeType;
import com.alvefen.core.text.entity.TextEntity;
import com.alvefen.core.type.Invoker;
import com.alvefen.core.type.JavaType;
import com.alvefen.core.type.Type;
import com.alvefen.core.util.collection.TypedArrayList;
import com.alvefen.core.util.collection.TypedCollectionType;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

public class TextEntityListAttributeType
        extends TextAttributeType<TextEntityListAttribute> {

    public static final @NonNull JavaType<TextEntityListAttributeType> type = JavaType.forClass(TextEntityListAttributeType.class);
    public static final @NonNull AttributeFacetKey<Object, TextEntityListAttributeType, TextEntityListAttribute> facetKey = new AttributeFacetKey<>(TextAttributeType.facetKey, TextEntityListAttributeType.type, TextEntityListAttribute.type, null);

    /**
     * Package-private, so other classes in this package can read it directly.
     */
    final AttributeWrapperType<TypedArrayList<TextEntity>, TypedArrayList<Entity>> rawAttrWrapperType;
    private final TypedCollectionType<TypedArrayList<Entity>, Entity> valueCollectionType;
    private final Type<Entity> valueType;
    private final @Nullable Invoker<Entity> valueConstructor;

    protected TextEntityListAttributeType(@NonNull AttributeType<TypedArrayList<Entity>> attrType, @Nullable String label, @Nullable Invoker<Entity> valueConstructor) {
        super(attrType, label);
        // A raw cast, so the element type is not checked here; a value type that is not a
        // TypedCollectionType throws ClassCastException while the attribute type is being built.
        valueCollectionType = (TypedCollectionType) attrType.valueType();
        valueType = valueCollectionType.elementType();
        rawAttrWrapperType = new AttributeWrapperType<>(attrType, TypedArrayList.ofType(TextEntity.type));
        this.valueConstructor = valueConstructor;
    }

    /**
     * Creates each list through the attribute's own collection type instead of a fixed list class.
     */
    @NonNull TypedArrayList<Entity> newList() {
        return valueCollectionType.instantiate();
    }

    /**
     * Uses the supplied constructor first. If there is no constructor, or it returns null, the
     * element type's own instantiate is used. For the StreamFilter variant of support, the
     * constructor is a lambda that calls valueType.instantiate(attrRule).
     */
    @NonNull Entity newValue(@NonNull ActorContext ctx) {
        if (valueConstructor != null) {
            @Nullable Entity value = valueConstructor.invoke(ctx);
            if (value != null) {
                return value;
            }
        }
        return valueType.instantiate(ctx);
    }

    @Override
    public @NonNull JavaType<? extends TextEntityListAttributeType> type() {
        return type;
    }

    @Override
    public @NonNull AttributeFacetKey<Object, TextEntityListAttributeType, TextEntityListAttribute> facetKey() {
        return facetKey;
    }

    @Override
    public @Nullable TextEntityListAttribute toValueFacet(
            @NonNull Attribute<Object> attr) {
        // Builds a new facet object on every call; nothing is cached.
        return new TextEntityListAttribute(this, attr);
    }

    public static AttributeTypeBuilder.@NonNull TypedAttributeTypeBuilder<TypedArrayList<Entity>> support() {
        // The cast picks the Invoker overload, because a bare null would match both three-argument
        // support methods and fail to compile.
        return support(null, (Invoker<Entity>)null);
    }

    public static AttributeTypeBuilder.@NonNull TypedAttributeTypeBuilder<TypedArrayList<Entity>> support(@Nullable String label) {
        return support(label, (Invoker<Entity>)null);
    }

    public static AttributeTypeBuilder.@NonNull TypedAttributeTypeBuilder<TypedArrayList<Entity>> support(@Nullable String label, @Nullable Invoker<Entity> entityConstructor) {
        return new AttributeTypeBuilder.TypedAttributeTypeBuilder<TypedArrayList<Entity>>() {

            @Override
            public void build(@NonNull AttributeType<TypedArrayList<Entity>> attrType) {
                @NonNull
                TextEntityListAttributeType textAttr = new TextEntityListAttributeType(attrType, label, entityConstructor);
                // The facet is added before the key is built from textAttrName(), so two facets
                // with the same text name add the same key.
                attrType.addFacet(textAttr);
                (attrType).addKeys("text:" + textAttr.textAttrName());
            }
        };
    }

    /**
     * The element constructor here ignores its ctx and attr arguments. Each new element comes from
     * the element EntityType, instantiated with attrRule.
     */
    public static AttributeTypeBuilder.@NonNull TypedAttributeTypeBuilder<TypedArrayList<Entity>> support(@Nullable String label, @NonNull StreamFilter attrRule) {
        return new AttributeTypeBuilder.TypedAttributeTypeBuilder<TypedArrayList<Entity>>() {

            @Override
            public void build(@NonNull AttributeType<TypedArrayList<Entity>> attrType) {
                // The element type is resolved once, at build time, and captured by the lambda. It
                // must be an EntityType inside a TypedCollectionType, or the casts throw.
                @NonNull EntityType valueType = (EntityType) ((TypedCollectionType) attrType.valueType()).elementType();
                @NonNull TextEntityListAttributeType textAttr = new TextEntityListAttributeType(attrType, label, (ctx, attr) -> valueType.instantiate(attrRule));
                attrType.addFacet(textAttr);
                (attrType).addKeys("text:" + textAttr.textAttrName());
            }
        };
    }

}
