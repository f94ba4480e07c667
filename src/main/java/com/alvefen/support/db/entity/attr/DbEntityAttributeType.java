/*
 * Attaches database handling to an attribute whose value is a single entity, recording how the
 * owning entity reaches that value: either through a named or discovered relationship, or through
 * an explicit SQL join. Each support overload returns a builder whose build step resolves any
 * relationship, constructs the facet and adds it to the attribute type. Exactly one of the
 * relation and the join builder is set. newValue supplies fresh value entities, preferring an
 * optional constructor and falling back to plain instantiation of the value type. The attribute
 * itself writes no columns.
 */
package com.alvefen.support.db.entity.attr;

import com.alvefen.core.entity.Attribute;
import com.alvefen.core.entity.AttributeType;
import com.alvefen.core.entity.AttributeTypeBuilder;
import com.alvefen.core.entity.AttributeWrapperType;
import com.alvefen.core.entity.Entity;
import com.alvefen.core.entity.EntityType;
import com.alvefen.core.entity.facets.AttributeFacetKey;
import com.alvefen.core.entity.relation.IndexAndRelationships;
import com.alvefen.core.entity.relation.Relationship;
import com.alvefen.core.lang.StreamFilter;
import com.alvefen.core.system.ActorContext;
import com.alvefen.core.text.writer.TextPrinter;
import com.alvefen.core.type.Invoker;
import com.alvefen.core.type.JavaType;
import com.alvefen.core.type.Type;
import com.alvefen.core.util.CommonUtil;
import com.alvefen.support.db.entity.DbAttributeType;
import com.alvefen.support.db.entity.DbEntityType;
import com.alvefen.support.db.entity.query.builder.SqlJoinBuilder;
import com.alvefen.support.db.entity.query.dml.ModifyTable;
import com.alvefen.support.db.jdbc.model.ColumnMeta;

import java.util.Map;
import java.util.Set;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.checkerframework.dataflow.qual.SideEffectFree;

public class DbEntityAttributeType extends DbAttributeType<DbEntityAttribute> {
	public static final @NonNull JavaType<DbEntityAttributeType> type = JavaType.forClass(DbEntityAttributeType.class);
	public static final @NonNull AttributeFacetKey<Object,DbEntityAttributeType,DbEntityAttribute> facetKey = new AttributeFacetKey<>(DbAttributeType.facetKey,DbEntityAttributeType.type,DbEntityAttribute.type,null);
	
	/**
	 * Pairs the attribute type with its own value type; both constructors build it the same way.
	 */
	final @NonNull AttributeWrapperType<?, ?> rawAttrWrapperType;
	/**
	 * Taken from the DbEntityType facet of the value type, meaning the referenced entity type, not
	 * the type that declares the attribute.
	 */
	final @NonNull DbEntityType parentDbEntityType;
	/**
	 * The relationship constructor sets relation and leaves joinBuilder null, and the join
	 * constructor does the opposite, so hasRelation tells the two kinds apart.
	 */
	final @Nullable Relationship relation;
	final @Nullable SqlJoinBuilder joinBuilder;
	private final @NonNull Type<Entity> valueType;
	/**
	 * Optional. When null, or when it returns null, newValue falls back to valueType.instantiate.
	 */
	private final @Nullable Invoker<Entity> valueConstructor;
	
	private DbEntityAttributeType(@NonNull AttributeType<Entity> attrType,@NonNull Relationship relation,@Nullable Invoker<Entity> entityConstructor) {
		super(attrType);
		this.relation = relation;
		joinBuilder = null;
		valueConstructor = entityConstructor;
		valueType = attrType.valueType();
		parentDbEntityType = valueType.getOrCreateFacet(DbEntityType.facetKey);
		rawAttrWrapperType = new AttributeWrapperType<>(attrType,attrType.valueType());
	}

	private DbEntityAttributeType(@NonNull AttributeType<Entity> attrType,@NonNull SqlJoinBuilder joinBuilder,@Nullable Invoker<Entity> entityConstructor) {
		super(attrType);
		relation = null;
		this.joinBuilder = joinBuilder;
		valueConstructor = entityConstructor;
		valueType = attrType.valueType();
		parentDbEntityType = valueType.getOrCreateFacet(DbEntityType.facetKey);
		rawAttrWrapperType = new AttributeWrapperType<>(attrType,attrType.valueType());
	}
	
	/**
	 * Tries the custom constructor first and accepts its result only if non-null; otherwise the
	 * value type is instantiated with the same context.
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
	public @NonNull AttributeType<? extends Entity> attrType() {
		// The narrowing cast holds because both constructors only accept an AttributeType<Entity>.
		return (AttributeType<? extends Entity>)attrType;
	}
	
	public @NonNull DbEntityType parentDbEntityType() {
		return parentDbEntityType;
	}
	
	public boolean hasRelation() {
		return relation != null;
	}
	
	/**
	 * Join-built types hold a null relation here, so callers should check hasRelation before
	 * calling.
	 */
	public @NonNull Relationship getRelation() {
		return CommonUtil.asNonNull("Relation", relation);
	}
	
	@Override
	@SideEffectFree
	public @NonNull String toString() {
		// Prints only the relation, which is null for join-built types.
		return TextPrinter.forClass(getClass()).printValueLine(relation).done().toString();
	}

	@Override
	public @NonNull JavaType<? extends DbEntityAttributeType> type() {
		return type;
	}

	@Override
	public @NonNull AttributeFacetKey<Object, DbEntityAttributeType, DbEntityAttribute> facetKey() {
		return facetKey;
	}

