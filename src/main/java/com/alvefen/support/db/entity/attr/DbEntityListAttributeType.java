/*
 * Adds a database facet to attribute types whose value is a list of entities. The support(...)
 * builders find the Relationship between the owning entity type and the element entity type, build
 * this facet and attach it to the attribute type. setSelectBuilder and setEntityConstructor
 * instead fetch the facet with getOrCreateFacet and set a mutable field on it. newList, newValue
 * and newEntity create the list and its element entities, and prefer a configured constructor when
 * one is set. updateColumns adds nothing, so the list never contributes columns to a table
 * modification.
 */
package com.alvefen.support.db.entity.attr;

import com.alvefen.core.entity.Attribute;
import com.alvefen.core.entity.AttributeType;
import com.alvefen.core.entity.AttributeTypeBuilder.TypedAttributeTypeBuilder;
import com.alvefen.core.entity.AttributeWrapperType;
import com.alvefen.core.entity.Entity;
import com.alvefen.core.entity.EntityType;
import com.alvefen.core.entity.facets.AttributeFacetKey;
import com.alvefen.core.entity.relation.IndexAndRelationships;
import com.alvefen.core.entity.relation.Relationship;
import com.alvefen.core.system.ActorContext;
import com.alvefen.core.text.writer.TextPrinter;
import com.alvefen.core.type.Invoker;
import com.alvefen.core.type.JavaType;
import com.alvefen.core.type.Type;
import com.alvefen.core.util.CommonUtil;
import com.alvefen.core.util.collection.TypedArrayList;
import com.alvefen.core.util.collection.TypedCollectionType;
import com.alvefen.support.db.entity.DbAttributeType;
import com.alvefen.support.db.entity.DbEntityType;
import com.alvefen.support.db.entity.query.builder.SqlSelectBuilder;
import com.alvefen.support.db.entity.query.dml.ModifyTable;
import com.alvefen.support.db.jdbc.model.ColumnMeta;

import java.util.Map;
import java.util.Set;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.checkerframework.dataflow.qual.SideEffectFree;

public class DbEntityListAttributeType extends DbAttributeType<DbEntityListAttribute> {
    public static final @NonNull JavaType<DbEntityListAttributeType> type = JavaType.forClass(DbEntityListAttributeType.class);
    /**
     * Key under which the builders below look this facet up on an attribute type through
     * getOrCreateFacet.
     */
    public static final @NonNull AttributeFacetKey<Object,DbEntityListAttributeType,DbEntityListAttribute> facetKey =
            new AttributeFacetKey<>(DbAttributeType.facetKey,type,DbEntityListAttribute.type,null);

    final @NonNull AttributeWrapperType<TypedArrayList<Entity>, TypedArrayList<Entity>> rawAttrWrapperType;

    /**
     * Despite the name, this is the DbEntityType facet of the list's element type, not of the
     * entity that owns the list.
     */
    final @NonNull DbEntityType parentDbEntityType;
    private final @NonNull Relationship relation;
    /**
     * True when the element type is the relationship's base entity type. relatedFrom is true when
     * it is the related entity type, and both are true when a relationship links a type to itself.
     */
    private final @NonNull boolean relatedTo;
    private final @NonNull boolean relatedFrom;

    /**
     * Stays null until setSelectBuilder or the deprecated support(builder) has run on this
     * attribute type.
     */
    @Nullable SqlSelectBuilder selectBuilder = null;

    private final @NonNull TypedCollectionType<TypedArrayList<@Nullable Entity>, @Nullable Entity> valueCollectionType;
    private final @NonNull Type<Entity> valueType;

    /**
     * Optional factory for element entities. While it is null, newValue and newEntity instantiate
     * the element type directly.
     */
    @Nullable Invoker<Entity> entityConstructor = null;

