/*
 * Defines what each database dialect must supply to the shared query layer: whether DDL needs a
 * commit, SQL column type text, column name mapping, the table create and alter builders, and how
 * an existing column is updated. The select, delete, insert and update builders are built here for
 * every dialect, and each one receives this flavor so it can ask it about dialect rules.
 */
package com.alvefen.support.db.entity.query.flavor;

import com.alvefen.core.system.ActorContext;
import com.alvefen.support.db.entity.DbEntity;
import com.alvefen.support.db.entity.DbOp;
import com.alvefen.support.db.entity.DbValueType;
import com.alvefen.support.db.entity.query.SqlDelete;
import com.alvefen.support.db.entity.query.SqlInsert;
import com.alvefen.support.db.entity.query.SqlSelect;
import com.alvefen.support.db.entity.query.SqlUpdate;
import com.alvefen.support.db.entity.query.dml.AlterTable;
import com.alvefen.support.db.entity.query.dml.CreateTable;
import com.alvefen.support.db.entity.query.dml.ModifyTable;
import com.alvefen.support.db.jdbc.model.ColumnMeta;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

public abstract class DbFlavor {
	/**
	 * Lets callers know whether DDL must be committed explicitly before its effect can be relied
	 * on.
	 */
	public abstract @NonNull boolean ddlRequiresCommit();

	public abstract @NonNull String toTypeDef(@NonNull ColumnMeta col);

	public abstract @NonNull CreateTable newCreateTable(@NonNull ActorContext ctx, @NonNull String tableName);

	public abstract @NonNull AlterTable newAlterTable(@NonNull ActorContext ctx, @NonNull String tableName);

	public @NonNull SqlSelect newSqlSelect(@NonNull ActorContext ctx, @NonNull DbEntity dbEntity) {
		return new SqlSelect(ctx, this, dbEntity);
	}

	public @NonNull SqlDelete newSqlDelete(@NonNull ActorContext ctx, @NonNull DbEntity dbEntity) {
		return new SqlDelete(ctx, this, dbEntity);
	}

	public @NonNull SqlInsert newSqlInsert(@NonNull ActorContext ctx, @NonNull DbEntity dbEntity) {
		return new SqlInsert(ctx, this, dbEntity);
	}

	public @NonNull SqlUpdate newSqlUpdate(@NonNull ActorContext ctx, @NonNull DbEntity dbEntity, @NonNull DbOp dbOp) {
		return new SqlUpdate(ctx, this, dbEntity, dbOp);
	}

	/**
	 * Maps a logical column name to the name used in SQL for this dialect.
	 */
	public abstract @NonNull String toDbColName(@NonNull String colName);
	
	/**
	 * Adds the statements that bring one column in line with the wanted value type. It may use the
	 * row count, whether any column is nullable, and the column's current metadata, which is null
	 * when the column does not exist yet.
	 */
	public abstract void updateColumn(@NonNull ModifyTable modifyTable, @NonNull String colName, @NonNull DbValueType<Object> value, boolean anyColsNullable, int recordCount, @Nullable ColumnMeta current);
}
