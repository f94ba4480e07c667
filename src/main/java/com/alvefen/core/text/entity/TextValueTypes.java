/*
 * Builds the catalog of text value types at class load. It holds plain wrappers for string,
 * decimal and boolean, plus string forms for URL-safe Base64, dates, ISO date-times and
 * epoch-millisecond date-times, each with converters to and from the richer types it stands for.
 */
package com.alvefen.core.text.entity;

import com.alvefen.core.data.int8.ByteArray;
import com.alvefen.core.data.int8.codec.TextCodec;
import com.alvefen.core.lang.MultiPartName;
import com.alvefen.core.type.DateTimes;
import com.alvefen.core.type.JavaType;
import com.alvefen.core.type.JavaTypes;
import com.alvefen.core.type.TypeCatalog;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZonedDateTime;
import java.util.Base64;
import java.util.Date;

import org.checkerframework.checker.nullness.qual.NonNull;

public class TextValueTypes extends TypeCatalog {
	public static final @NonNull TextValueTypes catalog;

	private TextValueTypes() {
		super(new MultiPartName("sacore","text"));
	}

	public static final TextValueType<String> string;
	
	public static final TextValueType<BigDecimal> decimal;
	
	public static final TextValueType<Boolean> bool;
	
	public static final TextValueType<String> b64url;
	
	public static final TextValueType<String> date;
	
	public static final TextValueType<String> datetime;
	
	public static final TextValueType<String> int64DateTime;
	
	static {
		// Must run before any add() call, since add() registers each new type into catalog.
		catalog = new TextValueTypes();
		
		string = add("string",JavaTypes.string);
		decimal = add("decimal",JavaTypes.decimal);
		bool = add("boolean",JavaTypes.bool);
		
		// Reads the string as URL-safe Base64, and BigInteger results use signum 1 so the bytes
		// form an unsigned magnitude: AQA decodes to bytes 01 00 and gives 256, while 255 encodes
		// through toByteArray as 00 FF, giving AP8=.
		b64url = (TextValueType<String>) add("b64url",JavaTypes.string)
			.convertsTo(ByteArray.rawType,(c,v)->ByteArray.valueOf(Base64.getUrlDecoder().decode(v)))
			.convertsFrom(ByteArray.rawType,(c,v)->v.read(TextCodec.base64url).toString())
			.convertsTo(JavaTypes.bigInteger,(c,v)->{
				@NonNull ByteArray encoded = ByteArray.valueOf(TextCodec.base64url,v);
				return new BigInteger(1,encoded.toArray());
			})
			.convertsTo(JavaTypes.bigInteger,(c,v)->new BigInteger(1,Base64.getUrlDecoder().decode(v)))
			.convertsFrom(JavaTypes.bigInteger, (c,v)->Base64.getUrlEncoder().encodeToString(v.toByteArray()));
		
		// Dates parse and format with the DateTimes.yyyy_mm_dd formatter, and the string
		// converters pass the text through unchanged.
		date = (TextValueType<String>) add("date",JavaTypes.string)
			.convertsTo(DateTimes.date,(c,v)->LocalDate.parse(v,DateTimes.yyyy_mm_dd))
			.convertsFrom(DateTimes.date,(c,v)->v.format(DateTimes.yyyy_mm_dd))
			.convertsTo(JavaTypes.string,(c,v)->v)
			.convertsFrom(JavaTypes.string, (c,v)->v);
		
		// Parsing uses the ISO formatter as is, while formatting applies the conversion context's
		// zone, so an Instant or Date is shifted from UTC into the caller's zone before printing.
		datetime = (TextValueType<String>) add("datetime",JavaTypes.string)
			.convertsTo(DateTimes.isoDateTime,(c,v)->ZonedDateTime.parse(v,DateTimes.isoDateTimeFormatter))
			.convertsFrom(DateTimes.isoDateTime,(c,v)->DateTimes.isoDateTimeFormatter.withZone(c.getZoneId()).format(v))
			.convertsFrom(DateTimes.instant,(c,v)->ZonedDateTime.ofInstant(v,DateTimes.utcZoneId).format(DateTimes.isoDateTimeFormatter.withZone(c.getZoneId())))
			.convertsTo(DateTimes.instant,(c,v)->Instant.from(ZonedDateTime.parse(v,DateTimes.isoDateTimeFormatter)))
			.convertsFrom(DateTimes.utilDate,(c,v)->ZonedDateTime.ofInstant(v.toInstant(),DateTimes.utcZoneId).format(DateTimes.isoDateTimeFormatter.withZone(c.getZoneId())))
			.convertsTo(DateTimes.utilDate,(c,v)->Date.from(Instant.from(ZonedDateTime.parse(v,DateTimes.isoDateTimeFormatter))))
			.convertsFrom(DateTimes.utilDate,(c,v)->ZonedDateTime.ofInstant(v.toInstant(),DateTimes.utcZoneId).format(DateTimes.isoDateTimeFormatter.withZone(c.getZoneId())))
			.convertsTo(JavaTypes.string,(c,v)->v)
			.convertsFrom(JavaTypes.string, (c,v)->v);
		
		// Holds epoch milliseconds as decimal text, so 1000 becomes one second after the epoch in
		// UTC; Long.parseLong throws on non-numeric text.
		int64DateTime = (TextValueType<String>) new TextValueType<String>("int64DateTime",JavaTypes.string)
			.convertsTo(DateTimes.isoDateTime,(c,v)->ZonedDateTime.ofInstant(Instant.ofEpochMilli(Long.parseLong(v)),DateTimes.utcZoneId))
			.convertsFrom(DateTimes.isoDateTime,(c,v)->Long.toString(v.toInstant().toEpochMilli()))
			.convertsTo(JavaTypes.string, (c,v)->v)
			.convertsFrom(JavaTypes.string, (c,v)->v);
	}
	
	/**
	 * Creates the type, which registers itself with the default type system, then records it in
	 * this catalog.
	 */
	private static final <T> @NonNull TextValueType<T> add(@NonNull String name, @NonNull JavaType<T> javaType) {
		@NonNull TextValueType<T> jsonType = new TextValueType<>(name,javaType);
		catalog.register(jsonType);
		return jsonType;
	}
}