    @SuppressWarnings("unchecked")
    private DbEntityListAttributeType(@NonNull AttributeType<TypedArrayList<Entity>> attrType,
            @NonNull Relationship relation) {
        super(attrType);
        // This cast assumes the attribute's value type is a TypedCollectionType of entities. Any
        // other value type fails here, while the attribute type is being built.
        this.valueCollectionType = (TypedCollectionType<TypedArrayList<@Nullable Entity>,@Nullable Entity>)attrType.valueType();
        this.valueType = this.valueCollectionType.elementType();
        // Gets or creates the element type's DbEntityType facet, so building this facet also
        // prepares the related type's facet.
        this.parentDbEntityType = this.valueType.getOrCreateFacet(DbEntityType.facetKey);
        this.relation = relation;
        // Wraps the attribute with its declared list type as both wrapper and value type, and
        // DbEntityListAttribute uses it as its raw wrapper.
        this.rawAttrWrapperType = new AttributeWrapperType<>(attrType, attrType.valueType());
        this.relatedTo = relation.baseEntityType().equals(valueType);
        this.relatedFrom = relation.relatedEntityType().equals(valueType);
    }

    @NonNull TypedArrayList<@Nullable Entity> newList() {
        return valueCollectionType.instantiate();
    }

    /**
     * Tries the configured constructor first and falls back to valueType.instantiate(ctx) both
     * when none is set and when it returns null.
     */
    @NonNull Entity newValue(@NonNull ActorContext ctx) {
        @Nullable Invoker<Entity> valueConstructor = entityConstructor;
        if (valueConstructor != null) {
            @Nullable Entity value = valueConstructor.invoke(ctx);
            if (value != null) {
                return value;
            }
        }
        return this.valueType.instantiate(ctx);
    }

    @SuppressWarnings("unchecked")
    @Override
    public @NonNull AttributeType<TypedArrayList<Entity>> attrType() {
        return (AttributeType<TypedArrayList<Entity>>) this.attrType;
    }

    public @NonNull EntityType getRelatedEntityType() {
        return toEntityType(attrType());
    }

    public @NonNull DbEntityType parentDbEntityType() {
        return parentDbEntityType;
    }

    public @NonNull Relationship getRelation() {
        return this.relation;
    }

    /**
     * Unlike newValue, a null from the configured constructor goes through CommonUtil.asNonNull
     * instead of falling back. The fallback also calls instantiate() on the related EntityType
     * without the context.
     */
    protected @NonNull Entity newEntity(@NonNull ActorContext ctx) {
        @Nullable Invoker<Entity> entityConstructor = this.entityConstructor;
        if (entityConstructor != null) {
            return CommonUtil.asNonNull( entityConstructor.invoke(ctx));
        }
        return this.getRelatedEntityType().instantiate();
    }

    public @NonNull boolean isToRelation() {
        return this.relatedTo;
    }

    public @NonNull boolean isFromRelation() {
        return relatedFrom;
    }

    @SideEffectFree
    @Override
    public @NonNull String toString() {
        // Prints the relationship and the to flag only; the from flag is not included.
        return TextPrinter.forClass(this.getClass())
                .printValueLine(this.relation)
                .printKeyValueLine("to", isToRelation())
                .done().toString();
    }

    @Override
    public @NonNull JavaType<? extends DbEntityListAttributeType> type() {
        return type;
    }

    @Override
    public @NonNull AttributeFacetKey<Object, DbEntityListAttributeType, DbEntityListAttribute> facetKey() {
        return facetKey;
    }

    @SuppressWarnings({ "unchecked", "rawtypes" })
    @Override
    public @Nullable DbEntityListAttribute toValueFacet(@NonNull Attribute<Object> attr) {
        // Raw cast, because the facet's value is a list attribute while the framework supplies
        // Attribute<Object>.
        return new DbEntityListAttribute(this, (Attribute) attr);
    }

    /**
     * A list of related entities has no column in the owner's table here, so stmt, dbCols and
     * neededCols are left untouched.
     */
    @Override
    public void updateColumns(
            @NonNull ActorContext ctx,
            @NonNull ModifyTable stmt,
            @NonNull Map<@NonNull String, @NonNull ColumnMeta> dbCols,
            @NonNull Set<@NonNull String> neededCols) {
        // do nothing.
    }

