/*
 * Describes a named link from attributes of a base entity type to attributes of a related entity
 * type, with bit flags and optional deferrability and cascade rules. Relationship objects are not
 * built directly: a Support instance is made by to, toSelf or from and later applied to an
 * attribute type through build. build gets the IndexAndRelationships facet of the entity type on
 * the base side and calls addRelation there. It then copies any deferrability and cascade settings
 * it holds onto the returned Relationship. Linkage pairs are added through addRelationship, and
 * the query methods read them afterwards.
 */
package com.alvefen.core.entity.relation;

import com.alvefen.core.entity.AttributeType;
import com.alvefen.core.entity.AttributeTypeBuilder;
import com.alvefen.core.entity.EntityType;
import com.alvefen.core.entity.EntityUtil;
import com.alvefen.core.lang.IntFlags;
import com.alvefen.core.text.writer.TextPrinter;
import com.alvefen.support.db.jdbc.model.JdbcMetaCascadeRule;
import com.alvefen.support.db.jdbc.model.JdbcMetaDeferrability;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.checkerframework.dataflow.qual.SideEffectFree;

public class Relationship {
	/**
	 * Flags are bit values combined with bitwise OR, so FLAG_TO_ONE | FLAG_OPTIONAL is 9;
	 * linksToOne and isRequired test single bits with IntFlags.areAllFlagsSet.
	 */
	public static final @NonNull int FLAG_TO_ONE = 1;
	public static final @NonNull int FLAG_LOGICAL = 2;
	public static final @NonNull int FLAG_NO_JOIN = 4;

	public static final @NonNull int FLAG_OPTIONAL = 8;



	private final @NonNull String name;
	private @NonNull int flags;

	private final @NonNull EntityType entityType;
	private final @NonNull EntityType relatedEntityType;

	/**
	 * Maps each attribute of the base entity type to its partner in the related entity type;
	 * insertion order is kept, so linkageSet iterates pairs in the order they were added, and a
	 * second put for the same source attribute replaces its target.
	 */
	private final @NonNull LinkedHashMap<@NonNull AttributeType<?>, @NonNull AttributeType<?>> linkages = new LinkedHashMap<>();

	/**
	 * These stay null unless Support.build copies a non-null setting onto the relationship.
	 */
	private @Nullable JdbcMetaDeferrability deferrability;
	private @Nullable JdbcMetaCascadeRule onUpdate, onDelete;

	/**
	 * Package-private, so instances come from within this package, such as the addRelation call in
	 * Support.build.
	 */
	Relationship(@NonNull String name,
				 @NonNull int flags,
				 @NonNull EntityType entityType,
				 @NonNull EntityType relatedEntityType) {
		this.name = name;
		this.flags = flags;
		this.entityType = entityType;
		this.relatedEntityType = relatedEntityType;
	}

	@Override
	@SideEffectFree
	public @NonNull String toString() {
		return TextPrinter.forClass(getClass())
				.printValueLine(name)
				.printValueLine(entityType)
				.printValueLine(relatedEntityType)
				.printValueLine(IntFlags.toString(flags,"toOne", "logical", "noJoin", "optional"), flags != 0)
				.done()
				.toString();
	}

	public @NonNull String name() {
		return name;
	}

	public @NonNull EntityType baseEntityType() {
		return entityType;
	}

	public @NonNull EntityType relatedEntityType() {
		return relatedEntityType;
	}

	public boolean linksToOne() {
		return IntFlags.areAllFlagsSet(flags, FLAG_TO_ONE);
	}

	public @NonNull int flags() {
		return flags;
	}

	/**
	 * The asserts check that each side belongs to the right entity type, but only when the JVM
	 * runs with assertions enabled.
	 */
	void addRelationship(@NonNull AttributeType<?> from, @NonNull AttributeType<?> to) {
		assert from.entityType() == entityType;
		assert to.entityType() == relatedEntityType;
		linkages.put(from, to);
	}

	/**
	 * The returned set is a live view of linkages, so later additions show up in it and changes
	 * made through it write back into the map.
	 */
	public @NonNull Set<Map.Entry<@NonNull AttributeType<?>, @NonNull AttributeType<?>>> linkageSet() {
		return linkages.entrySet();
	}

	/**
	 * Returns true unless the relationship is flagged optional or any of the linking attributes is nullable.
	 * 
	 * @return true if the relationship is required.
	 */
	public boolean isRequired() {
		// The optional flag wins first; otherwise one nullable source attribute is enough to make
		// the relationship optional, and a relationship with no linkages counts as required.
		if (IntFlags.areAllFlagsSet(flags,FLAG_OPTIONAL))
			return false;
		for (AttributeType<?> attrType : linkages.keySet())
			if (EntityUtil.isNullable(attrType))
				return false;
		return true;
	}

