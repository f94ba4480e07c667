/*
 * Callback that binds values into a JDBC PreparedStatement, given an actor context and a
 * SqlStatement, starting at a given parameter index.
 */
package com.alvefen.support.db.entity.query.spi;

import com.alvefen.core.system.ActorContext;
import com.alvefen.support.db.entity.SqlStatement;

import java.sql.PreparedStatement;
import java.sql.SQLException;

import org.checkerframework.checker.index.qual.Positive;
import org.checkerframework.checker.nullness.qual.NonNull;

@FunctionalInterface
public interface PreparedStatementWritable {
	int bindStatement(@NonNull ActorContext ac,
			@NonNull SqlStatement stmts,
			@NonNull PreparedStatement stmt,
			@Positive int parameterIndex) throws SQLException;
}