    private static final @NonNull EntityType toEntityType(
            @NonNull AttributeType<TypedArrayList<Entity>> attrType) {
        // Unchecked casts: a value type that is not a TypedCollectionType, or an element type that
        // is not an EntityType, throws ClassCastException during building.
        @NonNull TypedCollectionType<?, Entity> cType = (TypedCollectionType<?, Entity>) attrType.valueType();
        return (EntityType)cType.elementType();
    }

    public static @NonNull TypedAttributeTypeBuilder<TypedArrayList<Entity>> support() {
        return new TypedAttributeTypeBuilder<>() {
            @Override
            public void build(@NonNull AttributeType<TypedArrayList<Entity>> attrType) {
                final @NonNull EntityType fromEntityType = attrType.entityType();
                final @NonNull EntityType toEntityType = toEntityType(attrType);

                // tryFindRelated may find nothing. asNonNull gets the label and the target type so
                // that case is reported, and no facet is then added.
                final @NonNull Relationship relation =
                        CommonUtil.asNonNull("Relationship", toEntityType,
                                IndexAndRelationships.tryFindRelated(fromEntityType, toEntityType));

                final @NonNull DbEntityListAttributeType dbAttr = new DbEntityListAttributeType(attrType, relation);
                attrType.addFacet(dbAttr);
            }
        };
    }

    public static @NonNull TypedAttributeTypeBuilder<TypedArrayList<Entity>> support(
            @NonNull String relationName) {
        return new TypedAttributeTypeBuilder<>() {
            @Override
            public void build(@NonNull AttributeType<TypedArrayList<Entity>> attrType) {
                final @NonNull EntityType fromEntityType = attrType.entityType();
                final @NonNull EntityType toEntityType = toEntityType(attrType);

                // Same as support(), but the lookup is narrowed to the relationship with the given
                // name. That is needed when the two types are linked more than once.
                final @NonNull Relationship relation =
                    CommonUtil.asNonNull("Relationship", relationName,
                        IndexAndRelationships.tryFindRelated(fromEntityType,toEntityType,relationName));

                final @NonNull DbEntityListAttributeType dbAttr = new DbEntityListAttributeType(attrType, relation);
                attrType.addFacet(dbAttr);
            }
        };
    }

    /** @deprecated use setSelectBuilder(...) instead. */
    @Deprecated
    public static @NonNull TypedAttributeTypeBuilder<TypedArrayList<Entity>> support(
            @NonNull SqlSelectBuilder builder) {
        return new TypedAttributeTypeBuilder<>() {
            @Override
            public void build(@NonNull AttributeType<TypedArrayList<Entity>> attrType) {
                // Behaves the same as setSelectBuilder.
                final @NonNull DbEntityListAttributeType dbAttr = attrType.getOrCreateFacet(DbEntityListAttributeType.facetKey);
                dbAttr.selectBuilder = builder;
            }
        };
    }

    /**
     * If a support(...) builder already attached the facet, getOrCreateFacet returns that instance
     * and only the select builder changes on it.
     */
    public static @NonNull TypedAttributeTypeBuilder<TypedArrayList<Entity>> setSelectBuilder(
            @NonNull SqlSelectBuilder builder) {
        return new TypedAttributeTypeBuilder<>() {
            @Override
            public void build(@NonNull AttributeType<TypedArrayList<Entity>> attrType) {
                final @NonNull DbEntityListAttributeType dbAttr = attrType.getOrCreateFacet(DbEntityListAttributeType.facetKey);
                dbAttr.selectBuilder = builder;
            }
        };
    }

    /**
     * The constructor is read at call time by newValue and newEntity, so it affects only entities
     * created after the build.
     */
    public static @NonNull TypedAttributeTypeBuilder<TypedArrayList<Entity>> setEntityConstructor(
            @NonNull Invoker<Entity> entityConstructor) {
        return new TypedAttributeTypeBuilder<>() {
            @Override
            public void build(@NonNull AttributeType<TypedArrayList<Entity>> attrType) {
                final @NonNull DbEntityListAttributeType dbAttr = attrType.getOrCreateFacet(DbEntityListAttributeType.facetKey);
                dbAttr.entityConstructor = entityConstructor;
            }
        };
    }
}
