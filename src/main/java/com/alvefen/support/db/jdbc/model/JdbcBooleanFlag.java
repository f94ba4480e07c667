/*
 * Models a JDBC yes/no metadata flag as an open set: the three standard codes are shared enum
 * constants, and any other code becomes its own wrapper instance. Conversions from Java and DB
 * strings go through valueOf, and conversions back to them go through code().
 */
package com.alvefen.support.db.jdbc.model;

import com.alvefen.core.type.JavaType;
import com.alvefen.core.type.JavaTypes;
import com.alvefen.core.type.Typed;
import com.alvefen.support.db.entity.DbValueTypes;

import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

public interface JdbcBooleanFlag extends Typed<JdbcBooleanFlag> {


	/**
	 * The lookup upper-cases its input, so "yes" yields YES. An unmatched code such as "maybe" is
	 * kept as given in a new JdbcBooleanFlagImpl, and each such call makes a fresh instance that
	 * equals only itself.
	 */
	static @NonNull JdbcBooleanFlag valueOf(final @NonNull String code) {
		@Nullable JdbcBooleanFlag type = StandardJdbcBooleanFlag.codeMap.get(code.toUpperCase());
		if (type != null)
			return type;

		return new JdbcBooleanFlagImpl(code);
	}

	@NonNull String code();

	static final @NonNull JavaType<@NonNull JdbcBooleanFlag> type = JavaType.<JdbcBooleanFlag>forClass(
			JdbcBooleanFlag.class)
			.convertsFrom(JavaTypes.string, (c,v)->valueOf(v))
			.convertsFrom(DbValueTypes.string, (c,v)->valueOf(v))
			.convertsTo(JavaTypes.string, (c,v)->v.code())
			.convertsTo(DbValueTypes.string, (c,v)->v.code())
			;
	@Override default @NonNull JavaType<@NonNull JdbcBooleanFlag> type() { return type; }

	enum StandardJdbcBooleanFlag implements JdbcBooleanFlag {
		YES("YES"),
		NO("NO"),
		UNKNOWN(""),
		;

		private final @NonNull String code; private StandardJdbcBooleanFlag(final @NonNull String code) { this.code = code; }
		@Override public @NonNull String code() { return code; }
		/**
		 * Keyed by each constant's code; Collectors.toMap throws on a duplicate key, so the codes
		 * must stay distinct.
		 */
		public static final @NonNull Map<@NonNull String,@NonNull JdbcBooleanFlag> codeMap = Stream.of(values())
				.collect(Collectors.toMap(JdbcBooleanFlag::code, Function.identity()));
	}
	static class JdbcBooleanFlagImpl implements JdbcBooleanFlag {
		private final @NonNull String code;
		private JdbcBooleanFlagImpl(final @NonNull String flag) { this.code = flag; }
		/**
		 * Prints the raw code, whereas an enum constant's toString gives the constant name.
		 */
		@Override public @NonNull String toString() { return code; }
		@Override public @NonNull String code() { return code; }
	}

}
