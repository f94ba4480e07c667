package com.alvefen.support.db.entity.query.dml;

import com.alvefen.core.system.ActorContext;
import com.alvefen.core.text.writer.TextPrinter;
import com.alvefen.support.db.entity.query.flavor.DbFlavor;

import java.util.ArrayList;
import java.util.List;

import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * Alter Table is used to add to, drop from, or modify an existing database table.
 */
public abstract class AlterTable extends ModifyTable  {
	/**
	 * The beginning of a table alteration.
	 * The actual syntax differs according to the database flavor being generated.
	 */
	protected final @NonNull String alterTableCommand;
	/**
	 * Columns that will be included in the primary key if one is added.
	 * May be empty.
	 */
	protected final @NonNull List<@NonNull String> primaryKey = new ArrayList<>(3);
	
	/**
	 * Create an ALTER TABLE statement.
	 * @param ctx The actor context the statement will be generated in.
	 * @param dbFlavor The database vendor slash version we will be generating for.
	 * @param tableName The name of the table we are altering.
	 * @param alterTableCommand The command used to indicate altering of a table with the specified name.
	 */
	protected AlterTable(@NonNull ActorContext ctx, @NonNull DbFlavor dbFlavor, @NonNull String tableName, @NonNull String alterTableCommand) {
		super(ctx, dbFlavor, tableName);
		this.alterTableCommand = alterTableCommand;
	}

	/**
	 * Determine whether the ALTER TABLE statement would result in any actual change to the database if executed.
	 * @return true if executing this ALTER TABLE would have no effect on the database.
	 */
	@Override
	public boolean isEmpty() {
		// Both commands and primary key columns added through addPrimaryKey count here.
		return commands.isEmpty() && primaryKey.isEmpty();
	}

	/**
	 * Add a column to the table to be added to the primary key.
	 * @param colName the name of the column.
	 */
    @Override
    public void addPrimaryKey(@NonNull String colName) {
    	// Columns are appended as given, in order, with no duplicate check. Their order becomes
    	// the key column order.
    	primaryKey.add(colName);
    }

	/**
	 * Add the generated SQL for this statement to the text output.
	 * @param out the text output.
	 */
	@Override
	public void buildQuery(@NonNull TextPrinter out) {
		// Every statement starts with an SQL comment carrying the context id and the actor id.
		out.printf("/* $[#1]:$[#2] */ ",ctx.id(),ctx.actorId());
		out.print(alterTableCommand).println();
		boolean first = true;
		for (String command : commands) {
			if (!first)
				out.println(",");
			first = false;
			out.print(command);
		}
		// The primary key clause comes after all commands and shares their comma separator.
		if(!primaryKey.isEmpty()) {
			if (!first)
				out.println(",");
			first = false;
        	boolean firstPk = true;
            out.print("ADD PRIMARY KEY(");

            for (String pk : primaryKey) {
                if (!firstPk)
                    out.print(", ");
                firstPk = false;
                out.print(pk);
            }
            out.print(")");
        }
		// The terminator is written only if at least one command or key clause was printed.
		// Otherwise just the header is output.
		if (!first)
			out.println(";");
	}
}
