/*
 * Reads and writes an attribute holding a collection of entities as a text array of nested
 * objects. Writing checks the filter once for the attribute, then emits either an explicit null or
 * an array. In that array, each non-null entity is written by its own text facet and each null
 * element stays a null entry. Reading turns each array element into a fresh entity from the type's
 * newValue, or into null. It collects them in a TypedArrayList and assigns the list only if the
 * filter accepts it as a value.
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
import com.alvefen.core.util.collection.TypedArrayList;

import java.util.Collection;
import java.util.Map;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

public class TextEntityListAttribute extends TextAttribute{
  public static final @NonNull JavaType<TextEntityListAttribute> type
      = JavaType.forClass(TextEntityListAttribute.class);
  
  TextEntityListAttribute(@NonNull TextEntityListAttributeType textAttrType,
      @NonNull Attribute<?> attr) {
    // The wrapper type comes from the list attribute type, mirroring the single-entity attribute.
    super(textAttrType,textAttrType.rawAttrWrapperType,attr);
  }

  @Override
  public @NonNull TextEntityListAttributeType textAttrType() {
    return (TextEntityListAttributeType) textAttrType;
  }

  @SuppressWarnings("unchecked")
  @Override
  public boolean writeValue(@NonNull ActorContext ctx, @NonNull TextValueWriter out, 
      @NonNull StreamFilter filter) {
    // Only the attribute is checked before writing; a rejection skips fetching the value and
    // writes nothing.
    @NonNull StreamFilterResponse checkValue = filterAttribute(filter,TextOperation.write);
    if (checkValue.accept()) {
      // The unchecked cast assumes the attribute holds a collection of entities, which is why
      // warnings are suppressed.
      @Nullable Collection<@Nullable Entity> value = (Collection<@Nullable Entity>)attr.tryGetValue(ctx);
     
      if (value == null)
        out.writeKeyValue(ctx,textAttrName(),value);
      else {
        try (TextValueWriter textArray = out.writeArray(textAttrName())) {
          for (@Nullable Entity entity : value) {
            if (entity != null) {
              // Each nested entity is written with the owning entity's filter taken out of the
              // stream filter.
              @NonNull StreamFilter attrFilter = StreamFilter.removeFilter(filter,attr.entity().entityFilter());
              @NonNull TextEntity textFacet = entity.getOrCreateFacet(TextEntityType.facetKey);
              
              try (TextValueWriter textObj = textArray.writeObject()) {
                textFacet.writeValue(ctx,textObj,attrFilter);
              }
            } else
              textArray.writeValue(ctx,null);
          }
        }
      }
    }
    return checkValue.canContinue();
  }

  @Override
  public boolean readText(@NonNull ActorContext ctx, @NonNull TextValueReader reader, 
      @NonNull StreamFilter filter,@NonNull Map<MultiPartName,Object> extraValues) {
    @NonNull StreamFilterResponse checkType = filterAttribute(filter,TextOperation.read);
    if (!checkType.accept()) {
      // A rejected attribute still hands its current text value to extraValues instead of being
      // read.
      reader.writeCurrentValue(ctx, extraValues);
      return checkType.canContinue();
    }
    
    @NonNull TextEntityListAttributeType textAttrType = textAttrType();
    @Nullable TypedArrayList<@Nullable Entity> finalResults;
    if (reader.hasChildReader()) {
      @NonNull StreamFilter attrFilter = StreamFilter.removeFilter(filter,
          attr.entity().entityFilter());
      try (@NonNull TextValueReader array = reader.getChildReader()) {
        // The same list is held in finalResults so it stays reachable after the reader is closed.
        @NonNull TypedArrayList<@Nullable Entity> results = finalResults = textAttrType.newList();
        
        while (array.next()) {
          if (array.hasChildReader()) {
            try (@NonNull TextValueReader objReader = array.getChildReader()) {
              // Every object element gets its own fresh entity, built by the invoker or else the
              // value type.
              @NonNull Entity entity = textAttrType.newValue(ctx);
              @NonNull TextEntity textFacet = entity.getOrCreateFacet(TextEntityType.facetKey);
              
              textFacet.readText(ctx,objReader,attrFilter,extraValues);
              results.add(entity);
            }
          } else if (array.isNullValue()) {
            results.add(null);
          } else
            throw new IllegalStateException("Not expecting "+array.getValue());
        }
        // Spare capacity is dropped once the element count is final.
        results.trimToSize();
      }
    } else if (reader.isNullValue()) {
      finalResults = null;
    } else
      throw new IllegalStateException("Expecting a child reader, not "+reader.getValue());

    // The filter sees the whole list, null entries included; a rejection discards every entity
    // read above.
    @NonNull StreamFilterResponse checkValue = filterAttribute(filter,TextOperation.read,finalResults);
    if (checkValue.accept()) {
      attr().setValue(ctx,finalResults);
    }
    return checkValue.canContinue();
  }
}
