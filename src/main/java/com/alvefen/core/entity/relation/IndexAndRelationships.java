/*
 * IndexAndRelationships is a facet attached to one entity type that keeps that type's indices and
 * relationships by name, each in insertion order. The builders from Index reach addIndex, which
 * reuses the index already stored under a name or creates and stores a new one. addRelation works
 * the same way for relationships. Equality and hashing depend only on the entity type, so two
 * facets for the same type are equal whatever they hold. The static tryFindRelated methods search
 * the first entity type's facet before the second's.
 */
package com.alvefen.core.entity.relation;

import com.alvefen.core.entity.AttributeType;
import com.alvefen.core.entity.Entity;
import com.alvefen.core.entity.EntityFacet;
import com.alvefen.core.entity.EntityType;
import com.alvefen.core.lang.IntFlags;
import com.alvefen.core.text.writer.TextPrinter;
import com.alvefen.core.type.JavaType;
import com.alvefen.core.type.TypeFacet;
import com.alvefen.core.type.TypeFacetKey;
import com.alvefen.core.util.CommonUtil;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.stream.Stream;

import org.checkerframework.checker.index.qual.NonNegative;
import org.checkerframework.checker.nullness.qual.EnsuresNonNullIf;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.checkerframework.dataflow.qual.Pure;
import org.checkerframework.dataflow.qual.SideEffectFree;

public class IndexAndRelationships extends TypeFacet<EntityType, Entity, EntityFacet> {
	public static final @NonNull JavaType<IndexAndRelationships> type = JavaType.forClass(IndexAndRelationships.class);
	public static final @NonNull TypeFacetKey<EntityType, Entity, IndexAndRelationships, EntityFacet>
		facetKey = new TypeFacetKey<>(IndexAndRelationships.type, null, IndexAndRelationships::new);

	private final @NonNull EntityType entityType;
	private final @NonNull LinkedHashMap<@NonNull String, @NonNull Index> indices = new LinkedHashMap<>();
	private final @NonNull LinkedHashMap<@NonNull String, @NonNull Relationship> relationships = new LinkedHashMap<>();

	private IndexAndRelationships(@NonNull EntityType entityType) {
		this.entityType = entityType;
	}

	@Override
	@SideEffectFree
	public @NonNull String toString() {
		return TextPrinter.forClass(this.getClass())
			.printKeyValueLine("entity", entityType)
			.printKeyValueLine("indices", indices.size())
			.done().toString();
	}

	@Override
	@Pure
	public int hashCode() {
		// Only the class and the entity type feed the hash, which matches equals comparing entity
		// types alone.
		return this.getClass().hashCode() * 31 + entityType.hashCode();
	}

	@EnsuresNonNullIf(expression = "#1", result = true)
	@Pure
	@Override
	public boolean equals(@Nullable Object obj) {
		if (obj instanceof @NonNull IndexAndRelationships comp) {
			return this.entityType.equals(comp.entityType);
		}
		return false;
	}

	/**
	 * No value facet is produced for individual entities; callers always get null.
	 */
	@Override
	public @Nullable EntityFacet toValueFacet(@NonNull Entity context) { return null; }

	@Override
	public @NonNull TypeFacetKey<EntityType, Entity, IndexAndRelationships, EntityFacet> facetKey() {
		return facetKey;
	}

	public @Nullable Index tryGetPrimaryKey() {
		return this.indices.get(Index.primaryKeyName);
	}

	public @Nullable Index tryGetIndex(@NonNull String name) {
		return indices.get(name);
	}

	void addIndex(@NonNull String name, @NonNull IndexType indexType, @NonNull AttributeType<?> attr) {
		@Nullable Index lookup = this.indices.get(name);
		@NonNull Index index;
		if (lookup != null) {
			index = lookup;
			// When the name already exists with a different index type, this assertion fails if
			// assertions are enabled; otherwise the attribute joins the existing index and keeps
			// its original type.
			assert index.indexType() == indexType;
		} else {
			index = new Index(name, indexType);
			indices.put(name, index);
		}
		index.add(attr);
	}

	public @NonNegative int indexCount() { return indices.size(); }

	public @NonNull Stream<Index> indexStream() { return indices.values().stream(); }

	public @NonNull Collection<Index> indices() { return indices.values(); }

	/**
	 * flags and the two entity types are taken only when a relationship of this name is first
	 * created; later calls with the same name ignore flags and just add the from/to pair to the
	 * existing relationship.
	 */
	@NonNull Relationship addRelation(@NonNull String name, int flags, @NonNull AttributeType<?> from, @NonNull AttributeType<?> to) {
		@Nullable Relationship lookup = relationships.get(name);
		@NonNull Relationship relationship;
		if (lookup != null) {
			relationship = lookup;
		} else {
			relationship = new Relationship(name, flags, from.entityType(), to.entityType());
			relationships.put(name, relationship);
		}
		relationship.addRelationship(from, to);
		return relationship;
	}

	public int relationCount() { return relationships.size(); }

	public @NonNull Collection<Relationship> relationships() { return relationships.values(); }

	public @Nullable Relationship tryFindRelatedTo(@NonNull EntityType entityType) {
		for (@NonNull Relationship related : this.relationships.values()) {
			// Relationships whose flags include the value 4 are skipped; of the rest, the first in
			// insertion order whose related entity type equals the argument is returned.
			if (!IntFlags.areAllFlagsSet(related.flags(), 4) && related.relatedEntityType().equals(entityType)) {
				return related;
			}
		}
		return null;
	}

	public @Nullable Relationship tryFindRelation(@NonNull String name) {
		return this.relationships.get(name);
	}

	public @NonNull Relationship getRelationship(@NonNull String name) {
		return CommonUtil.asNonNull(entityType, name, this.relationships.get(name));
	}

	/**
	 * First looks for a relationship in e1's facet that points to e2, then in e2's facet for one
	 * pointing to e1; the result may therefore belong to either type.
	 */
	public final static @Nullable Relationship tryFindRelated(@NonNull EntityType e1, @NonNull EntityType e2) {
		@Nullable IndexAndRelationships r1 = e1.tryGetOrCreateFacet(facetKey);
		if (r1 != null) {
			@Nullable Relationship found1 = r1.tryFindRelatedTo(e2);
			if (found1 != null) {
				return found1;
			}
		}
		@Nullable IndexAndRelationships r2 = e2.tryGetOrCreateFacet(facetKey);
		if (r2 != null) {
			@Nullable Relationship found2 = r2.tryFindRelatedTo(e1);
			if (found2 != null) {
				return found2;
			}
		}
		return null;
	}

	/**
	 * Matches by name only, without checking that the relationship links e1 and e2; if both facets
	 * hold that name, e1's relationship wins.
	 */
	public final static @Nullable Relationship tryFindRelated(@NonNull EntityType e1, @NonNull EntityType e2, @NonNull String name) {
		@Nullable IndexAndRelationships r1 = e1.tryGetOrCreateFacet(facetKey);
		if (r1 != null) {
			@Nullable Relationship found1 = r1.tryFindRelation(name);
			if (found1 != null) {
				return found1;
			}
		}
		@Nullable IndexAndRelationships r2 = e2.tryGetOrCreateFacet(facetKey);
		if (r2 != null) {
			@Nullable Relationship found2 = r2.tryFindRelation(name);
			if (found2 != null) {
				return found2;
			}
		}
		return null;
	}
}
