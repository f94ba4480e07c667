/*
 * Builds DDL and DML statements with PostgresDb's statement builders, checks their exact text and
 * runs them against the DbTestModel tables. Builders whose text starts with a leading comment are
 * compared through afterComment. The last test needs no tables. It checks that setting a column
 * twice keeps one entry with the second bind value, using toString, which shows bind values
 * inline.
 */
package com.alvefen.support.db.entity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alvefen.core.entity.AttributePath;
import com.alvefen.core.entity.relation.IndexAndRelationships;
import com.alvefen.core.entity.relation.Relationship;
import com.alvefen.core.lang.KeyValuePair;
import com.alvefen.core.lang.MultiPartName;
import com.alvefen.core.system.ActorContext;
import com.alvefen.support.db.driver.SqlConnection;
import com.alvefen.support.db.entity.DbTestModel.Dept;
import com.alvefen.support.db.entity.DbTestModel.Person;
import com.alvefen.support.db.entity.query.SqlDelete;
import com.alvefen.support.db.entity.query.SqlInsert;
import com.alvefen.support.db.entity.query.SqlSelect;
import com.alvefen.support.db.entity.query.SqlUpdate;
import com.alvefen.support.db.entity.query.dml.AlterTable;
import com.alvefen.support.db.entity.query.dml.CreateTable;
import com.alvefen.support.db.entity.query.flavor.postgres.PostgresDb;
import com.alvefen.support.db.jdbc.model.JdbcMetaCascadeRule;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.List;

import org.junit.jupiter.api.Test;

class SqlTextTest {

	private static void run(Connection conn, String sql) throws Exception {
		try (Statement st = conn.createStatement()) {
			st.execute(sql);
		}
	}

	/** The statement without its leading comment of context id and actor. */
	private static String afterComment(String sql) {
		return sql.substring(sql.indexOf("*/ ") + 3).strip();
	}

	@Test
	void createAndAlterTableAsTextAndRun() throws Exception {
		ActorContext ctx = DbTestModel.newContext("ddl");
		DbTestModel.createTables(ctx);
		Connection conn = SqlConnection.key.get(ctx).connection();

		CreateTable create = PostgresDb.flavor.newCreateTable(ctx, "sqltext");
		create.addColumn("id", "INTEGER NOT NULL");
		create.addColumn("label", "VARCHAR(20) NULL");
		// No name is given, so the key is written as a bare PRIMARY KEY clause.
		create.addPrimaryKey(null, List.of("id"), false);
		create.addIndex("sqltext_label_ix", List.of("label"), true);
		assertEquals("CREATE TABLE sqltext(\n    id INTEGER NOT NULL,\n    label VARCHAR(20) NULL,\n"
				+ "    PRIMARY KEY(id)\n);", create.toSql().strip());
		// The index is not part of the table text but a separate statement, run after the table
		// exists.
		assertEquals(List.of("CREATE INDEX sqltext_label_ix ON sqltext (label);"), create.otherStatements());
		run(conn, create.toSql());
		for (String sql : create.otherStatements())
			run(conn, sql);

		AlterTable alter = PostgresDb.flavor.newAlterTable(ctx, "sqltext");
		alter.addColumn("dept_id", "INTEGER NULL");
		alter.addUniqueIndex("sqltext_label_uk", List.of("label"), true);
		// Maps the local dept_id to dept's id. The referenced table is written by its table name
		// alone.
		alter.addForeignKey("sqltext_dept_fk", new MultiPartName("alvefen", "public", "dept"),
				List.of(KeyValuePair.of("dept_id", "id")), null, null, JdbcMetaCascadeRule.cascade);
		assertEquals("ALTER TABLE sqltext\nADD COLUMN dept_id INTEGER NULL,\n"
				+ "ADD CONSTRAINT sqltext_label_uk UNIQUE NULLS NOT DISTINCT (label),\n"
				+ "ADD CONSTRAINT sqltext_dept_fk FOREIGN KEY(dept_id) REFERENCES dept(id) ON DELETE CASCADE;",
				afterComment(alter.toSql()));
		run(conn, alter.toSql());

		// sqltext is dropped first because its foreign key references dept.
		run(conn, "DROP TABLE sqltext");
		DbTestModel.dropTables(ctx);
		ctx.commit();
	}

