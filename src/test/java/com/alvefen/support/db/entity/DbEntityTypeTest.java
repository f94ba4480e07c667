/*
 * Checks DbEntityType's schema work on PostgreSQL. A sync creates tables, a repeat sync writes
 * nothing, a model with an extra attribute adds a column, and a foreign key missing its delete
 * rule is brought up to date. The describe methods must report table, columns and keys as the
 * model declares them. Writes are detected with txid_current_if_assigned(), which is null until
 * the transaction gets an id, so each such check starts right after a commit. Tables come from
 * DbTestModel and are dropped at the end of each test.
 */
package com.alvefen.support.db.entity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alvefen.core.entity.AttributeType;
import com.alvefen.core.system.ActorContext;
import com.alvefen.support.db.driver.SqlConnection;
import com.alvefen.support.db.entity.DbTestModel.Dept;
import com.alvefen.support.db.entity.DbTestModel.DeptWithBudget;
import com.alvefen.support.db.entity.DbTestModel.Person;
import com.alvefen.support.db.entity.DbTestModel.Visit;
import com.alvefen.support.db.jdbc.model.ColumnMeta;
import com.alvefen.support.db.jdbc.model.ForeignKeyMeta;
import com.alvefen.support.db.jdbc.model.JdbcBooleanFlag.StandardJdbcBooleanFlag;
import com.alvefen.support.db.jdbc.model.JdbcColumnType.StandardJdbcColumnType;
import com.alvefen.support.db.jdbc.model.JdbcMetaCascadeRule;
import com.alvefen.support.db.jdbc.model.JdbcTableType.StandardJdbcTableType;
import com.alvefen.support.db.jdbc.model.PrimaryKeyMeta;
import com.alvefen.support.db.jdbc.model.TableMeta;

import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Map;

import org.junit.jupiter.api.Test;

class DbEntityTypeTest {

	@Test
	void schemaSyncCreatesThenChangesNothingThenAddsAColumn() throws Exception {
		ActorContext ctx = DbTestModel.newContext("sync");
		DbTestModel.createTables(ctx);
		// Commits the creating DDL so that the next transaction starts without an id.
		ctx.commit();

		// A second run on the same model must not write: DDL would give the transaction an id.
		SqlConnection conn = SqlConnection.key.get(ctx);
		Dept.type.getFacet(DbEntityType.facetKey).updateSchema(ctx, conn);
		Person.type.getFacet(DbEntityType.facetKey).updateSchema(ctx, conn);
		try (Statement st = conn.connection().createStatement();
				ResultSet rs = st.executeQuery("SELECT txid_current_if_assigned()")) {
			assertTrue(rs.next());
			// Null means neither sync wrote anything after the commit.
			assertNull(rs.getObject(1));
		}

		DbEntityType withBudget = DeptWithBudget.type.getFacet(DbEntityType.facetKey);
		// DeptWithBudget inherits Dept's init, so it maps to the same dept table and the sync adds
		// only budget.
		withBudget.updateSchema(ctx, conn);
		ColumnMeta budget = withBudget.describeColumns(ctx).get("budget");
		assertEquals(StandardJdbcColumnType.BIGINT, budget.getDataType());
		// There are three columns: id and name from Dept, plus budget.
		assertEquals(3, withBudget.describeColumns(ctx).size());

		DbTestModel.dropTables(ctx);
		ctx.commit();
	}

