/*
 * Database facet type for entity types that are stored embedded in another entity, producing one
 * DbEmbeddedEntity per entity through toValueFacet. The constructor is private, so instances come
 * only from the facet key's factory lambda or from the builder returned by support().
 */
package com.alvefen.support.db.entity.embedded;

import com.alvefen.core.entity.Entity;
import com.alvefen.core.entity.EntityType;
import com.alvefen.core.entity.EntityTypeBuilder;
import com.alvefen.core.type.JavaType;
import com.alvefen.core.type.Type;
import com.alvefen.core.type.TypeFacetKey;
import com.alvefen.support.db.entity.DbEntityBaseType;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

public class DbEmbeddedEntityType
        extends DbEntityBaseType<DbEmbeddedEntity> {
    static public
    final @NonNull JavaType<@NonNull DbEmbeddedEntityType> type =
            JavaType.forClass(DbEmbeddedEntityType.class);

    /**
     * The last argument is a factory that builds this facet type from an EntityType.
     */
    static public final @NonNull
    TypeFacetKey<@NonNull EntityType, @NonNull Entity, @NonNull DbEmbeddedEntityType, @NonNull DbEmbeddedEntity>
            facetKey = new TypeFacetKey<>(DbEntityBaseType.facetKey, DbEmbeddedEntityType.type,
                                          DbEmbeddedEntity.type,
                                          t -> new DbEmbeddedEntityType(t));

    private DbEmbeddedEntityType(@NonNull EntityType entityType) {
        super(entityType);
    }

    @Override
    public @NonNull TypeFacetKey<@NonNull EntityType, @NonNull Entity, @NonNull DbEmbeddedEntityType, @NonNull DbEmbeddedEntity>
        facetKey() {
   return facetKey;
}

    @Override
    public @NonNull Type<@NonNull DbEmbeddedEntityType> type() {
        return type;
    }

    @Override
    public @Nullable DbEmbeddedEntity toValueFacet(@NonNull Entity entity) {
        return new DbEmbeddedEntity(this, entity);
    }

    /**
     * The returned builder attaches a new DbEmbeddedEntityType to each entity type it builds.
     */
    static public @NonNull EntityTypeBuilder support() {
        return new EntityTypeBuilder() {
            @Override
            public void build(@NonNull EntityType entityType) {
                @NonNull DbEmbeddedEntityType dbEntity =
                        new DbEmbeddedEntityType(entityType);
                entityType.addFacet(dbEntity);
            }
        };
    }
}
