/*
 * Assembles a PostgreSQL CREATE TABLE statement from the column definitions, primary-key columns,
 * named unique constraints and extra commands held in the inherited CreateTable state. Index and
 * foreign-key requests are delegated to PostgresDb, which gets this builder so it can add to that
 * state. buildQuery prints everything as one comma-separated list in parentheses: columns first,
 * then PRIMARY KEY, then the unique constraints, then the commands. Names keep the case they are
 * given.
 */
package com.alvefen.support.db.entity.query.flavor.postgres;

import com.alvefen.core.lang.KeyValuePair;
import com.alvefen.core.lang.MultiPartName;
import com.alvefen.core.system.ActorContext;
import com.alvefen.core.text.writer.TextPrinter;
import com.alvefen.core.text.writer.format.Indent;
import com.alvefen.support.db.entity.query.dml.CreateTable;
import com.alvefen.support.db.jdbc.model.JdbcMetaCascadeRule;
import com.alvefen.support.db.jdbc.model.JdbcMetaDeferrability;

import java.util.Collection;
import java.util.Map;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

public class PostgresCreateTable extends CreateTable {

	protected PostgresCreateTable(@NonNull ActorContext ctx, PostgresDb dbFlavor, @NonNull String tableName) {
		super(ctx, dbFlavor, tableName, "CREATE TABLE " + tableName);
	}
	
	@Override
	public @NonNull PostgresDb dbFlavor() {
		return (PostgresDb)this.dbFlavor;
	}

	@Override
	public void addUniqueIndex(@NonNull String keyName, String expression) {
		// The entry is keyed by the constraint name, so adding the same name again replaces the
		// earlier constraint.
		uniqueKeys.put(keyName, "CONSTRAINT " + keyName + " " + expression);
	}
	
	@Override
	public void addUniqueIndex(String indexName, Collection<@NonNull String> colNames, boolean anyColsNullable) {
		dbFlavor().addUniqueIndex(this, indexName, colNames, anyColsNullable);
	}
	
	@Override
	public void addIndex(@NonNull String indexName, @NonNull Collection<@NonNull String> colNames, boolean anyColsNullable) {
		dbFlavor().addIndex(this, indexName, colNames, anyColsNullable);
	}
	
	@Override
	public void addPrimaryKey(@Nullable String indexName, Collection<@NonNull String> colNames, boolean anyColsNullable) {
		// Each call replaces the earlier key columns. The index name and the nullability flag are
		// ignored.
		primaryKey.clear();
		primaryKey.addAll(colNames);
	}
	
	@Override
	public void addForeignKey(String fkName, MultiPartName refTable, Collection<@NonNull KeyValuePair<@NonNull String, @NonNull String>> cols, @Nullable JdbcMetaDeferrability deferrability, @Nullable JdbcMetaCascadeRule onUpdate, @Nullable JdbcMetaCascadeRule onDelete) {
		dbFlavor().addForeignKey(this, fkName, refTable, cols, deferrability, onUpdate, onDelete);
	}

	@Override
	public void buildQuery(@NonNull TextPrinter out) {
		out.print(createTableCommand).println("(");
		
		// first stays true until any item is printed. Each later item prints ",\n" before itself,
		// so the list never ends with a comma. Columns a int and b text with key a give "a int,\nb
		// text,\nPRIMARY KEY(a)".
		boolean first = true;
		out.startFormat(Indent.format);
		for(Map.Entry<String, String> colEntry : cols.entrySet()) {
			if(!first)
				out.println(",");
			first = false;
			out.print(colEntry.getKey()).print(" ").print(colEntry.getValue());
		}
		
		if(!primaryKey.isEmpty()) {
			if(!first) {
				out.println(",");
			}
			first = false;
			
			// A separate flag spaces the key columns inside the parentheses, so keys a and b give
			// "PRIMARY KEY(a, b)".
			boolean firstPk = true;
			out.print("PRIMARY KEY(");
			for(String pk : primaryKey) {
				if(!firstPk)
						out.print(", ");
				firstPk = false;
				out.print(pk);				
			}
			out.print(")");
		}
		
		if(!uniqueKeys.isEmpty()) {
			for(String fk : uniqueKeys.values()) {
				if(!first)
					out.println(",");
				first = false;
				out.print(fk);
			}
		}
		
		if(!commands.isEmpty()) {
			for(String command : commands) {
				if(!first) 
					out.println(",");
				first = false;
				out.print(command);
			}
		}
		// The last item is ended with a newline only if something was printed. With nothing to
		// print the output is "CREATE TABLE t(\n);".
		if(!first)
			out.println();
		// Indentation ends before the closing parenthesis, so ");" stays at the left margin.
		out.endFormat();
		out.println(");");
	}
}