	@Test
	void syncBringsForeignKeyRulesUpToDateAndKeepsTimePrecision() throws Exception {
		ActorContext ctx = DbTestModel.newContext("visit");
		// createTables also drops visit, so the hand-made table below does not clash with one left
		// over from earlier.
		DbTestModel.createTables(ctx);
		DbEntityType visit = Visit.type.getFacet(DbEntityType.facetKey);
		try (Statement st = SqlConnection.key.get(ctx).connection().createStatement()) {
			// made by hand: the columns match the model, the foreign key lacks its ON DELETE CASCADE
			st.execute("CREATE TABLE visit (id INTEGER NOT NULL PRIMARY KEY, arrived TIMESTAMP(6) WITH TIME ZONE,"
					+ " starts TIME(3), dept_id INTEGER CONSTRAINT visit_dept_fk REFERENCES dept(id))");
		}
		// The sync keeps the matching columns and gives the foreign key its ON DELETE CASCADE. The
		// commit after it lets the next check start without a transaction id.
		visit.updateSchema(ctx, SqlConnection.key.get(ctx));
		ctx.commit();

		// the second run writes nothing: the time columns and the key match now
		SqlConnection conn = SqlConnection.key.get(ctx);
		visit.updateSchema(ctx, conn);
		try (Statement st = conn.connection().createStatement();
				ResultSet rs = st.executeQuery("SELECT txid_current_if_assigned()")) {
			assertTrue(rs.next());
			assertNull(rs.getObject(1));
		}
		// Foreign keys are grouped by constraint name. This key has one column, so its first entry
		// is the whole key.
		ForeignKeyMeta fk = visit.describeForeignKeys(ctx).get("visit_dept_fk").keySet().iterator().next();
		assertSame(JdbcMetaCascadeRule.cascade, fk.getDeleteRule());

		// a new table gets the rule too
		DbTestModel.createTables(ctx);
		// createTables dropped visit again, so this sync builds the table from the model instead
		// of correcting it.
		visit.updateSchema(ctx, conn);
		fk = visit.describeForeignKeys(ctx).get("visit_dept_fk").keySet().iterator().next();
		assertSame(JdbcMetaCascadeRule.cascade, fk.getDeleteRule());
		DbTestModel.dropTables(ctx);
		ctx.commit();
	}

	@Test
	void describesTableColumnsAndKeys() throws Exception {
		ActorContext ctx = DbTestModel.newContext("meta");
		DbTestModel.createTables(ctx);
		DbEntityType person = Person.type.getFacet(DbEntityType.facetKey);

		TableMeta table = person.describeTable(ctx);
		// Catalog, schema and table come from the three-part name in Person's init.
		assertEquals("alvefen", table.getCatalogName());
		assertEquals("public", table.getSchemaName());
		assertEquals("person", table.getTableName());
		assertSame(StandardJdbcTableType.table, table.getTableType());

		Map<String, ColumnMeta> cols = person.describeColumns(ctx);
		// The ten attributes are id, name, code, note, active, born, seen, wake, photo and
		// dept_id.
		assertEquals(10, cols.size());
		ColumnMeta id = cols.get("id");
		assertEquals("int8", id.getTypeName());
		assertEquals(StandardJdbcColumnType.BIGINT, id.getDataType());
		assertEquals(1, id.getOrdinalPosition());
		// The primary key column is reported as not nullable, even though Person's id has no
		// ValueRequired.
		assertSame(StandardJdbcBooleanFlag.NO, id.getIsNullable());
		ColumnMeta name = cols.get("name");
		assertEquals(StandardJdbcColumnType.VARCHAR, name.getDataType());
		// 40 is the size given to name's string value type.
		assertEquals(40, name.getColumnSize());
		assertSame(StandardJdbcBooleanFlag.YES, name.getIsNullable());

		// The primary key map links each key column to its model attribute.
		Map<PrimaryKeyMeta, AttributeType<?>> pk = person.describePrimaryKeys(ctx).get("person_pkey");
		assertEquals(1, pk.size());
		PrimaryKeyMeta pkCol = pk.keySet().iterator().next();
		assertEquals("id", pkCol.getColumnName());
		assertEquals(1, pkCol.getKeySeq());
		assertSame(Person.type.id, pk.get(pkCol));

		Map<ForeignKeyMeta, AttributeType<?>> fk = person.describeForeignKeys(ctx).get("person_dept_fk");
		assertEquals(1, fk.size());
		ForeignKeyMeta fkCol = fk.keySet().iterator().next();
		assertEquals("dept", fkCol.getPkTableName());
		assertEquals("id", fkCol.getPkColumnName());
		assertEquals("dept_id", fkCol.getFkColumnName());
		// Person's relationship sets no delete rule, unlike Visit's cascade.
		assertSame(JdbcMetaCascadeRule.noAction, fkCol.getDeleteRule());
		assertSame(Person.type.deptId, fk.get(fkCol));

		DbTestModel.dropTables(ctx);
		// Once the table is dropped, the try form gives null.
		assertNull(person.tryDescribeTable(ctx));
		ctx.commit();
	}
}
