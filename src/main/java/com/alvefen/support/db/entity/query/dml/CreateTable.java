package com.alvefen.support.db.entity.query.dml;

import com.alvefen.core.system.ActorContext;
import com.alvefen.core.text.writer.TextPrinter;
import com.alvefen.core.text.writer.format.Indent;
import com.alvefen.support.db.entity.query.flavor.DbFlavor;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Generate Sql for a create table statement of a specific database flavor.
 */
public abstract class CreateTable extends ModifyTable {
	/**
	 * The beginning of a "CREATE TABLE" statement that varies between database flavors.
	 */
	protected final @NonNull String createTableCommand;
	/**
	 * The column names that comprise the primary key.
	 */
	protected final @NonNull List<@NonNull String> primaryKey = new ArrayList<>(3);
	/**
	 * The unique key definitions that will be created with the table.
	 */
	protected final @NonNull Map<@NonNull String,@NonNull String> uniqueKeys = new LinkedHashMap<>();
	/**
	 * The columns that will be created, mapped to their definitions.
	 */
	protected final @NonNull Map<@NonNull String,@NonNull String> cols = new LinkedHashMap<>();
	

	/**
	 * Create a new CreateTable statement.
	 * @param ctx the actor context.
	 * @param dbFlavor the database flavor we are generating SQL for.
	 * @param tableName the name of the table we are creating.
	 * @param createTableCommand the command that begins the create table statement.
	 */
	protected CreateTable(@NonNull ActorContext ctx, @NonNull DbFlavor dbFlavor, @NonNull String tableName, @NonNull String createTableCommand) {
		super(ctx, dbFlavor, tableName);
		this.createTableCommand = createTableCommand;
	}

	/**
	 * Add a column to the create table statement.
	 * @param colName the name of the column to add.
	 * @param definition The table column definition.  This must be filtered with the currently active database flavor.
	 *  This should only include the definition of the columns (name, type, nullability and default).  NOT constraints
	 *  or the index definition.
	 */
	@Override
	public void addColumn(@NonNull String colName, @NonNull String definition) {
		// Re-adding a column replaces its definition but keeps its original position, because
		// LinkedHashMap retains the first insertion order.
		cols.put(colName,definition);
	}

	/**
	 * Add a column to the primary key that will be created with this statement.
	 * @param colName the name of the column to be added to the primary key.
	 */
	@Override
	public void addPrimaryKey(@NonNull String colName) {
		primaryKey.add(colName);
	}

	@Override
	public void buildQuery(@NonNull TextPrinter out) {
		// The body order is columns, then primary key, then commands, then unique keys. The shared
		// first flag puts a comma between any two entries, across all sections.
		out.print(createTableCommand).println("(");
		boolean first = true;
		// Everything between the opening and closing parentheses is indented. endFormat must run
		// before the closing line.
		out.startFormat(Indent.format);
		for (Map.Entry<String,String> colEntry : cols.entrySet()) {
			if (!first)
				out.println(",");
			first = false;
			out.print(colEntry.getKey()).print(" ").print(colEntry.getValue());
		}
		if(!primaryKey.isEmpty()) {
			if (!first)
				out.println(",");
			first = false;
        	boolean firstPk = true;
            out.print("PRIMARY KEY(");

            for (String pk : primaryKey) {
                if (!firstPk)
                    out.print(", ");
                firstPk = false;
                out.print(pk);
            }
            out.print(")");
        }
		// Commands here are table-level clauses placed inside the parentheses, after the primary
		// key.
		if (!commands.isEmpty()) {
			for (String fk : commands) {
				if (!first)
					out.println(",");
				first = false;
				out.print(fk);
			}
		}
		if (!uniqueKeys.isEmpty()) {
			for (String fk : uniqueKeys.values()) {
				if (!first)
					out.println(",");
				first = false;
				out.print(fk);
			}
		}
		// The last entry gets a plain newline, so ");" lands on its own line without a trailing
		// comma.
		if (!first)
			out.println();
		out.endFormat();
		out.println(");");
	}

	/**
	 * Determine whether this statement would have no effect if executed.
	 * @return True if this statement has no columns to create.
	 */
	@Override
	public boolean isEmpty() {
		// Only columns decide emptiness. A statement with keys or commands but no columns still
		// reports empty.
		return cols.isEmpty();
	}

	@Override
	public void dropPrimaryKey(@Nullable String indexName) {
		// A null name is a no-op. Any named primary key drop is rejected, because the table does
		// not exist yet.
		if (indexName != null)
			throw new IllegalStateException("Cannot drop primaryKey " + indexName + " on " + this);
	}

	@Override
	public void dropUniqueIndex(@NonNull String indexName) {
		// Every drop request on a table being created throws.
		throw new IllegalStateException("Cannot drop uniqueIndex " + indexName + " on " + this);
	}
	@Override
	public void dropForeignKey(@NonNull String fkName) {
		throw new IllegalStateException("Cannot drop foreignKey " + fkName + " on " + this);
	}
	@Override
	public void dropIndex(@NonNull String indexName) {
		throw new IllegalStateException("Cannot index " + indexName + " on " + this);
	}
}
