/*
 * Facet interface that gives an entity type its ssd element name. Static helpers fetch the facet
 * from an entity type, or look up the entity in a catalog by ssd name. Catalog lookups key the
 * name with SsdSerializer.elementNameType, the same key type used for attributes. The try form
 * returns null when no entity matches, while the get form leaves the missing case to
 * getEntityModel and getFacet.
 */
package com.alvefen.core.serialization.ssd;

import com.alvefen.annotation.ClassType;
import com.alvefen.core.entity.CatalogType;
import com.alvefen.core.entity.EntityType;
import com.alvefen.core.entity.facets.Facet;
import com.alvefen.core.type.SimpleJavaType;
import com.alvefen.core.util.TypedValue;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

public interface SsdEntity extends Facet{
    @ClassType
    public static final SimpleJavaType<SsdEntity> type =
        SimpleJavaType.builder(SsdEntity.class).declaration(SsdEntity.class, "type").register();
    
    public @NonNull String ssdName();
    
    public static @Nullable SsdEntity tryGetSsdFacet(@NonNull EntityType entityType) {
        return entityType.tryGetFacet(type);
    }
    
    public static @NonNull SsdEntity getSsdFacet(@NonNull EntityType entityType) {
        return entityType.getFacet(type);
    }
    
    /**
     * Both the entity lookup and the facet lookup must succeed; a missing entity short-circuits to
     * null without touching facets.
     */
    public static @Nullable SsdEntity tryGetSsdFacet(
            @NonNull CatalogType catalog, @NonNull String ssdName) {
        EntityType entityType = catalog.tryGetEntityModel(
                new TypedValue.ImmutableTypeValue(SsdSerializer.elementNameType, ssdName));
        if (entityType != null)
            return tryGetSsdFacet(entityType);
        return null;
    }
    
    public static @NonNull SsdEntity getSsdFacet(
            @NonNull CatalogType catalog, @NonNull String ssdName) {
        EntityType entityType = catalog.getEntityModel(
                new TypedValue.ImmutableTypeValue(SsdSerializer.elementNameType, ssdName));
        return getSsdFacet(entityType);
    }
}
