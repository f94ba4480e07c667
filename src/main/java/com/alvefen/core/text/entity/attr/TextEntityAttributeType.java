/*
 * Describes how an attribute holding one entity appears as text, and installs that description on
 * an attribute type through the support builders. Each builder creates one TextEntityAttributeType
 * for the attribute type, adds it as a facet and registers a "text:" key built from its text name.
 * For each attribute, toValueFacet wraps it in a TextEntityAttribute. That wrapper calls newValue
 * when reading to get an empty entity to fill. The static type and facetKey identify this kind of
 * facet under the general TextAttributeType facet key.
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

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

public class TextEntityAttributeType extends TextAttributeType<TextEntityAttribute>{
  public static final @NonNull JavaType<TextEntityAttributeType> type
      = JavaType.forClass(TextEntityAttributeType.class);
  
  /**
   * The key nests under TextAttributeType.facetKey and pairs this type with TextEntityAttribute
   * values.
   */
  public static final @NonNull AttributeFacetKey<Object,TextEntityAttributeType,TextEntityAttribute> facetKey
      = new AttributeFacetKey<>(TextAttributeType.facetKey,TextEntityAttributeType.type,TextEntityAttribute.type,null);
  
  /**
   * Package-private so TextEntityAttribute can hand it to its superclass; it wraps the attribute
   * type with TextEntity.type.
   */
  final @NonNull AttributeWrapperType<TextEntity,Entity> rawAttrWrapperType;
  private final @NonNull Type<Entity> valueType;
  /**
   * Null when a builder was given no constructor.
   */
  private final @Nullable Invoker<Entity> valueConstructor;
  
  protected TextEntityAttributeType(@NonNull AttributeType<Entity> attrType,@Nullable String label,
      @Nullable Invoker<Entity> valueConstructor) {
    super(attrType,label);
    valueType = attrType.valueType();
    this.valueConstructor = valueConstructor;
    rawAttrWrapperType = new AttributeWrapperType<>(attrType,TextEntity.type);
  }

  /**
   * The invoker is tried first, but a null result also falls back to the value type, so this
   * method itself never returns null.
   */
  @NonNull Entity newValue(@NonNull ActorContext ctx) {
    if (valueConstructor != null) {
      @Nullable Entity value = valueConstructor.invoke(ctx);
      if (value != null)
        return value;
    }
    return valueType.instantiate(ctx);
  }
  
  @Override
  public @NonNull JavaType<? extends TextEntityAttributeType> type() {
    return TextEntityAttributeType.type;
  }

  @Override
  public @NonNull AttributeFacetKey<Object,TextEntityAttributeType,TextEntityAttribute> facetKey() {
    return TextEntityAttributeType.facetKey;
  }

  @Override
  public @Nullable TextEntityAttribute toValueFacet(@NonNull Attribute<Object> attr) {
    return new TextEntityAttribute(this,attr);
  }
  
  /**
   * Shorthand builder with no label and no constructor, so new values come from the value type.
   */
  public static AttributeTypeBuilder.@NonNull TypedAttributeTypeBuilder<Entity> support() {
    return support(null,(Invoker<Entity>)null);
  }
  
  public static AttributeTypeBuilder.@NonNull TypedAttributeTypeBuilder<Entity> support(
      @Nullable String label) {
    return support(label,(Invoker<Entity>)null);
  }
  
  /**
   * The label and constructor are captured and only used once build runs.
   */
  public static AttributeTypeBuilder.@NonNull TypedAttributeTypeBuilder<Entity> support(
      @Nullable String label,@Nullable Invoker<Entity> entityConstructor) {
    return new AttributeTypeBuilder.TypedAttributeTypeBuilder<Entity>() {
      @Override
      public void build(@NonNull AttributeType<Entity> attrType) {
        @NonNull TextEntityAttributeType textAttr
            = new TextEntityAttributeType(attrType,label,entityConstructor);
        attrType.addFacet(textAttr);
        // For example, a text name of owner registers the key text:owner.
        attrType.addKeys("text:"+textAttr.textAttrName());
      }
    };
  }
  
  public static AttributeTypeBuilder.@NonNull TypedAttributeTypeBuilder<Entity> support(
      @Nullable String label,@NonNull StreamFilter attrRule) {
    return new AttributeTypeBuilder.TypedAttributeTypeBuilder<Entity>() {
      @Override
      public void build(@NonNull AttributeType<Entity> attrType) {
        // This builder requires the attribute's value type to be an EntityType; any other type
        // fails the cast during build.
        @NonNull EntityType valueType = (EntityType)attrType.valueType();
        // The invoker ignores both of its arguments and instantiates the value type with attrRule
        // on every read.
        @NonNull TextEntityAttributeType textAttr = new TextEntityAttributeType(attrType,label,(ctx,ignored) -> {
          return valueType.instantiate(attrRule);
        });
        attrType.addFacet(textAttr);
        attrType.addKeys("text:"+textAttr.textAttrName());
      }
    };
  }
}
