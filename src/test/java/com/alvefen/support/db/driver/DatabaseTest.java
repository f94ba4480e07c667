/*
 * Checks that an actor context's database resource uses the configured PostgreSQL flavor and hands
 * out a connection with auto-commit off. It checks that the context's commit both commits and
 * closes that connection. It also checks that an unknown flavor in a config file fails with a
 * keyed NoSuchElementException.
 */
package com.alvefen.support.db.driver;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alvefen.core.lang.MultiPartName;
import com.alvefen.core.lang.NoSuchElementException;
import com.alvefen.core.system.ActorContext;
import com.alvefen.core.system.SaSystem;
import com.alvefen.support.db.entity.query.flavor.postgres.PostgresDb;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DatabaseTest {

	@Test
	void connectsAndCommitOfTheActorsResourcesCommitsAndCloses() throws Exception {
		ActorContext ctx = SaSystem.system().newActorContext(new MultiPartName("test", "db", "connect"));
		Database db = Database.key.get(ctx);
		assertSame(PostgresDb.flavor, db.dbFlavor());

		// The same Connection object is kept so that it can still be checked after the commit.
		Connection conn = SqlConnection.key.get(ctx).connection();
		assertFalse(conn.getAutoCommit());
		try (Statement st = conn.createStatement()) {
			st.execute("CREATE TABLE db_connect_test (id INTEGER)");
			st.execute("INSERT INTO db_connect_test VALUES (1)");
		}
		// The count is raised by hand after the raw JDBC writes, as DbTestModel.dropTables also
		// does, before the context commits.
		SqlConnection.key.get(ctx).incOperationCount();
		ctx.commit();
		// Commit closes the actor's connection, so the row is checked through a new one. A count
		// of 1 there shows the insert was committed, not only seen inside its own transaction.
		assertTrue(conn.isClosed());

		try (Connection check = db.newConnection(); Statement st = check.createStatement()) {
			try (ResultSet rs = st.executeQuery("SELECT count(*) FROM db_connect_test")) {
				assertTrue(rs.next());
				assertEquals(1, rs.getInt(1));
			}
			st.execute("DROP TABLE db_connect_test");
			// The drop is committed explicitly, so it does not depend on the new connection's
			// auto-commit setting.
			check.commit();
		}
	}

	@Test
	void unknownDbFlavorFails(@TempDir Path dir) throws Exception {
		SaSystem.system();
		Files.createDirectories(dir.resolve("config"));
		// Only the flavor is set, and it is set to a name with no registered flavor.
		Files.writeString(dir.resolve("config/db.properties"), "dbFlavor: \"mysql\"\n");
		TestSystem system = new TestSystem(dir.toFile());
		ActorContext ctx = system.newActorContext(new MultiPartName("test", "db", "flavor"));
		// The failure's key names the kind of missing element and the configured value.
		NoSuchElementException ex = assertThrows(NoSuchElementException.class, () -> Database.key("flavorTest").get(ctx));
		assertEquals(new MultiPartName("NoSuchElement", "DbFlavor", "mysql"), ex.toKey());
	}

	/** A second, never started system whose file resources also look in one directory. */
	private static class TestSystem extends SaSystem {
		TestSystem(File dir) {
			super(new MultiPartName("test", "dbsystem"), false);
			// Points file resources at the temp directory, so config/db.properties is read from
			// there.
			initializeFileResources(sysCtx, List.of(dir));
		}
	}
}
