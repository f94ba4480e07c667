/*
 * Builds a PostgreSQL ALTER TABLE statement on top of the shared AlterTable state. Column and
 * constraint clauses are queued through addCommand. A DROP INDEX is a statement of its own, so it
 * goes to otherStatements. Index and foreign-key creation is handed back to PostgresDb along with
 * this builder, so the dialect decides the SQL. The table, column, constraint and index names
 * handled here are lower-cased; the foreign-key name is passed on unchanged. addPrimaryKey only
 * records the key columns, and the inherited code decides how they are written.
 */
package com.alvefen.support.db.entity.query.flavor.postgres;

import com.alvefen.core.lang.KeyValuePair;
import com.alvefen.core.lang.MultiPartName;
import com.alvefen.core.system.ActorContext;
import com.alvefen.support.db.entity.query.dml.AlterTable;
import com.alvefen.support.db.jdbc.model.JdbcMetaCascadeRule;
import com.alvefen.support.db.jdbc.model.JdbcMetaDeferrability;

import java.util.Collection;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

public class PostgresAlterTable extends AlterTable {

	protected PostgresAlterTable(@NonNull ActorContext ctx, PostgresDb dbFlavor, @NonNull String tableName) {
		// The table name is lower-cased in the prefix, so "Orders" gives "ALTER TABLE orders".
		super(ctx, dbFlavor, tableName, "ALTER TABLE " + tableName.toLowerCase());
	}

	@Override
	public @NonNull PostgresDb dbFlavor() {
		return (PostgresDb)this.dbFlavor;
	}
	
	@Override
	public void addColumn(String colName, String definition) {
			// Only the column name is lower-cased; the type definition is passed through as given.
			addCommand("ADD COLUMN " + colName.toLowerCase() + " " + definition);
	}

	@Override
	public void addUniqueIndex(String keyName, String expression) {
		addCommand("ADD CONSTRAINT " + keyName.toLowerCase() + " " + expression);
	}

	@Override
	public void dropPrimaryKey(@Nullable String indexName) {
		// Without a name, fall back to the default "<table>_pkey" constraint name
		if(indexName != null)
			addCommand("DROP CONSTRAINT IF EXISTS " + indexName.toLowerCase());
		else
			addCommand("DROP CONSTRAINT IF EXISTS " + tableName().toLowerCase() + "_pkey");
	}

	/**
	 * A unique index is dropped as a table constraint. IF EXISTS turns a missing name into a no-op
	 * instead of an error.
	 */
	@Override
	public void dropUniqueIndex(@NonNull String indexName) {
		addCommand("DROP CONSTRAINT IF EXISTS " + indexName.toLowerCase());
	}

	@Override
	public void dropForeignKey(@NonNull String fkName) {
		addCommand("DROP CONSTRAINT IF EXISTS " + fkName.toLowerCase());
	}
	
	@Override
	public void dropIndex(@NonNull String indexName) {
		// This is written as a full statement with its own semicolon, because in PostgreSQL an
		// index is dropped by a separate DROP INDEX and not by an ALTER TABLE clause.
		otherStatements().add("DROP INDEX IF EXISTS " + indexName.toLowerCase() + ";");
	}
	
	@Override
	public void addUniqueIndex(String indexName, Collection<@NonNull String> colNames, boolean anyColsNullable) {
		// The name is lower-cased here so that PostgresDb gets the same case the drop methods use.
		dbFlavor().addUniqueIndex(this, indexName.toLowerCase(), colNames, anyColsNullable);
	}
	
	@Override
	public void addIndex(@NonNull String indexName, @NonNull Collection<@NonNull String> colNames, boolean anyColsNullable) {
		dbFlavor().addIndex(this, indexName.toLowerCase(), colNames, anyColsNullable);
	}
	
	@Override
	public void addPrimaryKey(@Nullable String indexName, Collection<@NonNull String> colNames, boolean anyColsNullable) {
		// Each call replaces any key columns recorded earlier. The index name and the nullability
		// flag are not used.
		primaryKey.clear();
		primaryKey.addAll(colNames);
	}
	
	@Override
	public void addForeignKey(String fkName, MultiPartName refTable, Collection<@NonNull KeyValuePair<@NonNull String, @NonNull String>> cols, @Nullable JdbcMetaDeferrability deferrability,
			@Nullable JdbcMetaCascadeRule onUpdate, @Nullable JdbcMetaCascadeRule onDelete) {
		// Unlike the other names, fkName reaches PostgresDb without lower-casing.
		dbFlavor().addForeignKey(this, fkName, refTable, cols, deferrability, onUpdate, onDelete);
	}
}
