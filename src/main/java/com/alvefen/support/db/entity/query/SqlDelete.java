/*
 * Builds and runs a SQL DELETE against the table of the given entity. The table name is taken once
 * in the constructor and registered under the empty attribute path. Conditions accumulate in the
 * inherited where clause through addWhere. buildQuery writes the DELETE FROM line followed by that
 * clause, and execute prepares the resulting SQL, binds the where clause's variables and returns
 * the affected row count.
 */
package com.alvefen.support.db.entity.query;

import com.alvefen.core.lang.MultiPartName;
import com.alvefen.core.system.ActorContext;
import com.alvefen.core.text.writer.TextPrinter;
import com.alvefen.support.db.driver.SqlConnection;
import com.alvefen.support.db.entity.DbEntity;
import com.alvefen.support.db.entity.query.flavor.DbFlavor;
import com.alvefen.support.db.entity.query.impl.SqlTableExpression;
import com.alvefen.support.db.entity.query.impl.SqlTableName;
import com.alvefen.support.db.entity.query.spi.PreparedStatementWritable;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Collection;

import org.checkerframework.checker.index.qual.NonNegative;
import org.checkerframework.checker.nullness.qual.NonNull;

public class SqlDelete extends SqlStatementWithWhere {

	private @NonNull SqlTableName		tableName;
	
	public SqlDelete(@NonNull ActorContext ctx, @NonNull DbFlavor dbFlavor, @NonNull DbEntity dbEntity) {
		super(ctx, dbFlavor);
		tableName = new SqlTableName(dbEntity.dbEntityType().tableName().shortName());
		// Registers the table under the empty attribute path, which stands for the entity itself
		// rather than a related one.
		attrPathToTableName.put(MultiPartName.emptyName, tableName);
	}

	public @NonNegative int execute(@NonNull SqlConnection sqlConn) throws SQLException {
		try (@NonNull PreparedStatement stmt = sqlConn.connection().prepareStatement(toSql())) {
			// A DELETE has placeholders only in its where clause, so that clause's bind variables
			// are the only group bound.
			bind(stmt, new Collection[] {where.bindVariables()});
			@NonNegative int count = stmt.executeUpdate();
			// Counted only after executeUpdate succeeds; if it throws, the count is untouched and
			// try-with-resources still closes the statement.
			sqlConn.incOperationCount();
			return count;
		}
	}

	public void addWhere(@NonNull String where, @NonNull PreparedStatementWritable writable) {
		this.where.addWhere(where, writable);
	}
	
	public void addWhere(@NonNull String where) {
		this.where.addWhere(where);
	}

	@Override
	public void buildQuery(@NonNull TextPrinter out) {
		out.printf("DELETE FROM ");
		tableName.buildQuery(out);
		// The line break keeps the where clause's text off the table-name line.
		out.println();
		where.buildQuery(out);
	}

	@Override
	public @NonNull SqlTableExpression getPrimaryTable() {
		return tableName;
	}
}
