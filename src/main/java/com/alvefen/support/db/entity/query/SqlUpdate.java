package com.alvefen.support.db.entity.query;

import com.alvefen.core.entity.AttributePath;
import com.alvefen.core.lang.MultiPartName;
import com.alvefen.core.lang.StreamFilter;
import com.alvefen.core.system.ActorContext;
import com.alvefen.core.text.writer.TextPrinter;
import com.alvefen.support.db.driver.SqlConnection;
import com.alvefen.support.db.entity.DbAttribute;
import com.alvefen.support.db.entity.DbEntity;
import com.alvefen.support.db.entity.DbOp;
import com.alvefen.support.db.entity.DbValueType;
import com.alvefen.support.db.entity.query.flavor.DbFlavor;
import com.alvefen.support.db.entity.query.impl.SqlTableExpression;
import com.alvefen.support.db.entity.query.impl.SqlTableName;
import com.alvefen.support.db.entity.query.spi.PreparedStatementWritable;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import org.checkerframework.checker.index.qual.NonNegative;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.checkerframework.dataflow.qual.SideEffectFree;

/**
 * Generate and execute an SQL Update statement.
 */
public class SqlUpdate extends SqlStatementWithWhere {
	private @NonNull SqlTableName tableName;
	private final @NonNull DbEntity dbEntity;
	/**
	 * Maps each SET column to its index in setColValues. Indexes are handed out in insertion
	 * order, and LinkedHashMap iterates in that order, so buildQuery emits the SET columns in
	 * index order.
	 */
	private final @NonNull Map<@NonNull String,@NonNull Integer> setColNames = 
		new LinkedHashMap<>();
	private final @NonNull ArrayList<@NonNull String> setColValues = new ArrayList<>();
	/**
	 * The writable of each SET column, indexed like setColValues; null for a literal value. The
	 * others are bound in list order, which matches the order of the bind placeholders in the SET
	 * clause, so positional binding lines up.
	 */
	private final @NonNull ArrayList<@Nullable PreparedStatementWritable> setWritables = new ArrayList<>();
	private @NonNull DbOp op;

	/**
	 * Create an Update statement.
	 * @param ctx the actor context.
	 * @param dbFlavor the database we are updating.
	 * @param dbEntity the database entity for the table we are updating.
	 * @param op the persistence methodology.
	 */
	public SqlUpdate(@NonNull ActorContext ctx, @NonNull DbFlavor dbFlavor,
		@NonNull DbEntity dbEntity, @NonNull DbOp op) {
		super(ctx,dbFlavor);
		this.op = op;
		this.dbEntity = dbEntity;
		// The table is named only by the entity table's short name, with no alias.
		tableName = new SqlTableName(dbEntity.dbEntityType().tableName().shortName(), null);
		dbEntities.add(dbEntity);
		dbEntityMap.put(tableName, dbEntity);
		// The empty attribute path is registered to this single table, so attribute paths with no
		// prefix resolve to it.
		attrPathToTableName.put(MultiPartName.emptyName, tableName);
	}

	/**
	 * Get the persistence methodology.
	 * @return the persistence methodology.
	 */
	public @NonNull DbOp dbOp() {
		return op;
	}

	/**
	 * Execute the update statement.
	 * @param sqlConn the connection to issue the update on.
	 * @return the number of updated rows.
	 * @throws SQLException if there is a problem issuing the update.
	 */
	public @NonNegative @NonNull int execute(@NonNull SqlConnection sqlConn) throws SQLException {
		// Without any SET column, buildQuery would emit no SET clause, so nothing is prepared or
		// sent and 0 rows is reported.
		if (setColNames.isEmpty())
			return 0;
		try (@NonNull
		PreparedStatement stmt = sqlConn.connection().prepareStatement(toSql()); ) {
			// SET writables go first and WHERE bind variables second, matching their placeholder
			// order in the generated text.
			bind(stmt,boundWritables(setWritables),where.bindVariables());
			@NonNegative int count = stmt.executeUpdate();
			// The operation count is bumped only after executeUpdate returns; a thrown
			// SQLException skips it.
			sqlConn.incOperationCount();
			return count;
		}
	}

	@Override
	@SideEffectFree
	public @NonNull String toString() {
		// The debug SQL uses the same writable order as execute: SET first, then WHERE.
		return debugSql(Arrays.asList(boundWritables(setWritables),where.bindVariables()));
	}

