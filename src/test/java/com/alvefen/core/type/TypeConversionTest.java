/*
 * Exercises the JavaTypes, Types and DateTimes catalogs and the default TypeSystem. It covers
 * looking up types by value and by name, converting between strings, numbers, booleans, dates,
 * durations, names and byte encodings, and reading typed values out of CliArguments. Failures are
 * checked too: a missing converter surfaces as a TypeConversionException caused by
 * NoSuchConverterException, and tryConvert gives null. The second test round-trips a time zone
 * through its string form and converts a fraction to a boolean.
 */
package com.alvefen.core.type;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.alvefen.core.data.ByteArray;
import com.alvefen.core.lang.MultiPartName;
import com.alvefen.core.lang.NoSuchConverterException;
import com.alvefen.core.system.ActorContext;
import com.alvefen.core.system.SaSystem;
import com.alvefen.core.system.cli.CliArguments;
import com.alvefen.core.type.typedkey.TypedValueKey;

import java.math.BigDecimal;
import java.time.Duration;
import java.time.LocalDate;
import java.util.Base64;
import java.util.HexFormat;
import java.util.TimeZone;

import org.junit.jupiter.api.Test;

class TypeConversionTest {

	@Test
	void catalogsConvertValuesAndTypedKeysConvertCliArguments() {
		ActorContext ctx = SaSystem.system().newCommandLineContext();
		// The boxed Integer 5 maps to the int32 type, and the name localDate finds the date type.
		assertSame(JavaTypes.int32, TypeSystem.defaultTypeSystem.typeOf(5));
		assertSame(DateTimes.date, TypeSystem.defaultTypeSystem.tryGetType("localDate"));
		// java.sql.Date and java.util.Date share a simple name, yet each must resolve to a
		// JavaType for its own class.
		assertSame(java.sql.Date.class, JavaType.forClass(java.sql.Date.class).javaClass());
		assertSame(java.util.Date.class, JavaType.forClass(java.util.Date.class).javaClass());

		assertEquals(42, JavaTypes.int32.convert(ctx, "42"));
		assertEquals("42", JavaTypes.string.convert(ctx, 42));
		// JavaTypes' own converters, needing no Types
		assertEquals(Boolean.TRUE, JavaTypes.bool.getConverter(JavaTypes.string).convert(ctx, "true"));
		assertEquals("true", JavaTypes.string.getConverter(JavaTypes.bool).convert(ctx, true));
		assertEquals("1.5", JavaTypes.string.getConverter(JavaTypes.binary64).convert(ctx, 1.5));
		assertEquals(2.5f, JavaTypes.binary32.getConverter(JavaTypes.string).convert(ctx, "2.5"));
		assertEquals(new BigDecimal("1.50"), JavaTypes.decimal.convert(ctx, "1.50"));
		// Types.bool reads Y as true, and the two-type convert on the next line turns a Boolean
		// true into the number 1.
		assertEquals(Boolean.TRUE, Types.bool.convert(ctx, "Y"));
		assertEquals(1, Types.int32.convert(ctx, Types.bool, Boolean.TRUE));
		assertEquals(LocalDate.of(2024, 2, 29), DateTimes.date.convert(ctx, "2024-02-29"));
		// 2023 is not a leap year, so February 29 makes the conversion throw instead of yielding a
		// date.
		assertThrows(TypeConversionException.class, () -> DateTimes.date.convert(ctx, "2023-02-29"));
		assertEquals("2024-02-29", JavaTypes.string.convert(ctx, LocalDate.of(2024, 2, 29)));
		// PT-1.5S is an ISO-8601 duration of minus one and a half seconds, which is -1500 ms.
		assertEquals(Duration.ofMillis(-1500), Types.javaDuration.convert(ctx, "PT-1.5S"));
		assertEquals(MultiPartName.valueOf(String.class), Types.name.convert(ctx, Types.javaClass, String.class));

		// byte encodings, checked against the JDK codecs
		byte[] bytes = { 1, 2, 3, (byte) 0xff, (byte) 0xfe };
		// The bytes include 0xff and 0xfe, so the encoders are tested on values above 127, and the
		// expected text comes from the JDK's Base64 and HexFormat.
		ByteArray fromB64 = Types.byteArray.convert(ctx, Types.base64String, Base64.getEncoder().encodeToString(bytes));
		assertArrayEquals(bytes, fromB64.getBytes());
		assertEquals(HexFormat.of().formatHex(bytes), Types.hexString.convert(ctx, Types.byteArray, fromB64));
		// The URL-safe form is compared without padding. Five bytes are 40 bits, which would
		// otherwise end in one = sign.
		assertEquals(Base64.getUrlEncoder().withoutPadding().encodeToString(bytes),
				Types.base64UrlString.convert(ctx, Types.byteArray, fromB64));

		// CliArguments: withConversion converts the stored text, valueOf only casts
		CliArguments args = new CliArguments();
		// --port=8080 stores the text 8080 under port, and the bare word verbose reads back as the
		// string true.
		args.addArguments("--port=8080", "verbose");
		assertEquals(8080, args.getValue(ctx, TypedValueKey.withConversion("port", JavaTypes.int32), 1));
		assertEquals("true", args.getValue(ctx, TypedValueKey.withConversion("verbose", JavaTypes.string), "no"));
		// A key that was never added yields the supplied default, 7.
		assertEquals(7, args.getValue(ctx, TypedValueKey.withConversion("missing", JavaTypes.int32), 7));
		// The stored value for port is the String "8080", so treating it as the int32 key's
		// Integer fails.
		assertThrows(ClassCastException.class, () -> args.tryGetValue(ctx, TypedValueKey.valueOf("port", JavaTypes.int32)));

		// no converter, or a converter that fails
		TypeConversionException none = assertThrows(TypeConversionException.class,
				() -> JavaTypes.int32.convert(ctx, new Object()));
		// A plain Object has no converter to int32, and that failed lookup is kept as the cause.
		assertInstanceOf(NoSuchConverterException.class, none.getCause());
		// Here a converter exists but 8080 is not a date. That failure also throws instead of
		// falling back to the supplied default.
		assertThrows(TypeConversionException.class,
				() -> args.getValue(ctx, TypedValueKey.withConversion("port", DateTimes.date), LocalDate.MIN));
		// tryConvert reports unparsable text as null instead of throwing.
		assertNull(JavaTypes.int32.tryConvert(ctx, "forty-two"));
	}

	@Test
	void coreTypesKeepZonesAndNonZeroFractions() {
		ActorContext ctx = SaSystem.system().newCommandLineContext();
		TimeZone paris = TimeZone.getTimeZone("Europe/Paris");
		// The zone is turned into a string and back, and the result must equal the original
		// TimeZone.
		assertEquals(paris, Types.timeZone.convert(ctx, Types.string, Types.string.convert(ctx, Types.timeZone, paris)));
		// 0.5 is non-zero and gives true, so the fraction is not truncated to zero first.
		assertEquals(Boolean.TRUE, Types.bool.convert(ctx, Types.number, 0.5));
	}
}