	@SuppressWarnings({"unchecked", "rawtypes"})
	@Override
	public @Nullable DbEntityAttribute toValueFacet(@NonNull Attribute<Object> attr) {
		// The raw cast lets the untyped Attribute<Object> pass into the entity-typed
		// DbEntityAttribute constructor.
		return new DbEntityAttribute(this,(Attribute)attr);
	}

	@Override
	public void updateColumns(@NonNull ActorContext ctx,@NonNull ModifyTable stmt, @NonNull Map<@NonNull String, @NonNull ColumnMeta> dbCols,
			@NonNull Set<@NonNull String> neededCols) {
		// Nothing to do for an entity attribute.
	}
		
	/**
	 * Finds the relationship with no name: it asks the declaring entity type's
	 * IndexAndRelationships facet for the relationship that leads to the value's entity type.
	 */
	public static AttributeTypeBuilder.@NonNull TypedAttributeTypeBuilder<Entity> support() {
		return new AttributeTypeBuilder.TypedAttributeTypeBuilder<>() {
			@Override
			public void build(@NonNull AttributeType<Entity> attrType) {
				@SuppressWarnings("null")
				@NonNull EntityType fromEntityType = attrType.entityType();
				@SuppressWarnings("null")
				@NonNull EntityType toEntityType = (EntityType)attrType.valueType();
				@SuppressWarnings("null")
				@NonNull IndexAndRelationships relationships = fromEntityType.getOrCreateFacet(IndexAndRelationships.facetKey);
				
				@SuppressWarnings("null")
				@NonNull Relationship relation = CommonUtil.asNonNull(fromEntityType, toEntityType, relationships.tryFindRelatedTo(toEntityType));
				@SuppressWarnings("null")
				@NonNull DbEntityAttributeType dbAttr = new DbEntityAttributeType(attrType,relation,null);
				attrType.addFacet(dbAttr);
			}
		};
	}
	
	public static AttributeTypeBuilder.@NonNull TypedAttributeTypeBuilder<Entity> support(@NonNull String relationName) {
		// A null constructor makes newValue always instantiate the value type directly.
		return support(relationName,(Invoker<Entity>)null);
	}
	
	public static AttributeTypeBuilder.@NonNull TypedAttributeTypeBuilder<Entity> support(@NonNull String relationName,@Nullable Invoker<Entity> entityConstructor) {
		return new AttributeTypeBuilder.TypedAttributeTypeBuilder<>() {
			@Override
			public void build(@NonNull AttributeType<Entity> attrType) {
				@SuppressWarnings("null")
				@NonNull EntityType fromEntityType = attrType.entityType();
				@SuppressWarnings("null")
				@NonNull EntityType toEntityType = (EntityType)attrType.valueType();
				
				@SuppressWarnings("null")
				@NonNull Relationship relation = CommonUtil.asNonNull("Relationship",relationName,IndexAndRelationships.tryFindRelated(fromEntityType, toEntityType, relationName));
				@SuppressWarnings("null")
				@NonNull DbEntityAttributeType dbAttr = new DbEntityAttributeType(attrType,relation,entityConstructor);
				attrType.addFacet(dbAttr);
			}
		};
	}
	
	public static AttributeTypeBuilder.@NonNull TypedAttributeTypeBuilder<Entity> support(@NonNull String relationName,@NonNull StreamFilter attrFilter) {
		return new AttributeTypeBuilder.TypedAttributeTypeBuilder<>() {
			@Override
			public void build(@NonNull AttributeType<Entity> attrType) {
				@SuppressWarnings("null")
				@NonNull EntityType fromEntityType = attrType.entityType();
				@SuppressWarnings("null")
				@NonNull EntityType toEntityType = (EntityType)attrType.valueType();
				
				@SuppressWarnings("null")
				@NonNull Relationship relation = CommonUtil.asNonNull("Relationship",relationName,IndexAndRelationships.tryFindRelated(fromEntityType, toEntityType, relationName));
				@SuppressWarnings("null")
				@NonNull DbEntityAttributeType dbAttr = new DbEntityAttributeType(attrType,relation,(c,a)->toEntityType.instantiate(attrFilter));
				attrType.addFacet(dbAttr);
			}
		};
	}

	public static AttributeTypeBuilder.@NonNull TypedAttributeTypeBuilder<Entity> support(@NonNull SqlJoinBuilder builder) {
		return support(builder,(Invoker<Entity>)null);
	}
	
	public static AttributeTypeBuilder.@NonNull TypedAttributeTypeBuilder<Entity> support(@NonNull SqlJoinBuilder builder,@Nullable Invoker<Entity> entityConstructor) {
		return new AttributeTypeBuilder.TypedAttributeTypeBuilder<>() {
			@Override
			public void build(@NonNull AttributeType<Entity> attrType) {
				@SuppressWarnings("null")
				@NonNull DbEntityAttributeType dbAttr = new DbEntityAttributeType(attrType,builder,entityConstructor);
				attrType.addFacet(dbAttr);
			}
		};
	}
	
	public static AttributeTypeBuilder.@NonNull TypedAttributeTypeBuilder<Entity> support(@NonNull SqlJoinBuilder builder,@NonNull StreamFilter entityConstructor) {
		return new AttributeTypeBuilder.TypedAttributeTypeBuilder<>() {
			@Override
			public void build(@NonNull AttributeType<Entity> attrType) {
				@SuppressWarnings("null")
				@NonNull EntityType entityType = (EntityType) attrType.valueType();
				@SuppressWarnings("null")
				@NonNull DbEntityAttributeType dbAttr = new DbEntityAttributeType(attrType,builder,(c,a)->entityType.instantiate(entityConstructor));
				attrType.addFacet(dbAttr);
			}
		};
	}
	
}
