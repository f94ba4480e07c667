/*
 * Declares the entity types the database tests share, each mapped to a PostgreSQL table, and the
 * helpers that set up and tear down those tables. The types are registered in a static catalog,
 * which newContext processes before it gives out a context. createTables drops everything and
 * syncs dept and person from the model, and dropTables removes all three tables. The person type's
 * listener appends each operation to personEvents, which the tests drain themselves.
 */
package com.alvefen.support.db.entity;

import com.alvefen.core.data.int8.ByteArray;
import com.alvefen.core.entity.AttributeType;
import com.alvefen.core.entity.EntityType;
import com.alvefen.core.entity.handler.ValueRequired;
import com.alvefen.core.entity.relation.Index;
import com.alvefen.core.entity.relation.Relationship;
import com.alvefen.core.lang.MultiPartName;
import com.alvefen.core.system.ActorContext;
import com.alvefen.core.system.SaSystem;
import com.alvefen.core.type.DateTimes;
import com.alvefen.core.type.JavaTypes;
import com.alvefen.core.type.TypeCatalog;
import com.alvefen.core.type.TypeSystem;
import com.alvefen.support.db.driver.SqlConnection;
import com.alvefen.support.db.entity.attr.DbValueAttributeType;
import com.alvefen.support.db.entity.query.flavor.postgres.PostgresDb;
import com.alvefen.support.db.jdbc.model.JdbcMetaCascadeRule;

import java.sql.Statement;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.List;

/**
 * The small model of the database tests: table dept, table person with a
 * primary key, a unique and a plain index, a foreign key to dept and a column of each value type,
 * and table visit.
 */
class DbTestModel {

	static class Dept extends EntityType {
		/**
		 * There is one shared instance per entity type, which other types and the catalog refer
		 * to.
		 */
		static final Dept type = new Dept(new MultiPartName("dbtest", "Dept"));

		Dept(MultiPartName name) {
			super(name);
		}

		@Override
		protected void init() {
			// The three-part name gives catalog, schema and table, as describeTable reports them.
			include(DbEntityType.support(PostgresDb.flavor, new MultiPartName("alvefen", "public", "dept")));
		}

		final AttributeType<Integer> id = addAttribute("id", JavaTypes.int32)
				.include(Index.primaryKey()).include(ValueRequired.support)
				.include(DbValueAttributeType.support(DbValueTypes.int32, 0));
		/**
		 * 40 becomes the VARCHAR length of the column.
		 */
		final AttributeType<String> name = addAttribute("name", JavaTypes.string)
				.include(ValueRequired.support).include(DbValueAttributeType.support(DbValueTypes.string, 40));
	}

	/** The same dept table with one attribute more. */
	static class DeptWithBudget extends Dept {
		/**
		 * It inherits Dept's init, so it maps to the dept table under its own type name.
		 */
		static final DeptWithBudget type = new DeptWithBudget();

		DeptWithBudget() {
			super(new MultiPartName("dbtest", "DeptWithBudget"));
		}

		final AttributeType<Long> budget = addAttribute("budget", JavaTypes.int64)
				.include(DbValueAttributeType.support(DbValueTypes.int64, 0));
	}

	/** The operations of the events the person listener was given, in order. */
	static final List<DbOp> personEvents = new ArrayList<>();

	static class Person extends EntityType {
		static final Person type = new Person();

		Person() {
			super(new MultiPartName("dbtest", "Person"));
		}

		@Override
		protected void init() {
			// Each event's operation goes into the shared list in the order the events arrive.
			include(DbEntityType.support(PostgresDb.flavor, new MultiPartName("alvefen", "public", "person"))
					.listener(event -> personEvents.add(event.dbOp())));
		}

