/*
 * Defines the catalog of standard database column types. Each type is built through add, which
 * constructs a DbValueType and registers it with the catalog. Each constant supplies a JDBC type,
 * a Java-side type, a column reader and a parameter writer. It then chains converters to and from
 * related Java types onto the returned instance.
 */
package com.alvefen.support.db.entity;

import com.alvefen.core.data.int8.ByteArray;
import com.alvefen.core.data.int8.codec.TextCodec;
import com.alvefen.core.lang.MultiPartName;
import com.alvefen.core.type.DateTimes;
import com.alvefen.core.type.JavaTypes;
import com.alvefen.core.type.Type;
import com.alvefen.core.type.TypeCatalog;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.Date;
import java.sql.JDBCType;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZonedDateTime;
import java.util.Base64;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

public class DbValueTypes extends TypeCatalog {
	/**
	 * This field must stay above every type constant, because static fields initialise in textual
	 * order and add registers into this instance.
	 */
	public static final @NonNull DbValueTypes catalog = new DbValueTypes();
	private DbValueTypes() {
		super(new MultiPartName("sacore", "feature", "db"));
	}

	private static final <T extends Object> @NonNull DbValueType<T> add(@NonNull String name,
			@NonNull JDBCType jdbcType, @NonNull Type<T> javaType,
			DbValueType.@NonNull ResultSetReader<T> reader, DbValueType.@NonNull PreparedStatementWriter<T> psWriter) {
		@NonNull
		DbValueType<T> dbType = new DbValueType<>(name, jdbcType, javaType, reader, psWriter);
		catalog.register(dbType);
		return dbType;
	}

	/**
	 * Strings pass through unchanged in both directions with JavaTypes.string.
	 */
	public static final @NonNull DbValueType<String> string = (DbValueType) add("String", JDBCType.VARCHAR, JavaTypes.string,
			(r, i) -> r.getString(i), (s, i, v) -> s.setString(i, v)).convertsTo(JavaTypes.string, (c,
					v) -> v).convertsFrom(JavaTypes.string, (c,
							v) -> v);

	/**
	 * Narrowing uses the exact methods, so a fractional or out-of-range decimal throws
	 * ArithmeticException instead of being truncated. For example, 2.5 or 3000000000 fails for
	 * int32, while 42.00 converts to 42.
	 */
	public static final @NonNull DbValueType<BigDecimal> decimal = (DbValueType) add("Decimal", JDBCType.DECIMAL, JavaTypes.decimal,
			(r, i) -> r.getBigDecimal(i), (s, i, v) -> s.setBigDecimal(i, v)).convertsTo(JavaTypes.decimal,
					(c, v) -> v).convertsFrom(JavaTypes.decimal,
							(c, v) -> v).convertsTo(JavaTypes.int32,
									(c, v) -> v.intValueExact()).convertsFrom(JavaTypes.int32,
											(c, v) -> BigDecimal.valueOf(v.intValue())).convertsTo(JavaTypes.int64,
													(c, v) -> v.longValueExact()).convertsFrom(JavaTypes.int64,
															(c, v) -> BigDecimal.valueOf(v.longValue()));

	/**
	 * Null is bound with setNull because setInt takes a primitive and unboxing null would throw.
	 * Converting from int64 uses intValue, which keeps only the low 32 bits, so 4294967297 becomes
	 * 1.
	 */
	public static final @NonNull DbValueType<Integer> int32 = (DbValueType) add("int32", JDBCType.INTEGER, JavaTypes.int32,
			(r, i) -> r.getInt(i), (s, i, v) -> {
				if (v != null)
					s.setInt(i, v);
				else
					s.setNull(i, Types.INTEGER);
			}).convertsTo(JavaTypes.int32, (c, v) -> v).convertsFrom(JavaTypes.int32,
					(c, v) -> v).convertsTo(JavaTypes.int64,
							(c, v) -> v.longValue()).convertsFrom(JavaTypes.int64, (c, v) -> v.intValue());

	public static final @NonNull DbValueType<Long> int64 = (DbValueType) add("int64", JDBCType.BIGINT, JavaTypes.int64,
			(r, i) -> r.getLong(i), (s, i, v) -> {
				if (v != null)
					s.setLong(i, v);
				else
					s.setNull(i, Types.BIGINT);
			}).convertsTo(JavaTypes.int64, (c, v) -> v).convertsFrom(JavaTypes.int64,
					(c, v) -> v);

	/**
	 * Converting to int32 gives 1 or 0, and converting to decimal gives ONE or ZERO. Converting
	 * from either type treats any nonzero value, such as 2 or -0.5, as true.
	 */
	public static final @NonNull DbValueType<Boolean> bool = (DbValueType) add("Boolean", JDBCType.BOOLEAN, JavaTypes.bool,
			(r, i) -> r.getBoolean(i), (s, i, v) -> {
				if (v != null)
					s.setBoolean(i, v);
				else
					s.setNull(i, Types.BOOLEAN);
			}).convertsTo(JavaTypes.bool, (c, v) -> v).convertsFrom(JavaTypes.bool,
					(c, v) -> v).convertsTo(JavaTypes.int32,
							(c, v) -> v.booleanValue() ? 1 : 0).convertsFrom(JavaTypes.int32,
									(c, v) -> v.intValue() != 0).convertsTo(JavaTypes.decimal,
											(c, v) -> v.booleanValue() ? BigDecimal.ONE
													: BigDecimal.ZERO).convertsFrom(JavaTypes.decimal,
															(c, v) -> v.signum() != 0);

