/*
 * Callback that handles one ResultSet row, given an actor context and a row number, and returns an
 * int.
 */
package com.alvefen.support.db.entity.query.spi;

import com.alvefen.core.system.ActorContext;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.checkerframework.checker.nullness.qual.NonNull;

public interface ResultSetReadable {
	int readRow(@NonNull ActorContext ac,@NonNull ResultSet resultSet,int rowNumber) throws SQLException;
}
