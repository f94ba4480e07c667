/*
 * Builds and runs a SQL INSERT of one row into an entity's table. addValue records each column
 * with its value text and an optional writable. A repeated column replaces its earlier value in
 * place, so it keeps its first position. buildQuery writes the column list and the VALUES list in
 * that shared order. execute binds the writables and runs the statement, and toString renders
 * debug SQL from the same writables.
 */
package com.alvefen.support.db.entity.query;

import com.alvefen.core.lang.MultiPartName;
import com.alvefen.core.system.ActorContext;
import com.alvefen.core.text.writer.TextPrinter;
import com.alvefen.support.db.driver.SqlConnection;
import com.alvefen.support.db.entity.DbEntity;
import com.alvefen.support.db.entity.SqlStatement;
import com.alvefen.support.db.entity.query.flavor.DbFlavor;
import com.alvefen.support.db.entity.query.impl.SqlTableExpression;
import com.alvefen.support.db.entity.query.impl.SqlTableName;
import com.alvefen.support.db.entity.query.spi.PreparedStatementWritable;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Map.Entry;

import org.checkerframework.checker.index.qual.NonNegative;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.checkerframework.dataflow.qual.SideEffectFree;

public class SqlInsert extends SqlStatement {
	private @NonNull SqlTableName	tableName;
	/**
	 * Maps each column to its index in setColValues; insertion order keeps the
	 * column list and VALUES list aligned.
	 */
	private final @NonNull Map<@NonNull String, @NonNull Integer>	setColNames = new LinkedHashMap<>();
	/**
	 * The SQL text written into VALUES for each column, at the index stored in setColNames.
	 */
	private final @NonNull ArrayList<@NonNull String>	setColValues = new ArrayList<>();
	/**
	 * The writable of each column, indexed like setColValues; null for a literal value.
	 */
	private final @NonNull ArrayList<@Nullable PreparedStatementWritable> setWritables = new ArrayList<>();
	
	public SqlInsert(@NonNull ActorContext ctx, @NonNull DbFlavor dbFlavor, @NonNull DbEntity dbEntity) {
		super(ctx, dbFlavor);
		tableName = new SqlTableName(dbEntity.dbEntityType().tableName().shortName());
		attrPathToTableName.put(MultiPartName.emptyName, tableName);
	}

	public @NonNegative int execute(@NonNull SqlConnection sqlConn) throws SQLException {
		// With no columns there is nothing to insert, so the connection is not touched and no
		// operation is counted.
		if (setColNames.isEmpty())
			return 0;
		try (@NonNull PreparedStatement stmt = sqlConn.connection().prepareStatement(toSql())) {
			// The bind values are derived from setWritables, whose order matches the column order
			// written by buildQuery, so placeholders line up with their values.
			bind(stmt, new Collection[] {boundWritables(setWritables)});
			@NonNegative int count = stmt.executeUpdate();
			sqlConn.incOperationCount();
			return count;
		}
	}
	
	@SideEffectFree
	@Override
	public @NonNull String toString() {
		// Uses the same bind values as execute, so the debug text shows what execute would bind.
		return debugSql(Collections.singletonList(boundWritables(setWritables)));
	}

	public void addValue(@NonNull String colName, @NonNull String value, @NonNull PreparedStatementWritable writable) {
		@Nullable Integer existingCol = setColNames.get(colName);
		if (existingCol != null) {
			// Overwrites at the existing index: adding a, b, then a again updates slot 0 and the
			// order stays a, b.
			setColValues.set(existingCol, value);
			setWritables.set(existingCol, writable);
		} else {
			// The map size is the next free index, because the map and both lists always grow by
			// one together.
			@NonNull Integer newCol = setColNames.size();
			setColNames.put(colName, newCol);
			setColValues.add(value);
			setWritables.add(writable);
		}
	}
	
	/**
	 * A literal value has no writable; one left from an earlier add of the column is dropped.
	 */
	public void addValue(@NonNull String colName, @NonNull String value) {
		@Nullable Integer existingCol = setColNames.get(colName);
		if (existingCol != null) {
			setColValues.set(existingCol, value);
			setWritables.set(existingCol, null);
		} else {
			@NonNull Integer newCol = setColNames.size();
			setColNames.put(colName, newCol);
			setColValues.add(value);
			setWritables.add(null);
		}
	}
	
	@Override
	public @NonNull SqlTableExpression getPrimaryTable() {
		return tableName;
	}

	@Override
	public void buildQuery(@NonNull TextPrinter out) {
		out.printf("INSERT INTO ");
		tableName.buildQuery(out);
		out.print(" (");
		{
			boolean first =  true;
			for (Entry<String, Integer> entry : setColNames.entrySet()) {
				if (!first) 
					out.println(", ");
				first = false;
				out.print(entry.getKey());
			}
		}
		out.println(")");
		{
			boolean first =  true;
			out.print("VALUES (");
			for (Entry<String, Integer> entry : setColNames.entrySet()) {
				if (!first)
					out.print(",");
				first = false;
				// Each value is read at the column's stored index, which keeps it aligned with the
				// column name printed above.
				out.print(setColValues.get(entry.getValue()));
			}
		}
		out.println(");");
	}

}
