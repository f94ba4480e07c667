/*
 * Marker interfaces for JDBC support; JdbcEntityNature lets a caller obtain the JdbcEntity behind
 * an entity wrapper, and JdbcEntityType's generated code implements it.
 */
package com.alvefen.support.db.jdbc.support;

import com.alvefen.core.type.JavaType;

import org.checkerframework.checker.nullness.qual.NonNull;

public interface JdbcNature {
	interface JdbcEntityNature extends JdbcNature {
		@NonNull JavaType<JdbcEntityNature> type = JavaType.forClass(JdbcEntityNature.class);
		
		@NonNull JdbcEntity toJdbcEntity();
	}

}