	/**
	 * Stores binary data as base64url text in a VARCHAR column with JavaTypes.string as its Java
	 * type. The converters decode to a ByteArray or to a non-negative BigInteger; for example,
	 * "AQA" decodes to bytes 01 00, which gives 256.
	 */
	public static final @NonNull DbValueType<String> b64url = (DbValueType) add("b64", JDBCType.VARCHAR, JavaTypes.string,
			(r, i) -> r.getString(i), (s, i, v) -> s.setString(i, v)).convertsTo(ByteArray.rawType,
					(c, v) -> ByteArray.valueOf(Base64.getUrlDecoder().decode(v))).convertsFrom(ByteArray.rawType,
							(c, v) -> v.read(TextCodec.base64url).toString()).convertsTo(JavaTypes.bigInteger, (c, v) -> {
								@NonNull
								ByteArray encoded = ByteArray.valueOf(TextCodec.base64url, v);
								return new BigInteger(1, encoded.toArray());
							}).convertsTo(JavaTypes.bigInteger,
									(c, v) -> new BigInteger(1, Base64.getUrlDecoder().decode(v))).convertsFrom(
											JavaTypes.bigInteger,
											(c, v) -> Base64.getUrlEncoder().encodeToString(v.toByteArray()));

	/**
	 * A NULL column reads as null, and a null value is bound by passing null to setDate instead of
	 * calling setNull.
	 */
	public static final @NonNull DbValueType<LocalDate> localDate = add("localDate", JDBCType.DATE, DateTimes.localDate,
			(r, i) -> {
				@Nullable
				Date date = r.getDate(i);
				if (date != null)
					return date.toLocalDate();
				return null;
			}, (s, i, v) -> {
				if (v == null)
					s.setDate(i, null);
				else
					s.setDate(i, Date.valueOf(v));
			});

	public static final @NonNull DbValueType<LocalTime> localTime = add("localTime", JDBCType.TIME, DateTimes.localTime,
			(r, i) -> {
				@Nullable
				Time time = r.getTime(i);
				if (time != null)
					return time.toLocalTime();
				return null;
			}, (s, i, v) -> {
				if (v == null)
					s.setTime(i, null);
				else
					s.setTime(i, Time.valueOf(v));
			});

	/**
	 * Values are bound at millisecond precision because toEpochMilli drops any finer fraction, so
	 * an Instant of 1.0000005 s is bound as 1000 ms. A null value is bound with setNull using the
	 * vendor number of TIMESTAMP_WITH_TIMEZONE.
	 */
	public static final @NonNull DbValueType<Instant> instant = add("timeWithTimezone", JDBCType.TIMESTAMP_WITH_TIMEZONE,
			DateTimes.instant, (r, i) -> {
				@Nullable
				Timestamp ts = r.getTimestamp(i);
				if (ts != null)
					return ts.toInstant();
				return null;
			}, (s, i, v) -> {
				if (v == null)
					s.setNull(i, JDBCType.TIMESTAMP_WITH_TIMEZONE.getVendorTypeNumber());
				else
					s.setTimestamp(i, new Timestamp(v.toEpochMilli()));
			});

	/**
	 * Reads build the result in the UTC zone from the timestamp's instant. The zone of a written
	 * value is therefore not kept: only its instant, cut to milliseconds, is bound.
	 */
	public static final @NonNull DbValueType<ZonedDateTime> zonedDateTime = add("zonedDateTime",
			JDBCType.TIMESTAMP_WITH_TIMEZONE, DateTimes.isoDateTime, (r, i) -> {
				@Nullable
				Timestamp ts = r.getTimestamp(i);
				if (ts != null)
					return ZonedDateTime.ofInstant(ts.toInstant(), DateTimes.utcZoneId);
				return null;
			}, (s, i, v) -> {
				if (v == null)
					s.setNull(i, JDBCType.TIMESTAMP_WITH_TIMEZONE.getVendorTypeNumber());
				else
					s.setTimestamp(i, new Timestamp(v.toInstant().toEpochMilli()));
			});

	/**
	 * Raw bytes are stored in a BINARY column. A NULL column reads as null, and a null value is
	 * bound with setNull using Types.BINARY.
	 */
	public static final @NonNull DbValueType<ByteArray> byteArray = (DbValueType) add("byteArray", JDBCType.BINARY, ByteArray.rawType,
			(r, i) -> {
				byte @Nullable [] data = r.getBytes(i);
				if (data != null)
					return ByteArray.valueOf(data);
				return null;
			}, (s, i, v) -> {
				if (v != null)
					s.setBytes(i, v.toArray());
				else
					s.setNull(i, Types.BINARY);
			}).convertsTo(ByteArray.rawType, (c, v) -> v).convertsFrom(ByteArray.rawType, (c, v) -> v);

}
