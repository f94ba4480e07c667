/*
 * Wraps one JDBC connection, opened from a named Database, as a transactional resource keyed by
 * database name and connection name. Callers raise operationCount for each statement, and DDL
 * counts only when the flavor says it requires a commit. commit and rollback call the driver only
 * when autoCommit is off and the count is above zero. Commit, rollback and closeResource all close
 * the JDBC connection, so each SqlConnection serves one unit of work and then becomes unusable.
 */
package com.alvefen.support.db.driver;

import com.alvefen.core.io.SaIoRuntimeException;
import com.alvefen.core.lang.MultiPartName;
import com.alvefen.core.lang.id.UniqueId;
import com.alvefen.core.system.ActorContext;
import com.alvefen.core.system.resource.ResourceKey;
import com.alvefen.core.system.resource.ResourceSpi;
import com.alvefen.core.text.writer.TextPrinter;
import com.alvefen.core.type.JavaType;
import com.alvefen.core.type.Type;

import java.sql.Connection;
import java.sql.SQLException;

import org.checkerframework.checker.initialization.qual.Initialized;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.UnknownKeyFor;
import org.checkerframework.dataflow.qual.SideEffectFree;

public class SqlConnection {

	public static final @NonNull Type<SqlConnection> type = JavaType.forClass(SqlConnection.class);

	/**
	 * The default key has the full name safeature.database.primary.primary.
	 */
	public static final @NonNull ResourceKey<SqlConnection> key = key("primary","primary");

	public static final @NonNull ResourceKey<SqlConnection> key(@NonNull String dbName,@NonNull String name) {
		@NonNull MultiPartName fqn = new MultiPartName("safeature","database",dbName,name);
		return ResourceKey.valueOf(fqn, type, (ctx,unused)->new SqlConnection(ctx,fqn).new SqlConnectionSpi());
	}

	private final @NonNull Database db;
	private final @NonNull Connection conn;
	
	/**
	 * This counts the work done since the connection opened. Zero means commit or rollback has
	 * nothing to send to the driver.
	 */
	private @UnknownKeyFor @NonNull @Initialized int operationCount = 0;
	private final @UnknownKeyFor @NonNull @Initialized boolean autoCommit;
	private final @NonNull UniqueId id = new UniqueId();
	private final @NonNull MultiPartName connId;
	private @UnknownKeyFor @NonNull @Initialized boolean open = true;
	private final @NonNull MultiPartName name;
	
	public @NonNull MultiPartName connId() {
		return connId;
	}
	
	public void incOperationCount() {
		operationCount++;
	}
	
	/**
	 * When the flavor's ddlRequiresCommit is false, DDL does not raise the count, so DDL alone
	 * triggers no commit or rollback.
	 */
	public void incDdlCount() {
		if (db.dbFlavor().ddlRequiresCommit()) {
			operationCount++;
		}
	}
	
	@Override
	@SideEffectFree
	public @NonNull String toString() {
		return TextPrinter.forClass(getClass()).printKeyValueLine("id", connId)
				.printKeyValueLine("db", db)
				.printKeyValueLine("conn", conn.toString())
				.printKeyValueLine("opCount", operationCount)
				.printKeyValueLine("autoCommit", autoCommit)
				.printValueLine("closed", !open)
				.done().toString();

	}
	
	private SqlConnection(@NonNull ActorContext ctx,@NonNull MultiPartName name) {
		try {
		this.name = name;
		// Dropping the last part, the connection name, leaves the database part. Its short name
		// selects the Database resource, for example "primary" for
		// safeature.database.primary.primary.
		db = Database.key(name.removeLast().shortName()).get(ctx);
			this.conn = db.newConnection();
			// The value is read back from the driver rather than from Database, so it reflects
			// what the connection actually accepted.
			this.autoCommit = conn.getAutoCommit();
			// The id is the actor's id with this object's UniqueId number appended.
			this.connId = ctx.actorId().append(Integer.toString(id.intValue()));
		} catch (SQLException ex) {
			// Only an SQLException is wrapped here, reported under the name with "connFailure"
			// appended.
			throw new SaIoRuntimeException(name.append("connFailure"), "Cannot open connection", ex);
		}
	}

	/**
	 * open becomes false only after close succeeds. If close throws, toString still reports the
	 * connection as not closed.
	 */
	private void doClose() throws SQLException {
		conn.close();
		open = false;
			
	}
	
	public @NonNull Connection connection() {
		return conn;
	}
	
	private class SqlConnectionSpi implements ResourceSpi<SqlConnection> {
		
		@Override
		@SideEffectFree
		public @NonNull String toString() {
			return "Spi." + SqlConnection.this.toString();
		}

		@Override
		public @NonNull SqlConnection resource(@NonNull ActorContext ctx) {
			return SqlConnection.this;
		}

		@Override
		public void closeResource(@NonNull ActorContext ctx) {
			try {
				doClose();
			} catch (SQLException ex) {
				throw new SaIoRuntimeException(name.append("closeFailure"),"Cannot close connection",ex);
			}
		}

		@Override
		public void commit(@NonNull ActorContext ctx) {
			try {
				try {
					// The driver's current autoCommit is checked, not the cached field. With a
					// count of 0, no commit round trip is made.
					if (!conn.getAutoCommit() && operationCount > 0) {
						conn.commit();
					}
					// The counter resets only when the commit succeeds. The finally block closes
					// the connection even when the commit throws.
					operationCount = 0;
				} finally {
					doClose();
				}
			} catch (SQLException ex) {
				throw new SaIoRuntimeException(name.append("commitFailure"),"Cannot commit connection",ex);
			}
		}

		@Override
		public void rollback(@NonNull ActorContext ctx) {
			try {
				try {
					// This mirrors commit: it rolls back only pending work when autoCommit is off,
					// and it always closes afterwards.
					if (!conn.getAutoCommit() && operationCount > 0) {
						conn.rollback();
					}
					operationCount = 0;
				} finally {
					doClose();
				}
			} catch (SQLException ex) {
				throw new SaIoRuntimeException(name.append("commitFailure"),"Cannot rollback connection",ex);
			}
		}
	}
}