		/**
		 * There is no ValueRequired here, yet the primary key column is still reported as NOT
		 * NULL.
		 */
		final AttributeType<Long> id = addAttribute("id", JavaTypes.int64)
				.include(Index.primaryKey()).include(DbValueAttributeType.support(DbValueTypes.int64, 0));
		/**
		 * A unique index under its own name. DbEntityTest looks a person up by this column.
		 */
		final AttributeType<String> name = addAttribute("name", JavaTypes.string)
				.include(Index.unique("person_name_uk")).include(DbValueAttributeType.support(DbValueTypes.string, 40));
		final AttributeType<String> code = addAttribute("code", JavaTypes.string)
				.include(DbValueAttributeType.support(DbValueTypes.string, -8));
		final AttributeType<String> note = addAttribute("note", JavaTypes.string)
				.include(DbValueAttributeType.support(DbValueTypes.string, 0));
		final AttributeType<Boolean> active = addAttribute("active", JavaTypes.bool)
				.include(DbValueAttributeType.support(DbValueTypes.bool, 0));
		final AttributeType<LocalDate> born = addAttribute("born", DateTimes.localDate)
				.include(Index.indexed("person_born_ix")).include(DbValueAttributeType.support(DbValueTypes.localDate, 0));
		/**
		 * Precision 3 lets the milliseconds of DbEntityTest's instant survive the round trip.
		 */
		final AttributeType<Instant> seen = addAttribute("seen", DateTimes.instant)
				.include(DbValueAttributeType.support(DbValueTypes.instant, 3));
		final AttributeType<LocalTime> wake = addAttribute("wake", DateTimes.localTime)
				.include(DbValueAttributeType.support(DbValueTypes.localTime, 0));
		final AttributeType<ByteArray> photo = addAttribute("photo", ByteArray.rawType)
				.include(DbValueAttributeType.support(DbValueTypes.byteArray, 0));
		/**
		 * No delete rule is given here, so the key reports noAction.
		 */
		final AttributeType<Integer> deptId = addAttribute("dept_id", JavaTypes.int32)
				.include(Relationship.to("person_dept_fk", 0, Dept.type.id))
				.include(DbValueAttributeType.support(DbValueTypes.int32, 0));
	}

	/** Table visit: a foreign key to dept with ON DELETE CASCADE, and time columns of set precision. */
	static class Visit extends EntityType {
		static final Visit type = new Visit();

		Visit() {
			super(new MultiPartName("dbtest", "Visit"));
		}

		@Override
		protected void init() {
			include(DbEntityType.support(PostgresDb.flavor, new MultiPartName("alvefen", "public", "visit")));
		}

		final AttributeType<Integer> id = addAttribute("id", JavaTypes.int32)
				.include(Index.primaryKey()).include(DbValueAttributeType.support(DbValueTypes.int32, 0));
		/**
		 * This cascade rule is what the sync must add to a hand-made key that lacks it.
		 */
		final AttributeType<Integer> deptId = addAttribute("dept_id", JavaTypes.int32)
				.include(Relationship.to("visit_dept_fk", 0, Dept.type.id).onDelete(JdbcMetaCascadeRule.cascade))
				.include(DbValueAttributeType.support(DbValueTypes.int32, 0));
		/**
		 * Precisions 6 and 3 match the TIMESTAMP(6) and TIME(3) columns of the hand-made visit
		 * table, which the sync leaves as they are.
		 */
		final AttributeType<Instant> arrived = addAttribute("arrived", DateTimes.instant)
				.include(DbValueAttributeType.support(DbValueTypes.instant, 6));
		final AttributeType<LocalTime> starts = addAttribute("starts", DateTimes.localTime)
				.include(DbValueAttributeType.support(DbValueTypes.localTime, 3));
	}

	static final TypeCatalog catalog = new TypeCatalog(new MultiPartName("dbtest")) {};
	static {
		// The static registration runs once, when the class is first used.
		catalog.registerTypes(Dept.type, DeptWithBudget.type, Person.type, Visit.type);
	}

	/** Starts the system, processes the model and gives a new actor context. */
	static ActorContext newContext(String name) {
		SaSystem system = SaSystem.system();
		// The catalog is processed on every call, before the context is created.
		TypeSystem.defaultTypeSystem.processCatalog(catalog);
		return system.newActorContext(new MultiPartName("test", "db", name));
	}

	/** Drops the model's tables and syncs dept and person afresh; the caller commits. */
	static void createTables(ActorContext ctx) throws Exception {
		dropTables(ctx);
		SqlConnection conn = SqlConnection.key.get(ctx);
		// Dept is synced before person because person's foreign key references dept.
		Dept.type.getFacet(DbEntityType.facetKey).updateSchema(ctx, conn);
		Person.type.getFacet(DbEntityType.facetKey).updateSchema(ctx, conn);
	}

	static void dropTables(ActorContext ctx) throws Exception {
		try (Statement st = SqlConnection.key.get(ctx).connection().createStatement()) {
			// Visit and person reference dept, so dept is dropped last. IF EXISTS makes a missing
			// table no error.
			st.execute("DROP TABLE IF EXISTS visit");
			st.execute("DROP TABLE IF EXISTS person");
			st.execute("DROP TABLE IF EXISTS dept");
		}
		// The count is raised by hand after the raw DDL, and the caller commits.
		SqlConnection.key.get(ctx).incOperationCount();
	}
}
