/*
 * Produces the PostgreSQL flavor of schema handling: it turns the program's column value types
 * into PostgreSQL type definitions and rewrites JDBC column metadata into the same spelling, so
 * the two can be compared. updateColumn builds both strings and adds ALTER COLUMN commands to the
 * statement when they differ. Unique keys, indexes and foreign keys are added as text to a
 * ModifyTable. One shared instance is exposed through flavor and the JavaType singleton, and the
 * type lookup map is built once when the class loads.
 */
package com.alvefen.support.db.entity.query.flavor.postgres;

import com.alvefen.core.lang.KeyValuePair;
import com.alvefen.core.lang.Level;
import com.alvefen.core.lang.MultiPartName;
import com.alvefen.core.log.Logger;
import com.alvefen.core.system.ActorContext;
import com.alvefen.core.type.JavaType;
import com.alvefen.core.util.CommonUtil;
import com.alvefen.support.db.entity.DbValueType;
import com.alvefen.support.db.entity.DbValueTypes;
import com.alvefen.support.db.entity.query.dml.AlterTable;
import com.alvefen.support.db.entity.query.dml.CreateTable;
import com.alvefen.support.db.entity.query.dml.ModifyTable;
import com.alvefen.support.db.entity.query.flavor.DbFlavor;
import com.alvefen.support.db.jdbc.model.ColumnMeta;
import com.alvefen.support.db.jdbc.model.JdbcBooleanFlag;
import com.alvefen.support.db.jdbc.model.JdbcMetaCascadeRule;
import com.alvefen.support.db.jdbc.model.JdbcMetaDeferrability;

import java.sql.JDBCType;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.StringJoiner;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

public class PostgresDb extends DbFlavor {

	/**
	 * String keys match the name-plus-size text that toTypeDef(ColumnMeta) builds. For example,
	 * INT4(10) becomes INTEGER, so an int4 column read from metadata compares equal to the INTEGER
	 * produced for int32.
	 */
	private static @NonNull Map<@NonNull Object, @NonNull String> lookupMap() {
		@NonNull HashMap<Object, String> typeLookup = new HashMap<>();
		typeLookup.put("BOOL(1)","BOOLEAN");
		typeLookup.put("INT8(19)","BIGINT");
		typeLookup.put("INT4(10)","INTEGER");
		typeLookup.put("BYTEA(2147483648)","BYTEA");
		typeLookup.put("DATE(13)","DATE");
		typeLookup.put("TEXT(2147483647)","TEXT");
		
		typeLookup.put(DbValueTypes.int32,"INTEGER");
		typeLookup.put(DbValueTypes.int64, "BIGINT");
		typeLookup.put(DbValueTypes.string,"VARCHAR");
		
		return typeLookup;
	}
	
	@Override
	public @NonNull String toDbColName(@NonNull String colName) {
		// PostgreSQL folds unquoted identifiers to lower case, so lower-casing here matches the
		// names the database reports.
		return colName.toLowerCase();
	}

	public static final @NonNull Logger logger = Logger.valueOf(PostgresDb.class);
	public static final @NonNull PostgresDb flavor = new PostgresDb();
	/**
	 * The singleton supplier ignores both context and actor and always hands back the shared
	 * flavor instance.
	 */
	public static final @NonNull JavaType<PostgresDb> type = JavaType.forClass(PostgresDb.class).setSingleton((ctx,actor)->flavor);
	private static final @NonNull Map<@NonNull Object, @NonNull String> typeLookup = lookupMap(); 
	
	@Override
	public void updateColumn(@NonNull ModifyTable stmt, @NonNull String colName,
			@NonNull DbValueType<@NonNull Object> colType, boolean nullable, int size,
			@Nullable ColumnMeta dbCol) {
		
		@NonNull String expectedType = toTypeDef(colType, size);
		boolean expectedNullable = nullable;
		// A null dbCol means the column does not exist yet. It is added with its full definition
		// and the method returns before any type or nullability comparison.
		if(dbCol==null) {
			logger.log(Level.DETAIL, "$[#1]: Adding column with type $[#2]", colName, expectedType);
			stmt.addColumn(colName, expectedType + (expectedNullable ? " NULL" : " NOT NULL"));
			return;
		}
		
		// The comparison is plain string equality, so both toTypeDef overloads must spell equal
		// types identically. For example, int32 gives INTEGER and an INT4 column of size 10 also
		// ends as INTEGER, so no ALTER is issued.
		@NonNull String actualType = toTypeDef(dbCol);
		if(!expectedType.equals(actualType)) {
			logger.log(Level.DETAIL, "$[#1]: Expecting type $[#2], got $[#3]", colName, expectedType, actualType);
			stmt.addCommand("ALTER COLUMN "+colName+" TYPE "+expectedType);
		}
		
		// Anything other than an explicit NO, including an unknown flag, counts as nullable. A
		// non-nullable expectation against an unknown flag therefore adds SET NOT NULL.
		boolean actualNullable = JdbcBooleanFlag.StandardJdbcBooleanFlag.NO !=  dbCol.tryGetIsNullable();
		if(expectedNullable!=actualNullable) {
			if(expectedNullable) {
				stmt.addCommand("ALTER COLUMN "+colName+" DROP NOT NULL");
			}
			else {
				stmt.addCommand("ALTER COLUMN "+colName+" SET NOT NULL");
			}
		}
	}
	
