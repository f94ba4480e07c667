/*
 * Gives entity-valued attributes whose value is an embedded entity a database facet that maps them
 * onto the owning table's columns. support() returns a builder; when it builds an attribute type,
 * it creates this facet and adds it to that type. The constructor gets the value type's
 * DbEmbeddedEntityType facet through getOrCreateFacet. updateColumns hands column work to that
 * embedded type's attribute facets, and toValueFacet wraps each attribute value in a
 * DbEmbeddedEntityAttribute that points back here.
 */
package com.alvefen.support.db.entity.embedded;

import com.alvefen.core.entity.Attribute;
import com.alvefen.core.entity.AttributeType;
import com.alvefen.core.entity.AttributeTypeBuilder;
import com.alvefen.core.entity.AttributeWrapperType;
import com.alvefen.core.entity.Entity;
import com.alvefen.core.entity.facets.AttributeFacetKey;
import com.alvefen.core.system.ActorContext;
import com.alvefen.core.text.writer.TextPrinter;
import com.alvefen.core.type.JavaType;
import com.alvefen.core.type.Type;
import com.alvefen.support.db.entity.DbAttributeType;
import com.alvefen.support.db.entity.query.dml.ModifyTable;
import com.alvefen.support.db.jdbc.model.ColumnMeta;

import java.util.Map;
import java.util.Set;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.checkerframework.dataflow.qual.SideEffectFree;

public class DbEmebeddedEntityAttributeType extends DbAttributeType<DbEmbeddedEntityAttribute> {
	public static final @NonNull JavaType<DbEmebeddedEntityAttributeType> type = JavaType.forClass(DbEmebeddedEntityAttributeType.class);
	/**
	 * Chained under DbAttributeType.facetKey; facetKey() returns this one shared instance for
	 * every object of this class.
	 */
	public static final @NonNull AttributeFacetKey<Object,DbEmebeddedEntityAttributeType,DbEmbeddedEntityAttribute> facetKey = 
		new AttributeFacetKey<>(DbAttributeType.facetKey, type, DbEmbeddedEntityAttribute.type, null);
	
	final @NonNull AttributeWrapperType<? extends Entity,? extends Entity> rawAttrWrapperType;
	final @NonNull Type<Entity> valueType;
	final @NonNull DbEmbeddedEntityType dbEntityType;
	
	/**
	 * Private, so instances come only from the builder returned by support().
	 */
	private DbEmebeddedEntityAttributeType(@NonNull AttributeType<Entity> attrType) {
		super(attrType);
		this.valueType = attrType.valueType();
		// valueType must already be assigned above, because this call reads it.
		this.dbEntityType = valueType.getOrCreateFacet(DbEmbeddedEntityType.facetKey);
		this.rawAttrWrapperType = new AttributeWrapperType<>(attrType, attrType.valueType());
	}

	@Override
	public @NonNull AttributeType<Entity> attrType() {
		// Cast of the inherited attrType; the only constructor receives an AttributeType<Entity>
		// and passes it to super.
		return (AttributeType<Entity>) attrType;
	}

	public @NonNull DbEmbeddedEntityType dbEntityType() { return dbEntityType; }
	
	@Override
	@SideEffectFree
	public @NonNull String toString() {
		return TextPrinter.forClass(getClass()).done().toString();
	}

	@Override
	public @NonNull JavaType<? extends DbEmebeddedEntityAttributeType> type() {
		return type;
	}
	
	@Override
	public @NonNull AttributeFacetKey<Object,DbEmebeddedEntityAttributeType,DbEmbeddedEntityAttribute> facetKey() {
		return facetKey;
	}
	
	@Override
	public @Nullable DbEmbeddedEntityAttribute toValueFacet(@NonNull Attribute<Object> attr) {
		// Builds a new wrapper on every call and never returns null, even though the signature
		// allows it.
		return new DbEmbeddedEntityAttribute(this, attr);
	}

	@Override
	public void updateColumns(@NonNull ActorContext ctx, @NonNull ModifyTable stmt, 
			@NonNull Map<@NonNull String, @NonNull ColumnMeta> dbColumns, @NonNull Set<@NonNull String> neededColumns) {
		// This attribute owns no columns of its own. Each embedded attribute facet gets the same
		// statement, dbColumns and neededColumns, so all their changes land in one shared
		// statement. If the embedded type has no attribute types, nothing is added.
		for ( DbAttributeType<?> dbAttrType : dbEntityType.dbAttrTypes() )
			dbAttrType.updateColumns(ctx, stmt, dbColumns, neededColumns);
	}

	public static AttributeTypeBuilder.TypedAttributeTypeBuilder<Entity> support() {
		return new AttributeTypeBuilder.TypedAttributeTypeBuilder<Entity>() {
			@Override
			public void build(@NonNull AttributeType<Entity> attrType) {
				DbEmebeddedEntityAttributeType dbAttr = new DbEmebeddedEntityAttributeType(attrType);
				// The facet only takes effect once it is registered on the attribute type being
				// built.
				attrType.addFacet(dbAttr);
			}
		};
	}
}
