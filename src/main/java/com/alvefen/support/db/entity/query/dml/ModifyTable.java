package com.alvefen.support.db.entity.query.dml;

import com.alvefen.core.lang.KeyValuePair;
import com.alvefen.core.lang.MultiPartName;
import com.alvefen.core.system.ActorContext;
import com.alvefen.support.db.entity.DbValueType;
import com.alvefen.support.db.entity.SqlStatement;
import com.alvefen.support.db.entity.query.flavor.DbFlavor;
import com.alvefen.support.db.entity.query.impl.SqlTableName;
import com.alvefen.support.db.jdbc.model.ColumnMeta;
import com.alvefen.support.db.jdbc.model.JdbcMetaCascadeRule;
import com.alvefen.support.db.jdbc.model.JdbcMetaDeferrability;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Generate SQL for modifying a database table.
 */
public abstract class ModifyTable  extends SqlStatement {
    /**
     * This list is returned by reference from otherStatements(), so callers add to it directly.
     */
    private final @NonNull List<@NonNull String> otherStatements = new ArrayList<>(3);
    /**
     * The name of the table in the database.
     */
	protected final @NonNull String tableName;
	/**
	 * Built from the same name string and returned by getPrimaryTable.
	 */
	protected final @NonNull SqlTableName sqlTableName;
	/**
	 * The commands included in the statement.
	 * A command does not include a terminator.
	 */
	protected final @NonNull List<@NonNull String> commands = new ArrayList<>();

	/**
	 * Create a new ModifyTable object.
	 * @param ctx the actor context.
	 * @param dbFlavor the database flavor we are generating SQL for.
	 * @param tableName the name of the table we are modifying.
	 */
	protected ModifyTable(@NonNull ActorContext ctx, @NonNull DbFlavor dbFlavor, @NonNull String tableName) {
		super(ctx,dbFlavor);
		this.tableName = tableName;
		// Both forms of the name are fixed at construction and never change afterwards.
		this.sqlTableName = new SqlTableName(tableName);
	}
	
	@Override
	public @NonNull SqlTableName getPrimaryTable() {
		return sqlTableName;
	}
	
	/**
	 * Get the name of the table we are modifying.
	 * @return the name of the table.
	 */
	public @NonNull String tableName() {
		return tableName; 
	}

	/**
	 * Get the other statements associated with this modification.
	 * @return the list of other statements.
	 */
	public @NonNull List<@NonNull String> otherStatements() {
		return otherStatements;
	}

	/**
	 * Add a column to the table.
	 * @param colName the column to be added.
	 * @param definition the filtered format the database vendor needs to embed in SQL syntax to create the column.
	 */
	public abstract void addColumn(@NonNull String colName, @NonNull String definition);

	/**
	 * Add a reference to the primary key of this table that includes the specified column.
	 * This is used in DDL statements to create or adjust a table.
	 * @param colName the column name that is referenced with the primary key.
	 */
    public abstract void addPrimaryKey(@NonNull String colName);

	/**
	 * Add a unique index to be added or adjusted based on the DDL it will be executed with.
	 * @param indexName the index name being defined.
	 * @param colName the column in the index.
	 */
	public abstract void addUniqueIndex(@NonNull String indexName, @NonNull String colName);

	/**
	 * Add a command that needs to be generated in this DDL statement.
	 * It lists a command that will be executed as part of this SQL statement.
	 * It should not include a command terminator.
	 * @param command the command to be executed.
	 */
	public void addCommand(@NonNull String command) {
		// Commands are appended in call order with no duplicate check. Subclasses print them in
		// this order.
		commands.add(command);
	}

	/**
	 * Add a primary key for this table.
	 * @param indexName the primary key name.
	 * @param colNames the column names that are in the primary index.
	 * @param anyOrder whether the column order in the primary key matters.
	 */
	public abstract void addPrimaryKey(@Nullable String indexName, @NonNull Collection<@NonNull String> colNames, @NonNull boolean anyOrder);

	/**
	 * Add a unique index on the table.
	 * Typically this is to add the unique index if it doesn't exist or adjust to match the index defined.
	 * @param indexName the local name of the index
	 * @param colNames the names of columns in the index.
	 * @param anyOrder Whether the order of columns must match exactly, or whether matching column names is enough.
	 */
	public abstract void addUniqueIndex(@NonNull String indexName, @NonNull Collection<@NonNull String> colNames, @NonNull boolean anyOrder);

	/**
	 * Add an index on the table.
	 * Typically this is to add the index the first time or adjust the index to match the index defined.
	 * @param indexName the local name of the index
	 * @param colNames the names of columns in the index.
	 * @param ascending true if the index value is retrieved in order of increasing index values.
	 */
	public abstract void addIndex(@NonNull String indexName, @NonNull Collection<@NonNull String> colNames, @NonNull boolean ascending);
	
	/**
	 * Update a column of the table using the database flavor.
	 * @param colName the local column name.
	 * @param colType the filtered column type
	 * @param nullable the new nullability of the column.
	 * @param size the new size of the column.
	 * @param dbCol the existing column metadata, if any.
	 */
	public void updateColumn(@NonNull String colName, @NonNull DbValueType<@NonNull Object> colType, @NonNull boolean nullable, @NonNull int size, @Nullable ColumnMeta dbCol) {
		// The column change is delegated to the flavor, with this statement passed in, so the
		// flavor-specific SQL is applied to this same statement.
		dbFlavor().updateColumn(this,colName,colType,nullable,size,dbCol);
	}
	
	/**
	 * Drop a given primary key from the database.
	 * @param indexName the local index name.
	 */
	public abstract void dropPrimaryKey(@Nullable String indexName);
	
	/**
	 * Drop a unique index.
	 * @param indexName The local name of the index (unqualified or fully qualified.)
	 */
	public abstract void dropUniqueIndex(@NonNull String indexName);

	/**
	 * Remove ("drop") an index.
	 * @param indexName the name of the index to remove from the database.
	 */
	public abstract void dropIndex(@NonNull String indexName);

	/**
	 * Remove ("drop") a foreign key from the database.
	 * @param fkName The name of the foreign key (unqualified or fully qualified.)
	 */
	public abstract void dropForeignKey(@NonNull String fkName);

	/**
	 * Add a foreign key to the table.
	 * @param fkName fully qualified index name
	 * @param refTableName fully qualified name.
	 * @param columnPairs keyValue is the child side column and value is the parent side column.
	 * @param deferrability defer checking until commit is allowed, or false if it must fail for a single statement.
	 * @param onUpdate what to do when an update to the key would orphan these records
	 * @param onDelete what to do when a delete of the key would orphan these records.
	 */
	public abstract void addForeignKey(@NonNull String fkName, @NonNull MultiPartName refTableName, @NonNull Collection<@NonNull KeyValuePair<@NonNull String,@NonNull String>> columnPairs, @Nullable JdbcMetaDeferrability deferrability, @Nullable JdbcMetaCascadeRule onUpdate, @Nullable JdbcMetaCascadeRule onDelete);

	/**
	 * Determine whether this table modification would have no effect on the database if executed.
	 * @return true if applying this modification would result in no change to the database.
	 */
	public abstract boolean isEmpty();
}