	/**
	 * For strings the sign of size picks the type: -8 gives CHAR(8), 50 gives VARCHAR(50) and 0
	 * gives TEXT. Other types are matched first by identity with the DbValueTypes constants and
	 * then by JDBC type.
	 */
	private @NonNull String toTypeDef(@NonNull DbValueType<@NonNull ?> colType,int size) {
		if(colType==DbValueTypes.string) {
			if(size<0) {
				return "CHAR("+(-size)+")";
			}
			if(size>0) {
				return "VARCHAR("+size+")";
			}
			return "TEXT";
		}
		else if(colType==DbValueTypes.int32|| colType.jdbcType() ==JDBCType.INTEGER) {
			return "INTEGER";
		}
		else if(colType==DbValueTypes.int64|| colType.jdbcType() ==JDBCType.BIGINT) {
			return "BIGINT";
		}
		else if(colType.jdbcType()==JDBCType.TIMESTAMP_WITH_TIMEZONE) {			
			// Here size is the fractional-second precision: 3 gives "TIMESTAMP(3) WITH TIME ZONE",
			// which toTypeDef(ColumnMeta) builds from the column's decimal digits.
			return "TIMESTAMP("+size+") WITH TIME ZONE";
		}
		else if(colType.jdbcType()==JDBCType.TIME) {
			// As with timestamps, size is the fractional-second precision, so 0 gives TIME(0)
			// WITHOUT TIME ZONE.
			return "TIME("+size+") WITHOUT TIME ZONE";
		}
		
		else if (colType.jdbcType() == JDBCType.DATE) {
			return "DATE";
		}
		else if(colType.jdbcType()==JDBCType.BOOLEAN) {
			return "BOOLEAN";
		}
		else if(colType.jdbcType()==JDBCType.BLOB|| colType.jdbcType() == JDBCType.BINARY|| colType.jdbcType() ==JDBCType.VARBINARY) {
			return "BYTEA";
		}
		
		// Any type not matched above fails here instead of producing a guessed column definition.
		throw new IllegalStateException("Do not know how to handle "+colType);
		
	}
	
	protected void addUniqueIndex(@NonNull ModifyTable stmt, @NonNull String indexName,
			@NonNull Collection<@NonNull String> colNames, boolean anyColsNullable) {
		// An empty column collection adds no constraint at all.
		if(!colNames.isEmpty()) {
			// PostgreSQL treats nulls as distinct in unique keys by default. NULLS NOT DISTINCT
			// makes two rows with the same nulls in the key columns collide.
			@NonNull String keyword = anyColsNullable ? "UNIQUE NULLS NOT DISTINCT (" : "UNIQUE (";
			@NonNull StringJoiner ix = new StringJoiner(", ",keyword,")");
			for(@NonNull String colName : colNames) {
				ix.add(colName);
			}
			stmt.addUniqueIndex(indexName, ix.toString());
		}
		
	}
	
	protected void addIndex(@NonNull ModifyTable stmt, @NonNull String indexName,
			@NonNull Collection<@NonNull String> colNames, boolean anyColsNullable) {
		if(!colNames.isEmpty()) {
			// An index is a standalone CREATE INDEX statement, not part of the table command, so
			// it goes to otherStatements. The table name is lower-cased, but the column names are
			// used as given.
			@NonNull String keyword = "CREATE INDEX "+ indexName + " ON " + stmt.tableName().toLowerCase() + " (";
			@NonNull StringJoiner ix = new StringJoiner(", ",keyword,");");
			for(@NonNull String colName : colNames) {
				ix.add(colName);
			}
			stmt.otherStatements().add(ix.toString());
		}		
	}
	
