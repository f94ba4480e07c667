package com.alvefen.core.type;

import com.alvefen.core.lang.MultiPartName;

import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.ResolverStyle;
import java.util.Date;

import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * Catalog of the date and time types and the formatters used with them. Every type converts to and
 * from its ISO-8601 text (JavaTypes.string).
 */
public class DateTimes
	extends TypeCatalog {
	/**
	 * Declared before the types, since add registers into catalog.
	 */
	public static final @NonNull DateTimes catalog = new DateTimes();

	private DateTimes() {
		super(new MultiPartName("DateTimes"));
	}

	public static final @NonNull ZoneId utcZoneId = ZoneOffset.UTC;

	/**
	 * Date, time and offset, e.g. 2024-03-01T10:15:30+01:00. Parsing keeps the offset written.
	 */
	public static final @NonNull DateTimeFormatter isoDateTimeFormatter = DateTimeFormatter.ISO_OFFSET_DATE_TIME;

	/**
	 * Strict, so an invalid date such as 2023-02-29 is refused rather than clamped.
	 */
	public static final @NonNull DateTimeFormatter yyyy_mm_dd = DateTimeFormatter.ofPattern("uuuu-MM-dd")
		.withResolverStyle(ResolverStyle.STRICT);

	/**
	 * Time stamp for file names, e.g. 20240301-101530.
	 */
	public static final @NonNull DateTimeFormatter yyyymmdd_hhmmss = DateTimeFormatter.ofPattern("uuuuMMdd-HHmmss");

	private static final <T> @NonNull JavaType<T> add(@NonNull Class<T> type, @NonNull Object @NonNull ... keys) {
		var javaType = JavaType.<T>forClass(type);
		catalog.register(javaType, keys);
		return javaType;
	}

	public static final @NonNull JavaType<LocalDate> date = add(LocalDate.class, "LocalDate", "localDate", "date")
		.convertsTo(JavaTypes.string, (c, v) -> v.format(yyyy_mm_dd))
		.convertsFrom(JavaTypes.string, (c, v) -> LocalDate.parse(v, yyyy_mm_dd));

	public static final @NonNull JavaType<LocalDate> localDate = date;

	public static final @NonNull JavaType<LocalTime> localTime = add(LocalTime.class, "LocalTime", "localTime", "time")
		.convertsTo(JavaTypes.string, (c, v) -> v.toString())
		.convertsFrom(JavaTypes.string, (c, v) -> LocalTime.parse(v));

	/**
	 * The same object as JavaTypes.instant. Text is ISO-8601 in UTC, e.g. 2024-03-01T09:15:30Z.
	 */
	public static final @NonNull JavaType<Instant> instant = add(Instant.class, "Instant", "instant")
		.convertsTo(JavaTypes.string, (c, v) -> v.toString())
		.convertsFrom(JavaTypes.string, (c, v) -> Instant.parse(v));

	public static final @NonNull JavaType<ZonedDateTime> isoDateTime = add(ZonedDateTime.class, "ZonedDateTime", "isoDateTime", "dateTime")
		.convertsTo(JavaTypes.string, (c, v) -> v.format(isoDateTimeFormatter))
		.convertsFrom(JavaTypes.string, (c, v) -> ZonedDateTime.parse(v, isoDateTimeFormatter))
		.convertsTo(instant, (c, v) -> v.toInstant())
		.convertsFrom(instant, (c, v) -> ZonedDateTime.ofInstant(v, utcZoneId));

	public static final @NonNull JavaType<Date> utilDate = add(Date.class, "Date", "utilDate")
		.convertsTo(instant, (c, v) -> v.toInstant())
		.convertsFrom(instant, (c, v) -> Date.from(v))
		.convertsTo(JavaTypes.string, (c, v) -> v.toInstant().toString())
		.convertsFrom(JavaTypes.string, (c, v) -> Date.from(Instant.parse(v)));

	/**
	 * Region ids such as Europe/Zurich and offsets such as +01:00 or Z.
	 */
	public static final @NonNull JavaType<ZoneId> timeZoneId = add(ZoneId.class, "ZoneId", "timeZoneId")
		.convertsTo(JavaTypes.string, (c, v) -> v.getId())
		.convertsFrom(JavaTypes.string, (c, v) -> ZoneId.of(v));
}