	@Test
	void selectUpdateDeleteAsTextAndRun() throws Exception {
		ActorContext ctx = DbTestModel.newContext("dml");
		DbTestModel.createTables(ctx);
		Connection conn = SqlConnection.key.get(ctx).connection();
		run(conn, "INSERT INTO dept (id, name) VALUES (7, 'Sales')");
		run(conn, "INSERT INTO person (id, name, dept_id) VALUES (1, 'Ann', 7), (2, 'Bob', 7)");

		// dept joined with person: the joined entity is the base side of person_dept_fk
		Relationship deptFk = Person.type.getFacet(IndexAndRelationships.facetKey).tryFindRelatedTo(Dept.type);
		DbEntity dept = Dept.type.instantiate(ctx).getOrCreateFacet(DbEntityType.facetKey);
		dept.dbAttr(Dept.type.name).setValue(ctx, "Sales");
		DbEntity person = Person.type.instantiate(ctx).getOrCreateFacet(DbEntityType.facetKey);
		String[] sql = new String[1];
		int rows = 0;
		// The callback edits the query before it runs, and the one-element array lets the lambda
		// hand the text out.
		try (SqlEntityReader reader = dept.find(ctx, (c, query) -> {
			query.addJoin(new AttributePath(Person.type), person, deptFk);
			// t01 is the base table and t02 the first join, so the order uses the person alias.
			query.addOrderBy("t02.id DESC");
			sql[0] = query.toSql();
		})) {
			while (reader.next())
				rows++;
		}
		assertEquals("SELECT\n\tt01.id,\n\tt01.name\nFROM\n\tdept t01\n"
				+ "LEFT OUTER JOIN person t02 ON\n\tt02.dept_id = t01.id\n"
				+ "WHERE\n\tt01.name = ?\nORDER BY\n\tt02.id DESC", afterComment(sql[0]));
		// The join gives one dept row per person, so two rows.
		assertEquals(2, rows);

		SqlSelect constant = new SqlSelect(ctx, PostgresDb.flavor);
		// There is no FROM clause; PostgreSQL accepts a select of a constant alone.
		constant.addSelect("1");
		assertEquals("SELECT\n\t1", afterComment(constant.toSql()));
		try (Statement st = conn.createStatement(); ResultSet rs = st.executeQuery(constant.toSql())) {
			assertTrue(rs.next());
		}

		SqlUpdate update = PostgresDb.flavor.newSqlUpdate(ctx, dept, DbOp.preUpdateRecord);
		// The name goes in as a bind value, so its apostrophes need no escaping in the SQL text.
		update.addSet("name", "?", DbValueTypes.string.toWritable("O'Brien's"));
		update.addWhere("id", " = ?", DbValueTypes.int32, 7);
		assertEquals("UPDATE dept\nSET\n\tname=?\nWHERE\n\tid = ?", update.toSql().strip());
		// execute returns the row count, which is the one dept with id 7.
		assertEquals(1, update.execute(SqlConnection.key.get(ctx)));
		try (Statement st = conn.createStatement(); ResultSet rs = st.executeQuery("SELECT name FROM dept")) {
			assertTrue(rs.next());
			assertEquals("O'Brien's", rs.getString(1));
		}

		SqlDelete delete = PostgresDb.flavor.newSqlDelete(ctx, person);
		delete.addWhere("dept_id = ?", DbValueTypes.int32.toWritable(7));
		assertEquals("DELETE FROM person\nWHERE\n\tdept_id = ?", delete.toSql().strip());
		// Both persons of dept 7 are removed.
		assertEquals(2, delete.execute(SqlConnection.key.get(ctx)));

		DbTestModel.dropTables(ctx);
		ctx.commit();
	}

	@Test
	void columnSetAgainKeepsItsBindValue() {
		ActorContext ctx = DbTestModel.newContext("reset");
		DbEntity dept = Dept.type.instantiate(ctx).getOrCreateFacet(DbEntityType.facetKey);
		SqlUpdate update = PostgresDb.flavor.newSqlUpdate(ctx, dept, DbOp.preUpdateRecord);
		// An expression with no bind value is written as given.
		update.addSet("id", "id + 1");
		update.addSet("name", "?", DbValueTypes.string.toWritable("a"));
		update.addSet("name", "?", DbValueTypes.string.toWritable("b"));
		// One name entry remains, holding the second value. toString shows bind values as quoted
		// literals.
		assertEquals("UPDATE dept\nSET\n\tid=id + 1, \n\tname='b'", update.toString().strip());
		SqlInsert insert = PostgresDb.flavor.newSqlInsert(ctx, dept);
		insert.addValue("id", "7");
		insert.addValue("name", "?", DbValueTypes.string.toWritable("a"));
		insert.addValue("name", "?", DbValueTypes.string.toWritable("b"));
		// The column list also keeps name once, with 'b' as its value.
		assertEquals("INSERT INTO dept (id, \nname)\nVALUES (7,'b');", insert.toString().strip());
	}
}
