/*
 * Abstract database facet attached to one attribute type; subclasses produce DbAttribute wrappers
 * and adjust table column definitions. A single static facet key registers this facet beneath the
 * entity-level DbEntityType facet. That key pairs the facet class with the DbAttribute wrapper
 * class. The wrapped attribute type is held for subclasses, and DbAttribute also uses it to name
 * its logger.
 */
package com.alvefen.support.db.entity;

import com.alvefen.core.entity.AttributeType;
import com.alvefen.core.entity.AttributeTypeFacet;
import com.alvefen.core.entity.facets.AttributeFacetKey;
import com.alvefen.core.system.ActorContext;
import com.alvefen.core.text.writer.TextPrinter;
import com.alvefen.core.type.JavaType;
import com.alvefen.core.type.Typed;
import com.alvefen.support.db.entity.query.dml.ModifyTable;
import com.alvefen.support.db.jdbc.model.ColumnMeta;

import java.util.Map;
import java.util.Set;

import org.checkerframework.dataflow.qual.SideEffectFree;

public abstract class DbAttributeType<A extends DbAttribute>
		extends AttributeTypeFacet<Object,A>
		implements Typed<DbAttributeType<A>> {
	
	public static final JavaType<DbAttributeType<DbAttribute>> rawType = 
		JavaType.forClass(DbAttributeType.class);
	
	/**
	 * Nests this facet under DbEntityType.facetKey, so attribute facets are reached through the
	 * entity facet; the final argument is passed as null.
	 */
	public static final AttributeFacetKey<Object,DbAttributeType<DbAttribute>,DbAttribute> facetKey =
		new AttributeFacetKey<>(
			DbEntityType.facetKey,
			DbAttributeType.rawType,
			DbAttribute.rawType,
			null);
	
	/**
	 * DbAttribute's constructor reads this field directly to take the attribute type's name for
	 * its logger.
	 */
	protected final AttributeType<?> attrType;

	
	protected DbAttributeType(AttributeType<?> attrType) {
		this.attrType = attrType;
	}
	public AttributeType<?> attrType() {
		return attrType;
	}

	/**
	 * Subclasses change the given table using the supplied column metadata map and the set of key
	 * column names.
	 */
	public abstract void updateColumns(ActorContext context, ModifyTable table, Map<String, ColumnMeta> colMetas, Set<String> keyColumns);

	@Override @SideEffectFree
	public String toString() {
		return TextPrinter.forClass(this.getClass())
				.printKeyValueLine("attrType",attrType)
				.done().toString();
	}
}
