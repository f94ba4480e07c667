/*
 * Runs DbEntity through insert, find, update, save, load and delete against DbTestModel's person
 * and dept tables. It checks each result and the order of the operation events the person listener
 * records. The event list is static and shared, so each step drains it through events() before the
 * next check. The test creates the tables first, then drops them and commits at the end.
 */
package com.alvefen.support.db.entity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alvefen.core.entity.EntityType;
import com.alvefen.core.system.ActorContext;
import com.alvefen.support.db.entity.DbTestModel.Dept;
import com.alvefen.support.db.entity.DbTestModel.Person;

import java.time.Instant;
import java.time.LocalDate;
import java.util.List;

import org.junit.jupiter.api.Test;

class DbEntityTest {

	/**
	 * Each call gives a fresh instance of the type with its database facet. The attributes set on
	 * it serve as the values to write or to match.
	 */
	private static DbEntity newDbEntity(ActorContext ctx, EntityType type) {
		return type.instantiate(ctx).getOrCreateFacet(DbEntityType.facetKey);
	}

	/**
	 * The list is copied before clearing, so the returned list keeps the events. Each call gives
	 * only the events recorded since the last call.
	 */
	private static List<DbOp> events() {
		List<DbOp> events = List.copyOf(DbTestModel.personEvents);
		DbTestModel.personEvents.clear();
		return events;
	}

	@Test
	void insertFindUpdateSaveLoadDeleteWithEvents() throws Exception {
		ActorContext ctx = DbTestModel.newContext("persist");
		DbTestModel.createTables(ctx);
		Person p = Person.type;
		DbEntity dept = newDbEntity(ctx, Dept.type);
		dept.dbAttr(Dept.type.id).setValue(ctx, 7);
		dept.dbAttr(Dept.type.name).setValue(ctx, "Sales");
		dept.insert(ctx);
		// Dept has no listener, so this only drains events left over in the shared list.
		events();

		Instant seen = Instant.parse("2023-11-14T22:13:20.123Z");
		DbEntity obrien = newDbEntity(ctx, p);
		obrien.dbAttr(p.id).setValue(ctx, 1L);
		obrien.dbAttr(p.name).setValue(ctx, "O'Brien");
		obrien.dbAttr(p.active).setValue(ctx, true);
		obrien.dbAttr(p.born).setValue(ctx, LocalDate.of(1990, 5, 17));
		obrien.dbAttr(p.seen).setValue(ctx, seen);
		obrien.dbAttr(p.deptId).setValue(ctx, 7);
		obrien.insert(ctx);
		assertEquals(List.of(DbOp.preInsertRecord, DbOp.postInsertRecord), events());

		DbEntity found = newDbEntity(ctx, p);
		found.dbAttr(p.name).setValue(ctx, "O'Brien");
		// The name set on an empty entity serves as the match, and each next() loads a row into
		// found. The second next() returns false, which shows that exactly one row matched. The
		// instant keeps its milliseconds because seen is declared with precision 3.
		try (SqlEntityReader reader = found.find(ctx)) {
			assertTrue(reader.next());
			assertEquals(1L, found.dbAttr(p.id).tryGetValue(ctx));
			assertEquals(seen, found.dbAttr(p.seen).tryGetValue(ctx));
			assertFalse(reader.next());
		}
		assertEquals(List.of(DbOp.preFind, DbOp.postFind), events());

		found.dbAttr(p.name).setValue(ctx, "Brien");
		// found holds the id loaded by the find, so the row with id 1 gets the new name.
		assertTrue(found.updateByUniqueKey(ctx));
		assertEquals(List.of(DbOp.preUpdateRecord, DbOp.postUpdateRecord), events());

		// save: a new primary key inserts, a changed value of a saved row updates
		DbEntity ann = newDbEntity(ctx, p);
		ann.dbAttr(p.id).setValue(ctx, 2L);
		ann.dbAttr(p.name).setValue(ctx, "Ann");
		assertTrue(ann.save(ctx));
		DbEntity annAgain = newDbEntity(ctx, p);
		annAgain.dbAttr(p.id).setValue(ctx, 2L);
		assertTrue(annAgain.tryLoadByUniqueKey(ctx));
		annAgain.dbAttr(p.note).setValue(ctx, "saved");
		// The load brought the row in, so this save updates rather than inserts, and both saves
		// return true.
		assertTrue(annAgain.save(ctx));
		assertEquals(List.of(DbOp.preInsertRecord, DbOp.postInsertRecord, DbOp.preLoad, DbOp.postLoad,
				DbOp.preUpdateRecord, DbOp.postUpdateRecord), events());

		DbEntity loaded = newDbEntity(ctx, p);
		loaded.dbAttr(p.id).setValue(ctx, 1L);
		assertTrue(loaded.tryLoadByUniqueKey(ctx));
		assertEquals("Brien", loaded.dbAttr(p.name).tryGetValue(ctx));
		// note was never set, so it reads back null.
		assertNull(loaded.dbAttr(p.note).tryGetValue(ctx));
		DbEntity missing = newDbEntity(ctx, p);
		missing.dbAttr(p.id).setValue(ctx, 99L);
		assertFalse(missing.tryLoadByUniqueKey(ctx));
		events();

		loaded.deleteByUniqueKey(ctx);
		// The second delete finds no row and returns false, yet the listener still gets its pre
		// and post events.
		assertFalse(loaded.tryDeleteByUniqueKey(ctx));
		assertEquals(List.of(DbOp.preDeleteRecord, DbOp.postDeleteRecord, DbOp.preDeleteRecord,
				DbOp.postDeleteRecord), events());

		// An entity with no attributes set matches every row, and only Ann is left after id 1 was
		// deleted.
		assertEquals(1, newDbEntity(ctx, p).deleteAll(ctx));
		assertFalse(newDbEntity(ctx, p).tryFindFirst(ctx));
		DbEntity deptTemplate = newDbEntity(ctx, Dept.type);
		deptTemplate.dbAttr(Dept.type.name).setValue(ctx, "Sales");
		// The persons are gone, so deleting dept 7 meets no row that refers to it.
		assertEquals(1, deptTemplate.delete(ctx));

		DbTestModel.dropTables(ctx);
		ctx.commit();
	}
}
