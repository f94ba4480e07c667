/*
 * Wraps a Java-side Type as a database column type by pairing it with a JDBC type, a lambda that
 * reads a ResultSet column and a lambda that binds a PreparedStatement parameter. Building an
 * instance registers it in the default type system under a db-qualified key and the name prefixed
 * with "db:". Type checks, casts and code generation all delegate to the base type. toWritable
 * captures a value so it can be bound into a statement later.
 */
package com.alvefen.support.db.entity;

import com.alvefen.core.data.int8.ByteArray;
import com.alvefen.core.data.int8.codec.TextCodec;
import com.alvefen.core.lang.MultiPartName;
import com.alvefen.core.lang.NoSuchConverterException;
import com.alvefen.core.system.ActorContext;
import com.alvefen.core.text.writer.code.CodeContext;
import com.alvefen.core.type.Type;
import com.alvefen.core.type.TypeKey;
import com.alvefen.core.type.TypeSystem;
import com.alvefen.core.type.converter.TypeConverter;
import com.alvefen.support.db.entity.query.spi.PreparedStatementWritable;

import java.sql.JDBCType;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Objects;

import org.checkerframework.checker.index.qual.Positive;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.checkerframework.dataflow.qual.SideEffectFree;

public class DbValueType<T extends Object> extends Type<T> {
	@FunctionalInterface
	public static interface ResultSetReader<T extends Object> {
		/**
		 * Getters such as getInt return 0 for SQL NULL, so a reader may give a value that
		 * readResultSet then discards.
		 */
		@Nullable T read(@NonNull ResultSet rs, int idx) throws SQLException;
	}

	@FunctionalInterface
	public static interface PreparedStatementWriter<T extends Object> {
		void write(@NonNull PreparedStatement stmt, int idx, @Nullable T value) throws SQLException;
	}

	private final @NonNull Type<T> baseType;
	private final @NonNull ResultSetReader<T> reader;
	private final @NonNull PreparedStatementWriter<T> psWriter;
	private final @NonNull JDBCType jdbcType;

	public DbValueType(@NonNull String name, @NonNull JDBCType jdbcType, @NonNull Type<T> javaType, @NonNull ResultSetReader<T> reader,
			@NonNull PreparedStatementWriter<T> psWriter) {
		super(TypeKey.valueOf(new MultiPartName("sacore", "db", name)));
		baseType = javaType;
		this.reader = reader;
		this.psWriter = psWriter;
		this.jdbcType = jdbcType;
		// Registration happens here, so creating an instance is enough to make it visible through
		// the default type system.
		TypeSystem.defaultTypeSystem.addType(this);
		TypeSystem.defaultTypeSystem.registerTypeKeys(this, "db:" + name);
	}

	/**
	 * Copies the base type's converters to and from type onto this db type, in each direction only
	 * where none exists yet. If the base type lacks one, the exception text is printed and the
	 * exception is rethrown. For example, over an int32 base with type int64, the base's
	 * int64→int32 converter becomes int64→this.
	 */
	public <O extends Object> void mirrorTypeConversion(@NonNull Type<O> type) {
		if (tryGetConverter(type) == null) {
			try {
				@NonNull
				TypeConverter<O, T> converter = baseType().getConverter(type);
				convertsFrom(type, converter);
			} catch (NoSuchConverterException e) {
				System.out.println(e.toString(ActorContext.staticContext()));
				throw e;
			}
		}
		if (type.tryGetConverter(this) == null) {
			try {
				@NonNull
				TypeConverter<T, O> converter = type.getConverter(baseType());
				convertsTo(type, converter);
			} catch (NoSuchConverterException e) {
				System.out.println(e.toString(ActorContext.staticContext()));
				throw e;
			}
		}
	}

	public @NonNull Type<T> baseType() {
		return baseType;
	}

	public @NonNull JDBCType jdbcType() {
		return jdbcType;
	}

	public @Nullable T readResultSet(@NonNull ResultSet rs, int idx) throws SQLException {
		@Nullable
		T value = reader.read(rs, idx);
		// wasNull only reports on the column just read, so it must come after the read; without it
		// a NULL int column would come back as 0.
		if (rs.wasNull())
			return null;
		return value;
	}

	public void writePreparedStatement(@NonNull PreparedStatement stmt, int idx, @Nullable T value)
			throws SQLException {
		psWriter.write(stmt, idx, value);
	}

	public @NonNull Type<T> valueType() {
		return baseType;
	}

	@Override
	public void codeGenWriteImports(@NonNull CodeContext ctx) {
		baseType.codeGenWriteImports(ctx);
	}

	@Override
	public @NonNull String codeGenTypeString(int usageFlags) {
		return baseType.codeGenTypeString( usageFlags);
	}

	/**
	 * The writable binds exactly one parameter and returns the next index, so idx 3 binds position
	 * 3 and returns 4.
	 */
	public @NonNull PreparedStatementWritable toWritable(final @Nullable T value) {
		return new PreparedStatementWritable() {
			@Override
			@SideEffectFree
			public @NonNull String toString() {
				return toSqllikeString(value);
			}

			@Override
			public int bindStatement(@NonNull ActorContext ctx, @NonNull SqlStatement query,
					@NonNull PreparedStatement stmt, @Positive int idx) throws SQLException {
				writePreparedStatement(stmt, idx, value);
				return idx + 1;
			}
		};
	}

	/**
	 * Renders a value for display in SQL literal style. Strings are quoted with embedded quotes
	 * doubled, so it's becomes 'it''s'. Byte arrays become b64'…' in base64url, and anything else
	 * goes through Objects.toString, which gives "null" for null.
	 */
	public static @NonNull String toSqllikeString(@Nullable Object value) {
		if (value instanceof ByteArray) {
			return "b64'" + ((ByteArray) value).read(TextCodec.base64url) + "'";
		}
		if (value instanceof String) {
			return "'" + ((String) value).replaceAll("'", "''") + "'";
		}
		return Objects.toString(value);
	}

	@Override
	public boolean isInstance(@NonNull Object obj) {
		return baseType.isInstance(obj);
	}

	@Override
	public @NonNull T cast(@NonNull Object obj) {
		return baseType().cast(obj);
	}

	@Override
	protected void process(@NonNull TypeSystem typeSystem) {
	}
}
