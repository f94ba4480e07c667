package com.alvefen.core.entity;

import com.alvefen.core.entity.handler.AttributeStateHandlerSet;
import com.alvefen.core.entity.handler.Required;
import com.alvefen.core.entity.relation.Index;
import com.alvefen.core.entity.relation.IndexAndRelationships;
import com.alvefen.core.lang.NoSuchElementException;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Static helpers over the entity model used by code generation and the database support.
 */
public final class EntityUtil {
	private EntityUtil() {
	}

	/**
	 * An attribute is nullable unless a Required handler is attached to it or it is part of its
	 * entity type's primary key.
	 */
	public static boolean isNullable(@NonNull AttributeType<?> attrType) {
		return AttributeStateHandlerSet.tryGetHandler(attrType, Required.class) == null
				&& !Index.isMemberOfPrimaryKey(attrType);
	}

	/**
	 * The primary key if all its attributes hold a non-null value, else the first unique index
	 * whose attributes all do; null when there is none.
	 */
	public static @Nullable Index tryFindUniqueIndex(@NonNull Entity entity) {
		@Nullable IndexAndRelationships indices = entity.type().tryGetFacet(IndexAndRelationships.facetKey);
		if (indices == null)
			return null;
		@Nullable Index pk = indices.tryGetPrimaryKey();
		if (pk != null && hasValues(entity, pk))
			return pk;
		for (@NonNull Index index : indices.indices())
			if (index.isUnique() && hasValues(entity, index))
				return index;
		return null;
	}

	public static @NonNull Index findUniqueIndex(@NonNull Entity entity) {
		@Nullable Index index = tryFindUniqueIndex(entity);
		if (index != null)
			return index;
		throw new NoSuchElementException(entity.type().name(), "uniqueIndex");
	}

	private static boolean hasValues(@NonNull Entity entity, @NonNull Index index) {
		for (@NonNull AttributeType<?> attrType : index.elements())
			if (!entity.attribute(attrType).hasNonNullValue())
				return false;
		return true;
	}
}
