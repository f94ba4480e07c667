/*
 * Defines test entity types whose attributes carry handlers for keys, required values, format and
 * length rules, defaults, initial values and values filled in on completion, then walks one entity
 * through setting, commit, rollback, reset, validation, completion, cloning, and index and
 * relationship lookup. Each type is processed through the default TypeSystem before it is used.
 * Issue keys are sorted by the keys helper, so the assertions don't depend on the order in which
 * issues are reported.
 */
package com.alvefen.core.entity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alvefen.core.entity.handler.DefaultValue;
import com.alvefen.core.entity.handler.InitialValue;
import com.alvefen.core.entity.handler.MustMatch;
import com.alvefen.core.entity.handler.OverwriteValueOnComplete;
import com.alvefen.core.entity.handler.ReadOnly;
import com.alvefen.core.entity.handler.SetValueOnComplete;
import com.alvefen.core.entity.handler.ValidationException;
import com.alvefen.core.entity.handler.ValidationIssues;
import com.alvefen.core.entity.handler.ValueRequired;
import com.alvefen.core.entity.relation.Index;
import com.alvefen.core.entity.relation.IndexAndRelationships;
import com.alvefen.core.entity.relation.Relationship;
import com.alvefen.core.entity.validation.AbsInt32InRange;
import com.alvefen.core.entity.validation.MaxStringLength;
import com.alvefen.core.entity.validation.RequireStringLength;
import com.alvefen.core.lang.MultiPartName;
import com.alvefen.core.lang.detail.Details;
import com.alvefen.core.system.ActorContext;
import com.alvefen.core.system.SaSystem;
import com.alvefen.core.type.JavaTypes;
import com.alvefen.core.type.TypeSystem;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class EntityModelTest {

	/**
	 * Entity type with one attribute per handler under test; its single instance lives in the
	 * static field type.
	 */
	static class PartType extends EntityType {
		static final PartType type = new PartType();

		PartType() {
			super(new MultiPartName("test", "entity", "part"));
		}

		/**
		 * Primary key, and read-only once it has a committed value, as the test shows.
		 */
		final AttributeType<String> id = addAttribute("id", JavaTypes.string)
				.include(Index.primaryKey()).include(ReadOnly.support);
		/**
		 * Required and at most 5 characters long.
		 */
		final AttributeType<String> name = addAttribute("name", JavaTypes.string)
				.include(ValueRequired.support).include(new MaxStringLength(5));
		/**
		 * Must be uppercase letters and 2 to 3 characters long; the test sees the format checked
		 * when the value is set and the length only on validate.
		 */
		final AttributeType<String> code = addAttribute("code", JavaTypes.string)
				.include(new MustMatch("[A-Z]+")).include(new RequireStringLength(2, 3));
		/**
		 * Defaults to 1 and must have an absolute value of at most 10.
		 */
		final AttributeType<Integer> count = addAttribute("count", JavaTypes.int32)
				.include(new DefaultValue<>(1)).include(new AbsInt32InRange(0, 10));
		/**
		 * Starts as "new" on each new or reset entity.
		 */
		final AttributeType<String> status = addAttribute("status", JavaTypes.string)
				.include(new InitialValue<>("new"));
		/**
		 * Ends up as 42 once the entity completes; touched below ends up as 7 even over a value
		 * already set.
		 */
		final AttributeType<Long> created = addAttribute("created", JavaTypes.int64)
				.include(new SetValueOnComplete<>((c, a) -> 42L));
		final AttributeType<Long> touched = addAttribute("touched", JavaTypes.int64)
				.include(new OverwriteValueOnComplete<>((c, a) -> 7L));
		/**
		 * Indexed as byParent, and the source of an optional to-one relationship named parent that
		 * targets id.
		 */
		final AttributeType<String> parentId = addAttribute("parentId", JavaTypes.string)
				.include(Index.indexed("byParent"))
				.include(Relationship.to("parent", Relationship.FLAG_TO_ONE | Relationship.FLAG_OPTIONAL, id));
	}

	/** Its init runs a processing pass, as a system start set off by init does. */
	static class EarlyType extends EntityType {
		static final EarlyType type = new EarlyType();

		EarlyType() {
			super(new MultiPartName("test", "entity", "early"));
		}

		@Override
		protected void init() {
			TypeSystem.defaultTypeSystem.process();
		}

		final AttributeType<String> id = addAttribute("id", JavaTypes.string).include(Index.primaryKey());
		final AttributeType<String> name = addAttribute("name", JavaTypes.string);
	}

	@Test
	void typeWhoseInitRunsAProcessingPassIsProcessedWhenComplete() {
		EarlyType t = EarlyType.type;
		// Even with the nested pass, id must show up as the primary key once processing completes.
		TypeSystem.defaultTypeSystem.process();
		assertEquals(List.of(t.id), new ArrayList<>(t.primaryKey()));
	}

	@Test
	void entityLifeCycleRulesIndexesAndRelationships() {
		// A command-line actor context is passed to every value access below.
		ActorContext ctx = SaSystem.system().newCommandLineContext();
		PartType t = PartType.type;
		// Processes the type so its handlers and indexes are in place before instantiation.
		TypeSystem.defaultTypeSystem.process();
		Entity e = t.instantiate();
		// The variant taking a context and a description still produces an entity of this type.
		assertSame(t, t.instantiate(ctx, "through the static field").type());

		// initial values
		assertEquals("new", e.attribute(t.status).tryGetValue(ctx));
		// count has no initial value, yet reads 1 through its default.
		assertEquals(1, e.attribute(t.count).tryGetValue(ctx));
		assertNull(e.attribute(t.name).tryGetValue(ctx));

		// set, commit, rollback, reset
		e.attribute(t.id).setValue(ctx, "p1");
		e.attribute(t.name).setValue(ctx, "bolt");
		assertTrue(e.attribute(t.name).hasModifiedValue());
		// Commits every attribute, making "bolt" the value that rollback returns to.
		e.attributes().forEach(Attribute::commit);
		e.attribute(t.name).setValue(ctx, "nut");
		e.rollback();
		assertEquals("bolt", e.attribute(t.name).getValue(ctx));
		// Wraps e with ctx; complete and validate are called through it below.
		EntityWrapper w = new EntityWrapper(ctx, e) {
		};
		e.attribute(t.id).setValue(ctx, "p2"); // read-only once committed: kept as error value
		assertTrue(e.attribute(t.id).hasErrorValue());
		assertEquals("p1", e.attribute(t.id).tryGetCommittedValue(ctx));
		// complete reports the stored error value as a ReadOnly issue instead of applying it.
		assertEquals(List.of("ReadOnly.test.entity.part.id"), keys(ctx, assertThrows(ValidationException.class, w::complete).issues()));
		// Rollback discards the error value before the next checks.
		e.rollback();

		// rules raise ValidationException at once, or collect issues on validate/complete
		e.attribute(t.code).setValue(ctx, "ab");
		// Lowercase fails MustMatch when set, so the value is kept as an error value.
		assertTrue(e.attribute(t.code).hasErrorValue());
		e.attribute(t.code).setValue(ctx, "ABCD");
		e.attribute(t.name).setValue(ctx, "washer");
		e.attribute(t.count).setValue(ctx, -11);
		ValidationIssues issues = new ValidationIssues();
		e.validate(issues);
		// ABCD matches but exceeds 3 characters, washer exceeds 5 characters, and -11 has absolute
		// value 11, above 10; each gives one issue.
		assertEquals(List.of("AbsInt32InRange.test.entity.part.count", "MaxStringLength.test.entity.part.name",
				"test.entity.part.code.tooLong"), keys(ctx, issues));

		e.reset();
		// reset clears id and restores the initial status.
		assertNull(e.attribute(t.id).tryGetValue(ctx));
		assertEquals("new", e.attribute(t.status).tryGetValue(ctx));
		// null here lets count fall back to its default, 1, checked further down.
		e.attribute(t.count).setValue(ctx, null);
		e.attribute(t.touched).setValue(ctx, 1L);
		// complete succeeds though name is empty, and validate then reports the missing value.
		w.complete();
		assertEquals(List.of("Required.test.entity.part.name"), keys(ctx, assertThrows(ValidationException.class, w::validate).issues()));
		e.attribute(t.name).setValue(ctx, "bolt");
		w.validate();
		// After completion created holds 42, and touched holds 7 in place of the 1 set above.
		assertEquals(42L, e.attribute(t.created).getValue(ctx));
		assertEquals(7L, e.attribute(t.touched).getValue(ctx));
		assertEquals(1, e.attribute(t.count).getValue(ctx));

		// equality on values, primary key cache key, indexes and relationships
		e.attribute(t.id).setValue(ctx, "p9");
		Entity copy = e.clone();
		// The clone holds equal values, so it compares equal.
		assertEquals(e, copy);
		copy.attribute(t.name).setValue(ctx, "other");
		assertNotEquals(e, copy);
		// Only the primary key is compared, so the changed name doesn't matter.
		assertTrue(e.primaryKeyEquals(copy));
		// The cache key appends PK and the key value to the type name.
		assertEquals(new MultiPartName("test", "entity", "part", "PK", "p9"), e.cacheKey());
		assertEquals(List.of(t.id), new ArrayList<>(t.primaryKey()));
		// The primary key attribute isn't nullable; parentId, an optional link, is.
		assertFalse(EntityUtil.isNullable(t.id));
		assertTrue(EntityUtil.isNullable(t.parentId));
		// The primary key index is returned as the entity's unique index.
		assertSame(Index.tryGetPrimaryKey(t), EntityUtil.findUniqueIndex(e));
		IndexAndRelationships rel = t.getFacet(IndexAndRelationships.facetKey);
		assertEquals(List.of(t.parentId), new ArrayList<>(rel.tryGetIndex("byParent").elements()));
		Relationship parent = rel.getRelationship("parent");
		// The linkage pairs parentId with the id it points to.
		assertEquals(Map.entry(t.parentId, t.id), parent.linkageSet().iterator().next());
		assertTrue(parent.linksToOne());
		// FLAG_OPTIONAL makes the relationship not required.
		assertFalse(parent.isRequired());
	}

	/**
	 * Collects each issue's key and sorts the keys so tests compare against a fixed order.
	 */
	private static List<String> keys(ActorContext ctx, ValidationIssues issues) {
		List<String> keys = new ArrayList<>();
		for (Details<Object> d : issues)
			keys.add(String.valueOf(d.tryGetValue(ctx, Details.keyKey)));
		return keys.stream().sorted().toList();
	}
}
