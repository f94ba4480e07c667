/*
 * Describes whether a column accepts nulls as a closed set of three constants, looked up by name
 * or by int code. The type's converters send Java and DB strings through valueOf(String) and int32
 * values through valueOf(int), and write back name() or code(). isNullable counts
 * columnNullableUnknown as nullable, along with columnNullable.
 */
package com.alvefen.support.db.jdbc.model;

import com.alvefen.core.type.JavaType;
import com.alvefen.core.type.JavaTypes;
import com.alvefen.core.type.Typed;
import com.alvefen.core.util.CommonUtil;
import com.alvefen.support.db.entity.DbValueTypes;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.checkerframework.checker.nullness.qual.NonNull;

public interface JdbcNullable extends Typed<JdbcNullable> {
	/**
	 * Enum constants satisfy this through Enum.name(), so the string form is the constant name.
	 */
	@NonNull String name();
	@NonNull int code();
	@NonNull boolean isNullable();

	/**
	 * The lookup is exact and case-sensitive, and nameMap also holds each code as a string, so "1"
	 * and "columnNullable" give the same constant; on a miss the map returns null, which is passed
	 * to CommonUtil.asNonNull together with the type name and the input.
	 */
	static @NonNull JdbcNullable valueOf(final @NonNull String name) {
		return CommonUtil.asNonNull("JdbcNullable", name, JdbcNullable.StandardJdbcNullable.nameMap.get(name));
	}

	/**
	 * The code is boxed to look it up in codeMap; for example, 2 yields columnNullableUnknown.
	 */
	static @NonNull JdbcNullable valueOf(final @NonNull int code) {
		return CommonUtil.asNonNull("JdbcNullable", code, JdbcNullable.StandardJdbcNullable.codeMap.get(code));
	}

	static final @NonNull JavaType<@NonNull JdbcNullable> type = JavaType.<JdbcNullable>forClass(
			JdbcNullable.class)
			.convertsFrom(JavaTypes.string, (c,v)->valueOf(v))
			.convertsFrom(DbValueTypes.string, (c,v)->valueOf(v))
			.convertsFrom(JavaTypes.int32, (c,v)->valueOf(v.intValue()))
			.convertsFrom(DbValueTypes.int32, (c,v)->valueOf(v.intValue()))
			.convertsTo(JavaTypes.string, (c,v)->v.name())
			.convertsTo(DbValueTypes.string, (c,v)->v.name())
			.convertsTo(JavaTypes.int32, (c,v)->v.code())
			.convertsTo(DbValueTypes.int32, (c,v)->v.code())
			;
	@Override default @NonNull JavaType<@NonNull JdbcNullable> type() { return type; }

	enum StandardJdbcNullable implements JdbcNullable {
		columnNoNulls(0,false),
		columnNullable(1,true),
		columnNullableUnknown(2,true),
		;

		private final @NonNull int code;
		private final @NonNull boolean nullable;
		private StandardJdbcNullable(final @NonNull int code, final @NonNull boolean nullable) { this.code = code; this.nullable = nullable;}
		@Override public @NonNull int code() { return code; }
		@Override public @NonNull boolean isNullable() { return nullable; }

		/**
		 * Enum static fields initialise after the constants, so values() inside toMap already
		 * returns all three.
		 */
		public static final @NonNull Map<@NonNull String,@NonNull StandardJdbcNullable> nameMap = toMap();
		public static final @NonNull Map<@NonNull Integer,@NonNull StandardJdbcNullable> codeMap = Stream.of(values())
				.collect(Collectors.toMap(StandardJdbcNullable::code, Function.identity()));

		/**
		 * Each constant is put in one map under two keys, its name and its code as a string; names
		 * and digit strings cannot collide, so the map ends with 6 entries.
		 */
		private static @NonNull Map<@NonNull String,@NonNull StandardJdbcNullable> toMap() {
			@NonNull Map<@NonNull String,@NonNull StandardJdbcNullable> map = new HashMap<>();
			for (StandardJdbcNullable v : values()) {
				map.put(v.name(),v);
				map.put(Integer.toString(v.code()),v);
			}
			return map;
		}
	}
	static class JdbcNullableImpl implements JdbcNullable {
		private final @NonNull int code;
		private final @NonNull boolean nullable;
		private final @NonNull String name;
		private JdbcNullableImpl(final @NonNull String name, final @NonNull int code, final @NonNull boolean nullable) {
			this.name = name;
			this.code = code;
			this.nullable = code == 0;
		}
		@Override public @NonNull String toString() { return "SqlNullable["+code+"]"; }
		@Override public @NonNull int code() { return code; }
		@Override public @NonNull boolean isNullable() { return nullable; }
		@Override public @NonNull String name() { return name; }
	}
}
