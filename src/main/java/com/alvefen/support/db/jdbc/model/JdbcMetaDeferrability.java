/*
 * Lists the deferrability settings of a foreign key, each carrying the int code it is stored
 * under.
 */
package com.alvefen.support.db.jdbc.model;

import com.alvefen.core.text.entity.TextValueTypes;
import com.alvefen.core.type.EnumType;
import com.alvefen.core.type.JavaTypes;
import com.alvefen.core.type.Typed;
import com.alvefen.support.db.entity.DbValueTypes;

import org.checkerframework.checker.nullness.qual.NonNull;

public enum JdbcMetaDeferrability implements Typed<JdbcMetaDeferrability> {
	setDefault(4),
    initiallyDeferred(5),
    initiallyImmediate(6),
    notDefferable(7);

    /**
     * DB int32 values map through jdcbCode, while text and Java strings use the constant name, so
     * initiallyDeferred is 5 in the database and "initiallyDeferred" as text.
     */
    public static final @NonNull EnumType<JdbcMetaDeferrability> type = EnumType.forEnumClass(JdbcMetaDeferrability.class)
    		.converter(JdbcMetaDeferrability::jdcbCode, DbValueTypes.int32)
    		.converter(Enum::name, TextValueTypes.string,JavaTypes.string);

    private final @NonNull int jdbcCode;
	private JdbcMetaDeferrability(final @NonNull int jdbcCode) {
		this.jdbcCode = jdbcCode;
	}
	public @NonNull int jdcbCode() { return jdbcCode; }
	@Override public @NonNull EnumType<JdbcMetaDeferrability> type() { return type; }
}
