/*
 * Defines the single type catalog named safeature.db, which registers the JDBC metadata model
 * types (table type, cascade rule, deferrability, table, column, primary key and foreign key) so
 * the catalog can resolve them.
 */
package com.alvefen.support.db;

import com.alvefen.core.lang.MultiPartName;
import com.alvefen.core.type.TypeCatalog;
import com.alvefen.support.db.jdbc.model.ColumnMetaModel;
import com.alvefen.support.db.jdbc.model.ForeignKeyMetaModel;
import com.alvefen.support.db.jdbc.model.JdbcMetaCascadeRule;
import com.alvefen.support.db.jdbc.model.JdbcMetaDeferrability;
import com.alvefen.support.db.jdbc.model.JdbcTableType;
import com.alvefen.support.db.jdbc.model.PrimaryKeyMetaModel;
import com.alvefen.support.db.jdbc.model.TableMetaModel;

import org.checkerframework.checker.nullness.qual.NonNull;

public class DbCatalog extends TypeCatalog {
	public static final @NonNull DbCatalog catalog = new DbCatalog();
	
	/**
	 * The constructor is private, so the static catalog field is the only instance.
	 */
	private DbCatalog() {
		super(new MultiPartName("safeature","db"));
		registerTypes(JdbcTableType.type,JdbcMetaCascadeRule.type,JdbcMetaDeferrability.type,
				TableMetaModel.type,ColumnMetaModel.type,PrimaryKeyMetaModel.type,
				ForeignKeyMetaModel.type);
	}
}
