/*
 * Per-entity database facet. The constructor walks the attribute types collected by its
 * DbEntityBaseType and asks each attribute of the entity for a database facet. It keeps the facets
 * that exist in a read-only list and puts them in the entity's wrapper slots, so later wrapper
 * lookups return them. The accessors below cast or test those wrappers. The type's list must be
 * filled before an instance is built; if it is empty, dbAttrs stays empty.
 */
package com.alvefen.support.db.entity;

import com.alvefen.core.entity.Attribute;
import com.alvefen.core.entity.AttributeType;
import com.alvefen.core.entity.AttributeWrapper;
import com.alvefen.core.entity.Entity;
import com.alvefen.core.entity.EntityFacet;
import com.alvefen.core.log.Logger;
import com.alvefen.core.text.writer.TextPrinter;
import com.alvefen.core.type.JavaType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.checkerframework.checker.initialization.qual.UnknownInitialization;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.checkerframework.dataflow.qual.SideEffectFree;

public abstract class DbEntityBase extends EntityFacet {

	public static final @NonNull JavaType<DbEntityBase> type = JavaType.forClass(DbEntityBase.class);
	
	protected final @NonNull Logger logger;
	
	protected final @NonNull DbEntityBaseType<?> dbEntityType;

	protected final @NonNull List<@NonNull DbAttribute> dbAttrs;
	
	protected DbEntityBase(@NonNull DbEntityBaseType<?> dbEntityType,@NonNull Entity entity) {
		super(entity);
		// The logger is named after the entity type's name with "DbEntity" prepended.
		this.logger = Logger.valueOf(dbEntityType.entityType.name().prepend("DbEntity"));
		this.dbEntityType = dbEntityType;
		
		// Sized to the type's count. Attributes that yield no facet are skipped, so the final list
		// can be shorter.
		ArrayList<@NonNull DbAttribute> dbAttrs = new ArrayList<@NonNull DbAttribute>(dbEntityType.dbAttrTypes.size());
		for (DbAttributeType<?> dbAttrType : dbEntityType.dbAttrTypes) {
			@SuppressWarnings("null")
			@Nullable DbAttribute dbAttr = attribute(dbAttrType.attrType()).tryGetOrCreateFacet(DbAttributeType.facetKey);
			// A null facet means this attribute is not a database attribute, and it keeps its
			// plain wrapper.
			if(dbAttr != null) {
				dbAttrs.add(dbAttr);
				// the db attribute takes the place of the plain attribute wrapper
				attrWrappers.set(dbAttr.attrType().ordinal(), dbAttr,false);
			}
		}
		// Read-only, so callers of dbAttrs() cannot change which attributes count as database
		// attributes.
		this.dbAttrs = Collections.unmodifiableList(dbAttrs);
	}
	
	protected boolean hasModifiedAttrs() {
		return entity.hasModifiedAttrs();
	}
	
	public @NonNull List<@NonNull DbAttribute> dbAttrs() { return dbAttrs; };
	
	/**
	 * The cast throws ClassCastException when the slot holds no DbAttribute; tryGetDbAttribute is
	 * the non-throwing form.
	 */
	public @NonNull DbAttribute dbAttr(@NonNull AttributeType<?> attrType) { return (DbAttribute)attributeWrapper(attrType); }
	
	protected @NonNull DbAttribute dbAttr(@NonNull DbAttributeType<?> dbAttrType) {
		return (DbAttribute)attributeWrapper(dbAttrType.attrType);
	}
	
	protected <T> @Nullable DbAttribute tryGetDbAttribute(@NonNull AttributeType<T> attrType) {
		AttributeWrapper<?,?> attrWrappper = attributeWrapper(attrType);
		if(attrWrappper instanceof DbAttribute)
			return (DbAttribute)attrWrappper;
		return null;
	}
	
	protected @Nullable DbAttribute tryDbAttribute(@NonNull String label) {
		// The key is "db:" plus the label, so label "id" looks up "db:id". The result is null when
		// either the key or the facet is missing.
		AttributeType<?> attrType = dbEntityType.entityType.tryGetAttributeByKey("db:"+label);
		if(attrType != null)
			return tryGetDbAttribute(attrType);
		return null;
	}
	
	@SuppressWarnings("null")
	@Override
	protected <T> @NonNull Attribute<T> attribute(@UnknownInitialization DbEntityBase this,
			@NonNull AttributeType<T> attrType) {
		return super.attribute(attrType);
	}
	
	public @NonNull DbEntityBaseType<?> dbEntityType() { return dbEntityType; }
	
	@Override
	@SideEffectFree
	public @NonNull String toString() {
		return TextPrinter.forClass(getClass())
				.printKeyValueLine("entityType", dbEntityType)
				.printKeyValueLine("size", dbAttrs.size())
				.done()
				.toString();
	}
}
