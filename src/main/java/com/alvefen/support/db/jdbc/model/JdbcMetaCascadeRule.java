/*
 * Enumerates the referential actions a foreign key can declare, each with an int code used for
 * database values and its SQL clause text. The type converts between constants and int32 DB values
 * by that code, and to and from text and Java strings by the constant name. So noAction is stored
 * as 3 but written as "noAction", not as its ansiSql text.
 */
package com.alvefen.support.db.jdbc.model;

import com.alvefen.core.text.entity.TextValueTypes;
import com.alvefen.core.type.EnumType;
import com.alvefen.core.type.JavaTypes;
import com.alvefen.core.type.Typed;
import com.alvefen.support.db.entity.DbValueTypes;

import org.checkerframework.checker.nullness.qual.NonNull;

public enum JdbcMetaCascadeRule implements Typed<JdbcMetaCascadeRule>  {
	cascade(0,"CASCADE"),
	restrict(1,"RESTRICT"),
	setNull(2,"SET NULL"),
	noAction(3,"NO ACTION"),
	setDefault(4,"SET DEFAULT"),
	;

    public static final @NonNull EnumType<JdbcMetaCascadeRule> type = EnumType.forEnumClass(JdbcMetaCascadeRule.class)
    		.converter(JdbcMetaCascadeRule::jdcbCode, DbValueTypes.int32)
    		.converter(Enum::name, TextValueTypes.string,JavaTypes.string);

    private final @NonNull int jdbcCode;
	private final @NonNull String ansiSql;

	private JdbcMetaCascadeRule(final @NonNull int jdbcCode, final @NonNull String sql) {
		this.jdbcCode = jdbcCode;
		this.ansiSql = sql;
	}

	public @NonNull int jdcbCode() { return jdbcCode; }
	public @NonNull String ansiSql() { return ansiSql; }

	@Override public @NonNull EnumType<JdbcMetaCascadeRule> type() { return type; }


}
