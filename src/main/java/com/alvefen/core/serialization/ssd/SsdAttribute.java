/*
 * Facet interface that marks an attribute type as handled in ssd form, giving its ssd element name
 * and an optional value type. Static helpers fetch the facet either straight from an attribute
 * type or by first finding an attribute in an entity type by its ssd name. That lookup is keyed
 * with SsdSerializer.elementNameType. The try variants return null when no attribute matches. The
 * get variants leave the missing case to getAttributeModel and getFacet.
 */
package com.alvefen.core.serialization.ssd;

import com.alvefen.annotation.ClassType;
import com.alvefen.core.entity.AttributeType;
import com.alvefen.core.entity.EntityType;
import com.alvefen.core.entity.facets.Facet;
import com.alvefen.core.type.SimpleJavaType;
import com.alvefen.core.type.Type;
import com.alvefen.core.util.TypedValue;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

public interface SsdAttribute extends Facet{
    @ClassType
    public static final @NonNull SimpleJavaType<SsdAttribute> type =
        SimpleJavaType.builder(SsdAttribute.class).register();
    
    public @NonNull String ssdName();
    /**
     * Null when no specific ssd value type was given, as with SsdSimpleAttribute.support().
     */
    public @Nullable Type<?> ssdType();

    
    public static @Nullable SsdAttribute tryGetSsdFacet(@NonNull AttributeType<?> attrType) {
        return attrType.tryGetFacet(type);
    }
    
    public static @NonNull SsdAttribute getSsdFacet(@NonNull AttributeType<?> attrType) {
        return attrType.getFacet(type);
    }
    
    /**
     * Wraps the name in an immutable typed value so it matches the key that
     * SsdSimpleAttribute.support registers; returns null when no attribute matches, otherwise the
     * result of tryGetSsdFacet.
     */
    public static @Nullable SsdAttribute tryGetSsdFacet(
            @NonNull EntityType entityType, @NonNull String ssdName) {
        AttributeType<?> attrType = entityType.tryGetAttributeModel(
                new TypedValue.ImmutableTypeValue(SsdSerializer.elementNameType, ssdName));
        if (attrType != null)
            return tryGetSsdFacet(attrType);
        return null;
    }
    
    public static @NonNull SsdAttribute getSsdFacet(
            @NonNull EntityType entityType, @NonNull String ssdName) {
        AttributeType<?> attrType = entityType.getAttributeModel(
                new TypedValue.ImmutableTypeValue(SsdSerializer.elementNameType, ssdName));
        return getSsdFacet(attrType);
    }
}