	/**
	 * Counts how many given attributes are source attributes of a linkage and compares that with
	 * the linkage count: with linkages {a→x, b→y}, [a, b, c] gives 2 == 2 and true, while [a]
	 * gives 1 and false.
	 */
	public boolean isCoveredBy(@NonNull Collection<@NonNull AttributeType<?>> attributes) {
		int count = 0;
		for (AttributeType<?> attrType : attributes)
			if (linkages.containsKey(attrType))
				count++;
		return count == linkages.size();
	}

	public @Nullable JdbcMetaDeferrability deferrability() {
		return deferrability;
	}

	public @Nullable JdbcMetaCascadeRule onUpdate() {
		return onUpdate;
	}

	public @Nullable JdbcMetaCascadeRule onDelete() {
		return onDelete;
	}

	/**
	 * Holds the relationship settings until build runs: rel null means a self link, and isTo tells
	 * whether the built attribute is the base side (true) or the related side (false).
	 */
	public static class Support
			implements AttributeTypeBuilder {
		private final @NonNull String name;
		private final @Nullable AttributeType<?> rel;
		private @NonNull int flags;
		private @NonNull boolean isTo;
		private @Nullable JdbcMetaDeferrability deferrability;
		private @Nullable JdbcMetaCascadeRule onUpdate, onDelete;

		private Support(@NonNull String name,
						@NonNull int flags,
						@Nullable AttributeType<?> rel,
						@NonNull boolean isTo) {
			this.name = name;
			this.flags = flags;
			this.rel = rel;
			this.isTo = isTo;
		}

		@Override
		public void build(@NonNull AttributeType<?> attrType) {
			final @NonNull Relationship relationship;
			// Without a related attribute, the attribute links to itself.
			if (rel == null) {
				@NonNull IndexAndRelationships SpiComposedEntityType = attrType.entityType().getOrCreateFacet(IndexAndRelationships.facetKey);
				relationship = SpiComposedEntityType.addRelation(name, flags, attrType, attrType);
			}
			else if (isTo) {
				@NonNull IndexAndRelationships SpiComposedEntityType = attrType.entityType().getOrCreateFacet(IndexAndRelationships.facetKey);
				relationship = SpiComposedEntityType.addRelation(name, flags, attrType,rel);
			}
			else {
				@NonNull IndexAndRelationships SpiComposedEntityType = rel.entityType().getOrCreateFacet(IndexAndRelationships.facetKey);
				relationship = SpiComposedEntityType.addRelation(name,flags,rel,attrType);
			}
			// Only non-null settings are copied, so calling deferrability(null) or the like before
			// build leaves the relationship's existing value untouched.
			if (deferrability != null) {
				relationship.deferrability = deferrability;
			}
			if (onUpdate != null) {
				relationship.onUpdate = onUpdate;
			}
			if (onDelete != null) {
				relationship.onDelete = onDelete;
			}
		}

		public @NonNull Support deferrability(@Nullable JdbcMetaDeferrability deferrability) {
			this.deferrability = deferrability;
			return this;
		}

		public @NonNull Support onUpdate(@Nullable JdbcMetaCascadeRule rule) {
			this.onUpdate = rule;
			return this;
		}

		public @NonNull Support onDelete(@Nullable JdbcMetaCascadeRule rule) {
			this.onDelete = rule;
			return this;
		}
	}

	/**
	 * Builds a relationship from the attribute passed to build toward the given target attribute.
	 */
	public static @NonNull Support to(@NonNull String name, @NonNull int flags, @NonNull AttributeType<?> to) {
		return new Support(name, flags, to,true);
	}

	@Deprecated
	public static @NonNull Support to(@NonNull String name, @NonNull boolean toOne, @NonNull AttributeType<?> to) {
		// true maps to FLAG_TO_ONE alone and false to 0, so this overload cannot set any other
		// flag.
		return to(name,toOne ? FLAG_TO_ONE : 0,to);
	}

	public static @NonNull Support toSelf(@NonNull String name, @NonNull int flags) {
		return new Support(name, flags, null,true);
	}

	public static @NonNull Support from(@NonNull String name, @NonNull int flags, @NonNull AttributeType<?> from) {
		return new Support(name, flags, from,false);
	}
}
