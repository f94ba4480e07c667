/*
 * Per-entity value facet of an attribute mapped to one column. readRow reads that column from the
 * current result-set row using the attribute type's column type and stores the value as the
 * attribute's committed value.
 */
package com.alvefen.support.db.jdbc.support.attr;

import com.alvefen.core.entity.Attribute;
import com.alvefen.core.system.ActorContext;
import com.alvefen.core.type.JavaType;
import com.alvefen.support.db.entity.query.spi.ResultSetReadable;
import com.alvefen.support.db.jdbc.support.JdbcAttribute;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.checkerframework.checker.initialization.qual.Initialized;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.checkerframework.checker.nullness.qual.UnknownKeyFor;

public class JdbcValueAttribute extends JdbcAttribute  implements ResultSetReadable {
	public static final @NonNull JavaType<@UnknownKeyFor @NonNull @Initialized JdbcValueAttribute> type=JavaType.forClass(JdbcValueAttribute.class);

	JdbcValueAttribute(@NonNull JdbcValueAttributeType dbAttrType, @NonNull Attribute<?> attr) {
		// The wrapper type built in JdbcValueAttributeType from the same column type is passed up
		// as the attribute wrapper.
		super(dbAttrType, dbAttrType.rawAttrWrapperType, attr);
	}

	@Override
	public @NonNull JdbcValueAttributeType jdbcAttrType() {
		// The cast holds because the only constructor takes a JdbcValueAttributeType and passes it
		// to super.
		return (JdbcValueAttributeType) jdbcAttrType;
	}

	@Override
	public int readRow(@NonNull ActorContext ctx, @NonNull ResultSet rs, int idx) throws SQLException {
		@Nullable Object value = jdbcAttrType().colType().readResultSet(rs,idx);
		setCommittedValue(ctx, value);
		return idx+1;
	}
}
