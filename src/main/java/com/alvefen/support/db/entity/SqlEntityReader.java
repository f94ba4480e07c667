/*
 * Adapts an open JDBC result set to the EntityReader interface. Each next call advances the
 * cursor, has the readable load the row starting at column 1, and asks the event whether that row
 * is accepted. Rejected rows are skipped, SQL errors are rethrown as SaIoRuntimeException, and
 * close releases the result set and then the statement.
 */
package com.alvefen.support.db.entity;

import com.alvefen.core.entity.io.EntityReader;
import com.alvefen.core.io.SaIoRuntimeException;
import com.alvefen.core.system.ActorContext;
import com.alvefen.support.db.entity.query.spi.ResultSetReadable;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.checkerframework.checker.nullness.qual.NonNull;

public class SqlEntityReader implements EntityReader {
	private final @NonNull ActorContext ctx;
	private final @NonNull ResultSet rs;
	private final @NonNull Statement stmt;
	private final @NonNull ResultSetReadable sqlReadable;
	private final @NonNull DbEvent dbEvent;

	public SqlEntityReader(@NonNull ActorContext ctx, @NonNull ResultSetReadable sqlReadable,
			@NonNull Statement stmt, @NonNull ResultSet rs, @NonNull DbEvent dbEvent) {
		this.ctx = ctx;
		this.sqlReadable = sqlReadable;
		this.stmt = stmt;
		this.rs = rs;
		this.dbEvent = dbEvent;
	}

	@Override
	public boolean next() {
		try {
			// Skips rows for which the event does not fire.
			for (;;) {
				if (!rs.next())
					return false;
				sqlReadable.readRow(ctx, rs, 1);
				if (dbEvent.tryFireEvent())
					return true;
			}
		} catch (SQLException e) {
			throw new SaIoRuntimeException(e);
		}
	}

	@Override
	public long totalCount() {
		// The value -1 reports that no total is known; rows are counted only by reading them.
		return -1;
	}

	@Override
	public void close() {
		try {
			// The nested finally closes the statement even when closing the result set throws.
			try {
				rs.close();
			} finally {
				stmt.close();
			}
		} catch (SQLException e) {
			throw new SaIoRuntimeException(e);
		}
	}
}
