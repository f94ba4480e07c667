/*
 * Turns JDBC type codes and names into column type objects. The enum holds the standard
 * java.sql.Types codes, and two maps built when it initializes index those constants by code and
 * by constant name. Both valueOf overloads go through these maps, so a standard code or name
 * always yields its enum constant, and any other code is wrapped in a small value object whose
 * name is its decimal code. The JavaType converts Java and database strings and int32 values
 * through valueOf and back through name or code.
 */
package com.alvefen.support.db.jdbc.model;

import com.alvefen.core.type.JavaType;
import com.alvefen.core.type.JavaTypes;
import com.alvefen.core.type.Typed;
import com.alvefen.core.util.CommonUtil;
import com.alvefen.support.db.entity.DbValueTypes;

import java.sql.Types;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Column data type as reported in JDBC metadata (DATA_TYPE, a java.sql.Types code). Codes outside
 * java.sql.Types, such as vendor codes, are kept as their own values instead of being rejected.
 */
public interface JdbcColumnType extends Typed<JdbcColumnType> {
	@NonNull String name();
	@NonNull int code();

	/**
	 * Accepts a signed decimal code ("-5", "12") or a standard name in any case ("varchar").
	 */
	static @NonNull JdbcColumnType valueOf(final @NonNull String codeOrName) {
		String text = codeOrName.trim();
		// Text made of digits with an optional sign goes to the code overload, so "12" gives
		// VARCHAR and "-5" gives BIGINT. Digits beyond the int range make parseInt throw
		// NumberFormatException. Any other text is looked up by its trimmed, upper-cased form, so
		// " varchar " also gives VARCHAR.
		if (text.matches("[-+]?[0-9]+"))
			return valueOf(Integer.parseInt(text));
		// The map lookup uses the trimmed text, but asNonNull is given the caller's original text
		// along with the result, which is null for an unknown name.
		return CommonUtil.asNonNull("JdbcColumnType", codeOrName, StandardJdbcColumnType.nameMap.get(text.toUpperCase()));
	}

	static @NonNull JdbcColumnType valueOf(final @NonNull int code) {
		// A standard code returns its shared enum constant, so those can be compared with ==.
		@Nullable JdbcColumnType type = StandardJdbcColumnType.codeMap.get(code);
		if (type != null)
			return type;
		// A code outside codeMap, such as a vendor code, gets a new object on each call; these are
		// compared by code with equals.
		return new JdbcColumnTypeImpl(code);
	}

	/**
	 * Text is the name, so it reads back through valueOf; the database form is the decimal code.
	 */
	static final @NonNull JavaType<@NonNull JdbcColumnType> type = JavaType.<JdbcColumnType>forClass(
			JdbcColumnType.class)
			.convertsFrom(JavaTypes.string, (c,v)->valueOf(v))
			.convertsFrom(DbValueTypes.string, (c,v)->valueOf(v))
			.convertsFrom(JavaTypes.int32, (c,v)->valueOf(v.intValue()))
			.convertsFrom(DbValueTypes.int32, (c,v)->valueOf(v.intValue()))
			.convertsTo(JavaTypes.string, (c,v)->v.name())
			.convertsTo(DbValueTypes.string, (c,v)->Integer.toString(v.code()))
			.convertsTo(JavaTypes.int32, (c,v)->v.code())
			.convertsTo(DbValueTypes.int32, (c,v)->v.code())
			;
	@Override default @NonNull JavaType<@NonNull JdbcColumnType> type() { return type; }

	enum StandardJdbcColumnType implements JdbcColumnType {
		BIT(Types.BIT),
		TINYINT(Types.TINYINT),
		SMALLINT(Types.SMALLINT),
		INTEGER(Types.INTEGER),
		BIGINT(Types.BIGINT),
		FLOAT(Types.FLOAT),
		REAL(Types.REAL),
		DOUBLE(Types.DOUBLE),
		NUMERIC(Types.NUMERIC),
		DECIMAL(Types.DECIMAL),
		CHAR(Types.CHAR),
		VARCHAR(Types.VARCHAR),
		LONGVARCHAR(Types.LONGVARCHAR),
		DATE(Types.DATE),
		TIME(Types.TIME),
		TIMESTAMP(Types.TIMESTAMP),
		BINARY(Types.BINARY),
		VARBINARY(Types.VARBINARY),
		LONGVARBINARY(Types.LONGVARBINARY),
		NULL(Types.NULL),
		OTHER(Types.OTHER),
		JAVA_OBJECT(Types.JAVA_OBJECT),
		DISTINCT(Types.DISTINCT),
		STRUCT(Types.STRUCT),
		ARRAY(Types.ARRAY),
		BLOB(Types.BLOB),
		CLOB(Types.CLOB),
		REF(Types.REF),
		DATALINK(Types.DATALINK),
		BOOLEAN(Types.BOOLEAN),
		ROWID(Types.ROWID),
		NCHAR(Types.NCHAR),
		NVARCHAR(Types.NVARCHAR),
		LONGNVARCHAR(Types.LONGNVARCHAR),
		NCLOB(Types.NCLOB),
		SQLXML(Types.SQLXML),
		REF_CURSOR(Types.REF_CURSOR),
		TIME_WITH_TIMEZONE(Types.TIME_WITH_TIMEZONE),
		TIMESTAMP_WITH_TIMEZONE(Types.TIMESTAMP_WITH_TIMEZONE),
		;

		private final @NonNull int code;
		private StandardJdbcColumnType(final @NonNull int code) { this.code = code; }
		@Override public @NonNull int code() { return code; }

		/**
		 * Codes and names must stay distinct, or Collectors.toMap throws when the class initializes.
		 */
		public static final @NonNull Map<@NonNull Integer,@NonNull StandardJdbcColumnType> codeMap = Stream.of(values())
				.collect(Collectors.toMap(StandardJdbcColumnType::code, Function.identity()));
		/**
		 * Keyed by the constant name, which is why valueOf(String) upper-cases before the lookup.
		 */
		public static final @NonNull Map<@NonNull String,@NonNull StandardJdbcColumnType> nameMap = Stream.of(values())
				.collect(Collectors.toMap(StandardJdbcColumnType::name, Function.identity()));
	}
	/**
	 * Only valueOf builds these, and only for codes missing from codeMap, so an instance never
	 * stands for a standard code. Its equals and hashCode use the code alone.
	 */
	static class JdbcColumnTypeImpl implements JdbcColumnType {
		private final @NonNull int code;
		private JdbcColumnTypeImpl(final @NonNull int code) { this.code = code; }
		@Override public @NonNull String toString() { return name(); }
		@Override public boolean equals(final @Nullable Object o) { return o instanceof JdbcColumnTypeImpl && ((JdbcColumnTypeImpl)o).code == code; }
		@Override public int hashCode() { return Integer.hashCode(code); }
		@Override public @NonNull int code() { return code; }
		/**
		 * Text conversion round-trips through the numeric branch of valueOf(String): code -155
		 * gives the name "-155", which parses back to an equal object.
		 */
		@Override public @NonNull String name() { return Integer.toString(code); }
	}
}
