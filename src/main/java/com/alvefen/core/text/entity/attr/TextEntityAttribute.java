/*
 * Reads and writes an attribute whose value is a single entity as a text value, passing the nested
 * entity to its own text facet. Writing checks the stream filter twice, first for the attribute
 * and then for its current value. It then emits either an explicit null key value or a nested
 * object filled by the entity's text facet. Reading builds a fresh entity through the attribute
 * type, lets its text facet fill it from the child reader, and stores it only if the filter
 * accepts the result.
 */
package com.alvefen.core.text.entity.attr;

import com.alvefen.core.entity.Attribute;
import com.alvefen.core.entity.Entity;
import com.alvefen.core.lang.MultiPartName;
import com.alvefen.core.lang.StreamFilter;
import com.alvefen.core.lang.StreamFilterResponse;
import com.alvefen.core.system.ActorContext;
import com.alvefen.core.text.TextValueReader;
import com.alvefen.core.text.TextValueWriter;
import com.alvefen.core.text.entity.TextAttribute;
import com.alvefen.core.text.entity.TextEntity;
import com.alvefen.core.text.entity.TextEntityType;
import com.alvefen.core.text.entity.TextOperation;
import com.alvefen.core.type.JavaType;

import java.util.Map;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

public class TextEntityAttribute extends TextAttribute{
  public static final @NonNull JavaType<TextEntityAttribute> type
      = JavaType.forClass(TextEntityAttribute.class);
  
  public TextEntityAttribute(@NonNull TextEntityAttributeType textAttrType,
      @NonNull Attribute<?> attr) {
    // The attribute type supplies the wrapper type that pairs the attribute with TextEntity.type.
    super(textAttrType,textAttrType.rawAttrWrapperType,attr);
  }

  @Override
  public @NonNull TextEntityAttributeType textAttrType() {
    // The cast matches the constructor, which only accepts a TextEntityAttributeType.
    return (TextEntityAttributeType) textAttrType;
  }

  @Override
  public boolean writeValue(@NonNull ActorContext ctx,@NonNull TextValueWriter out,
        @NonNull StreamFilter filter) {
    @NonNull StreamFilterResponse checkType = filterAttribute(filter,TextOperation.write);
    // A rejected attribute writes nothing and its value is never fetched.
    if (!checkType.accept())
      return checkType.canContinue();
    @Nullable Entity value = (Entity)attr.tryGetValue(ctx);
    // The nested entity is written with the owning entity's filter taken out of the stream filter.
    @NonNull StreamFilter attrFilter = StreamFilter.removeFilter(filter,attr.entity().entityFilter());
    // This second check sees the actual value, so a filter can drop the attribute by its content.
    @NonNull StreamFilterResponse checkValue = filterAttribute(attrFilter,TextOperation.write,value);
    if (checkValue.accept()) {
      if (value == null)
        out.writeKeyValue(ctx,textAttrName(),null);
      else {
        // Closing the child writer ends the nested object before the caller writes anything else.
        try (TextValueWriter child = out.writeObject(textAttrName())) {
          @NonNull TextEntity jsonFacet = value
              .getOrCreateFacet(TextEntityType.facetKey);
          jsonFacet.writeValue(ctx,child,attrFilter);
        }
      }
    }
    return checkValue.canContinue();
  }

  @Override
  public boolean readText(@NonNull ActorContext ctx, @NonNull TextValueReader reader,
        @NonNull StreamFilter filter, @NonNull Map<MultiPartName, Object> extraValues) {
    @NonNull StreamFilterResponse checkType = filterAttribute(filter,TextOperation.read);
    if (!checkType.accept()) {
      // A rejected attribute still has its current text value handed to extraValues instead of
      // being set.
      reader.writeCurrentValue(ctx, extraValues);
      return checkType.canContinue();
    }
    
    @NonNull TextEntityAttributeType textAttrType = textAttrType();
    
    @Nullable Entity value;
    // An object becomes a new entity and a text null becomes null; anything else, such as a plain
    // number, throws.
    if (reader.hasChildReader()) {
      @NonNull StreamFilter attrFilter = StreamFilter.removeFilter(filter,
          attr.entity().entityFilter());
      try (@NonNull TextValueReader child = reader.getChildReader()) {
        @NonNull Entity entity = textAttrType.newValue(ctx);
        @NonNull TextEntity jsonFacet = entity.getOrCreateFacet(TextEntityType.facetKey);
        jsonFacet.readText(ctx,child,attrFilter,extraValues);
        value = entity;
      }
    } else if (reader.isNullValue()) {
      value = null;
    } else
      throw new IllegalStateException("Expecting a child reader, not "+reader.getValue());

    // The filter is asked only after the entity is fully read, and the attribute is set only on
    // acceptance.
    @NonNull StreamFilterResponse checkValue = filterAttribute(filter,TextOperation.read,value);
    if (checkValue.accept()) {
      attr().setValue(ctx,value);
    }
    return checkValue.canContinue();
  }
}
