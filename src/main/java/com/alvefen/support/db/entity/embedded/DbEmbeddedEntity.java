/*
 * Database facet for an entity held as the value of another entity's attribute; it is created per
 * entity by DbEmbeddedEntityType and hands both to DbEntityBase.
 */
package com.alvefen.support.db.entity.embedded;

import com.alvefen.core.entity.Entity;
import com.alvefen.core.type.JavaType;
import com.alvefen.support.db.entity.DbEntityBase;

import org.checkerframework.checker.nullness.qual.NonNull;

public class DbEmbeddedEntity extends DbEntityBase {
    static public
    final @NonNull JavaType<@NonNull DbEmbeddedEntity> type = JavaType.forClass(DbEmbeddedEntity.class);

    DbEmbeddedEntity(@NonNull DbEmbeddedEntityType dbEntityType, @NonNull Entity entity) {
        super(dbEntityType, entity);
    }
}
