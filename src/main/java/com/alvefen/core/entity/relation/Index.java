/*
 * Index holds a named, typed set of attribute types for one entity type. The static factories
 * return builders, and each builder does nothing until build is called for an attribute. build
 * then adds that attribute to the index of the given name in the entity type's
 * IndexAndRelationships facet. Attributes built under the same name therefore end up in one shared
 * index, in build order. Primary key lookups go through that facet under the fixed name PK.
 */
package com.alvefen.core.entity.relation;

import com.alvefen.core.entity.AttributeType;
import com.alvefen.core.entity.AttributeTypeBuilder;
import com.alvefen.core.entity.EntityType;
import com.alvefen.core.text.writer.TextPrinter;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.checkerframework.dataflow.qual.SideEffectFree;

public class Index {
	public static final @NonNull String primaryKeyName = "PK";

	private final @NonNull String name;
	private final @NonNull IndexType indexType;
	/**
	 * Insertion order is kept, so elements and toString list attributes in the order they were
	 * built; adding the same attribute twice leaves one entry.
	 */
	private final @NonNull Set<@NonNull AttributeType<?>> attributes = new LinkedHashSet<>();

	Index(@NonNull String name, @NonNull IndexType indexType) {
		this.name = name;
		this.indexType = indexType;
	}

	@Override
	@SideEffectFree
	public @NonNull String toString() {
		return TextPrinter.forClass(getClass())
			.printValueLine(name)
			.printValueLine(indexType)
			.printValueLine(attributes.toString())
			.done().toString();
	}

	public @NonNull String name() { return name; }

	public boolean contains(@NonNull AttributeType<?> attr) {
		return attributes.contains(attr);
	}

	/**
	 * True when the given collection holds every attribute of this index; an index with no
	 * attributes is covered by any collection, even an empty one.
	 */
	public boolean isCoveredBy(@NonNull Collection<@NonNull AttributeType<?>> attributes) {
		return attributes.containsAll(this.attributes);
	}

	public boolean isUnique() { return indexType.isUnique; }

	public @NonNull IndexType indexType() { return indexType; }

	void add(@NonNull AttributeType<?> attrType) {
		attributes.add(attrType);
	}

	/**
	 * Returns the backing set itself, so later additions through add are visible to holders of
	 * this collection.
	 */
	public @NonNull Collection<@NonNull AttributeType<?>> elements() { return attributes; }

	public static @NonNull AttributeTypeBuilder unique(@NonNull String name) {
		return support(name, IndexType.unique);
	}

	public static @NonNull AttributeTypeBuilder indexed(@NonNull String name) {
		return support(name, IndexType.indexed);
	}

	public static @NonNull AttributeTypeBuilder primaryKey() {
		return support(primaryKeyName, IndexType.primaryKey);
	}

	/**
	 * Returns null both when the entity type has no IndexAndRelationships facet and when its facet
	 * has no index named PK.
	 */
	public static @Nullable Index tryGetPrimaryKey(@NonNull EntityType entityType) {
		@Nullable IndexAndRelationships indices = entityType.tryGetFacet(IndexAndRelationships.facetKey);
		if (indices != null) {
			return indices.tryGetIndex(primaryKeyName);
		}
		return null;
	}

	public static boolean isMemberOfPrimaryKey(@NonNull AttributeType<?> attrType) {
		@Nullable Index pk = Index.tryGetPrimaryKey(attrType.entityType());
		return pk != null && pk.contains(attrType);
	}

	/**
	 * The name and index type are captured by the anonymous builder; the facet and index are
	 * looked up or created only when build runs.
	 */
	private static @NonNull AttributeTypeBuilder support(@NonNull String name, @NonNull IndexType indexType) {
		return new AttributeTypeBuilder() {
			@Override
			public void build(@NonNull AttributeType<?> attrType) {
				@NonNull IndexAndRelationships indices = attrType.entityType().getOrCreateFacet(IndexAndRelationships.facetKey);
				indices.addIndex(name , indexType, attrType);
			}
		};
	}
}