	@Override
	public @NonNull String toTypeDef(@NonNull ColumnMeta dbCol) {
		
		// A missing type name becomes UNKNOWN. Upper-casing and stripping make later equality
		// checks and lookup keys independent of how the driver spells the name.
		@NonNull String baseType = CommonUtil.firstNonNull(dbCol.tryGetTypeName(), "UNKNOWN").toUpperCase().strip();
		if(baseType.equals("BPCHAR")) {
			//Make Consistent so we don't need to transform the Data Type
			baseType = "CHAR";
		}	
		// BYTEA is returned without a size so that it matches the bare BYTEA produced for binary
		// value types.
		if(baseType.equals("BYTEA")){
			return "BYTEA";
		}
		// Time columns carry their fractional-second precision in the decimal digits (TIMESTAMPTZ
		// of size 35 and 6 digits is TIMESTAMP(6) WITH TIME ZONE).
		if(baseType.equals("TIMESTAMPTZ")) {
			return "TIMESTAMP("+dbCol.tryGetDecimalDigits()+") WITH TIME ZONE";
		}
		if(baseType.equals("TIME")) {
			return "TIME("+dbCol.tryGetDecimalDigits()+") WITHOUT TIME ZONE";
		}
		
		@NonNull StringBuilder type = new @NonNull StringBuilder(baseType);
		@Nullable Integer colSize = dbCol.tryGetColumnSize();
		@Nullable Integer octetLength = dbCol.tryGetCharOctetLength();		
		
		// Octet length wins over column size when both are present, so the lookup key carries
		// whichever number the driver reports first in that order.
		if(octetLength!=null) {
			type.append('(').append(octetLength).append(')');
		}
		else if(colSize!=null) {
			// Decimal digits are left out: the lookup keys carry the size only (INT4(10)).
			type.append('(').append(colSize).append(')');
		}
		@NonNull String result = type.toString();
		
		// Text with no lookup entry, such as VARCHAR with a size, is returned as built.
		@Nullable String replacement = typeLookup.get(result.strip().toUpperCase());
		if(replacement!=null) {
			return replacement;
		}
		return result;
	}

	@Override
	public @NonNull CreateTable newCreateTable(@NonNull ActorContext ctx, @NonNull String tableName) {
		return new PostgresCreateTable(ctx, this,tableName);
	}

	@Override
	public @NonNull AlterTable newAlterTable(@NonNull ActorContext ctx, @NonNull String tableName) {
		return new PostgresAlterTable(ctx, this,tableName);
	}

	@Override
	public boolean ddlRequiresCommit() {
		// PostgreSQL runs DDL inside transactions, so schema changes only take effect once
		// committed.
		return true;
	}

	public @NonNull String toSql(@NonNull JdbcMetaCascadeRule rule) {
		switch (rule) {
		case cascade:
			return "CASCADE";
		case noAction:
			return "NO ACTION";
		case restrict:
			return "RESTRICT";
		case setDefault:
			return "SET DEFAULT";
		case setNull:
			return "SET NULL";
		}
		// Reached only for a rule the switch above does not list.
		throw new IllegalStateException("Was not expecting "+rule);
	}
	
	public void addForeignKey(@NonNull ModifyTable stmt, @NonNull String fkName,
			@NonNull MultiPartName refTable,
			@NonNull Collection<@NonNull KeyValuePair<@NonNull String, @NonNull String>> cols,
			@Nullable JdbcMetaDeferrability deferrability, @Nullable JdbcMetaCascadeRule onUpdate,
			@Nullable JdbcMetaCascadeRule onDelete) {
		
		// Each pair maps a local column (key) to a referenced column (value). Both joiners keep
		// the iteration order so positions line up; empty cols yields "()".
		@NonNull StringJoiner from = new StringJoiner(",","(",")");
		@NonNull StringJoiner to = new StringJoiner(",","(",")");
		
		for(@NonNull KeyValuePair<String, String> col : cols) {
			from.add(col.getKey().toLowerCase());
			to.add(col.getValue().toLowerCase());
		}
		
		@NonNull StringBuilder sb = new @NonNull StringBuilder();

		// Inside ALTER TABLE the constraint needs ADD, while in CREATE TABLE the clause stands
		// alone.
		if(stmt instanceof AlterTable) {
			sb.append("ADD ");
		}

		// Only the short name of the referenced table is used, so any schema part of the name is
		// dropped.
		sb.append("CONSTRAINT ").append(fkName.toLowerCase()).append(" FOREIGN KEY").append(from)
		.append(" REFERENCES ").append(refTable.shortName().toLowerCase()).append(to);
		
		// Null rules add no clause, which leaves PostgreSQL's default of NO ACTION in place.
		if (onDelete!=null) {
			sb.append(" ON DELETE ").append(toSql(onDelete));
		}
		if (onUpdate != null) {
			sb.append(" ON UPDATE ").append(toSql(onUpdate));
		}
		// A key is not deferrable unless the relationship asks for it (setDefault adds nothing).
		if (deferrability == JdbcMetaDeferrability.initiallyDeferred) {
			sb.append(" DEFERRABLE INITIALLY DEFERRED");
		}
		if (deferrability == JdbcMetaDeferrability.initiallyImmediate) {
			sb.append(" DEFERRABLE INITIALLY IMMEDIATE");
		}
		stmt.addCommand(sb.toString());
	}

}
