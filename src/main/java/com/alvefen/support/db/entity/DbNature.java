/*
 * Marks objects with a database role; the nested entity form also returns its DbEntity.
 */
package com.alvefen.support.db.entity;

import com.alvefen.core.type.JavaType;

import org.checkerframework.checker.nullness.qual.NonNull;

public interface DbNature {

	public interface DbEntityNature extends DbNature {
		public static final @NonNull JavaType<DbEntityNature> type = JavaType.forClass(DbEntityNature.class);
		
		@NonNull DbEntity toDbEntity();
	}
	
}