	/**
	 * Add a literal SET column assignment to this update statement.
	 * @param colName the name of the column.
	 * @param value the literal value that can be embedded directly in the SQL.
	 */
	public void addSet(@NonNull String colName, @NonNull String value) {
		// Setting a column again replaces its value in place and keeps its original position. For
		// example, setting a, b, then a again yields "a=<new>, b=...".
		@Nullable Integer existingCol = setColNames.get(colName);
		if (existingCol != null) {
			setColValues.set(existingCol, value);
			setWritables.set(existingCol, null);
		} else {
			// A new column's index equals the current map size, which is also the next slot
			// appended to setColValues.
			@NonNull Integer newCol = setColNames.size();
			setColNames.put(colName, newCol);
			setColValues.add(value);
			setWritables.add(null);
		}
	}

	/**
	 * Add a parameterized SET column assignment to this update statement
	 * @param colName the name of the column to assign.
	 * @param bindVar a positional bind variable to represent a value that is substituted into the statement.
	 * @param writable writer to bind the value with.
	 */
	public void addSet(@NonNull String colName, @NonNull String bindVar, @NonNull PreparedStatementWritable writable) {
		@Nullable Integer existingCol = setColNames.get(colName);
		if (existingCol != null) {
			setColValues.set(existingCol, bindVar);
			// Replacing the writable at the same index keeps the bind order unchanged when a
			// column is re-set.
			setWritables.set(existingCol, writable);
		} else {
			@NonNull Integer newCol = setColNames.size();
			setColNames.put(colName, newCol);
			setColValues.add(bindVar);
			setWritables.add(writable);
		}
	}

	/**
	 * Will this update statement change the database if applied?
	 * @return true if it should change the database.
	 */
	
	public boolean hasSet() {
		return !setColNames.isEmpty();
	}
	
	/**
	 * Does this update statement restrict the rows it changes? 
	 * @return true if this statement has a WHERE predicate.
	 */
	public boolean hasWhere() {
		return !where.isEmpty();
	}

	/**
	 * Add a WHERE predicate to a column using a literal value that can be embedded directly in the SQL.
	 * @param colName the name of the column.  May be fully qualified.
	 * @param value the literal value that can be embedded directly in the SQL.
	 */
	public void addWhere(@NonNull String colName, @NonNull String value) {
		where.addWhere(colName, value);
	}

	/**
	 * Add a WHERE predicate to a column using a parameterized value.
	 * @param colName the name of the column.  May be fully qualified.
	 * @param bindVar the variable used in the statement to represent the value.
	 * @param writable writer to bind the value with.
	 */
	
	public void addWhere(@NonNull String colName, @NonNull String bindVar, @NonNull PreparedStatementWritable writable) {
		where.addWhere(colName, bindVar,writable);
	}
	
	public <@NonNull T extends Object> void addWhere(@NonNull String colName, @NonNull String bindVar, @NonNull DbValueType<T> dbType, @Nullable T dbValue) {
		where.addWhere(colName, bindVar, dbType.toWritable(dbValue));
	}

	/**
	 * Set filter criteria on the WHERE predicate.
	 * @param filter the filter used to generate the WHERE predicate.
	 */
	public void addWhere(@NonNull StreamFilter filter) {
		@NonNull AttributePath attrPath = new AttributePath(dbEntity.toEntity().type());
		for (@NonNull DbAttribute dbAttr : dbEntity.dbAttrs()) {
			// Only attributes that currently hold a value contribute to the WHERE predicate.
			if (dbAttr.hasValue())
				dbAttr.generateUpdate(ctx,filter,dbOp(),attrPath,this,false,true);
		}
	}
	
	@Override
	public void buildQuery(@NonNull TextPrinter out) {
		out.print("UPDATE ");
		tableName.buildQuery(out);
		out.println();
		if (!setColNames.isEmpty()) {
			out.println("SET");
			boolean first = true;
			for (Map.Entry<@NonNull String,@NonNull Integer> entry : setColNames.entrySet()) {
				if (!first)
					out.println(", ");
				first = false;
				out.print("\t");
				// The stored index picks the value, so a replaced value still prints at the
				// column's first position.
				out.print(entry.getKey()).print("=").print(setColValues.get(entry.getValue()));
			}
			out.println();
		}
		where.buildQuery(out);
	}

	@Override
	public @NonNull SqlTableExpression getPrimaryTable() {
		return tableName;
	}
}
