/*
 * Builds a catalog named Java of standard Java value types, each created through JavaType.forClass
 * and registered under class objects and name strings. Each field chains fluent calls that set a
 * no-arg constructor, an SaInternalKey and converters to and from other types such as ByteArray
 * and String. Static fields initialize top to bottom, so catalog comes first and every type used
 * as a converter partner is declared above its user. A later field read at that point would still
 * be null.
 */
package com.alvefen.core.type;

import com.alvefen.core.data.int8.ByteArray;
import com.alvefen.core.data.int8.codec.NumberCodecs;
import com.alvefen.core.data.int8.codec.TextCodec;
import com.alvefen.core.io.SaIoRuntimeException;
import com.alvefen.core.lang.MultiPartName;
import com.alvefen.core.lang.id.SaInternalKey;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.net.MalformedURLException;
import java.net.URL;
import java.time.Instant;

import org.checkerframework.checker.nullness.qual.NonNull;

public class JavaTypes
	extends TypeCatalog {
	public static final @NonNull JavaTypes catalog = new JavaTypes();

	private JavaTypes() {
		super(new MultiPartName("Java"));
	}

	/**
	 * Registers the given keys, then the class's binary name, so String is found under
	 * String.class, "String", "string" and "java.lang.String".
	 */
	private static final <T> @NonNull JavaType<T> add(
		@NonNull Class<T> type,
		@NonNull Object @NonNull ... keys) {
		var javaType = JavaType.forClass(type);
		catalog.register(javaType, keys);
		catalog.register(javaType, type.getName());
		return javaType;
	}

	/**
	 * The no-arg constructor makes a fresh Object on each call.
	 */
	public static final @NonNull JavaType<Object> object = JavaTypes.add(
		Object.class, Object.class, "Object")
		.setNoArgConstructor((c, p) -> new Object())
		.addKey(new SaInternalKey(0L));

	/**
	 * name and byteArray come from their own classes rather than add, so this catalog registers no
	 * names for them; only an SaInternalKey is added.
	 */
	public static final @NonNull JavaType<MultiPartName> name = MultiPartName.type.
		addKey(new SaInternalKey(15L));

	public static final @NonNull JavaType<ByteArray> byteArray = ByteArray.rawType
		.addKey(new SaInternalKey(14L));

	/**
	 * The empty string is the default. Bytes are UTF-8 in both directions, and names convert
	 * through their fully qualified string form.
	 */
	public static final @NonNull JavaType<String> string = JavaTypes.add(
		String.class, String.class, "String", "string")
		.setNoArgConstructor((c, p) -> "")
		.addKey(new SaInternalKey(1L))
		.convertsTo(JavaTypes.byteArray, (c, v) -> ByteArray.valueOf(TextCodec.utf8, v))
		.convertsFrom(JavaTypes.byteArray, (c, v) -> v.read(TextCodec.utf8))
		.convertsTo(JavaTypes.name, (c, v) -> MultiPartName.fromFullyQualifiedString(v))
		.convertsFrom(JavaTypes.name, (c, v) -> v.toString())
		;

	/**
	 * Encodes to a single byte. When decoding, only a first byte of exactly 1 gives true, and any
	 * other value gives false. Text reads as Types.bool does: "true", "1" or "y" give true.
	 */
	public static final @NonNull JavaType<Boolean> bool = JavaTypes.add(
		Boolean.class,
		Boolean.class, "Boolean", "boolean", "bool")
		.setNoArgConstructor((c, p) -> false)
		.addKey(new SaInternalKey(2L))
		.convertsTo(JavaTypes.byteArray, (c, v) -> ByteArray.valueOf(new byte[] { (byte) (v ? 1 : 0) }))
		.convertsFrom(JavaTypes.byteArray, (c, v) -> v.get(0) == 1)
		.convertsTo(JavaTypes.string, (c, v) -> v.toString())
		.convertsFrom(JavaTypes.string, (c, v) -> "true".equalsIgnoreCase(v) || "1".equals(v) || "y".equalsIgnoreCase(v));

	public static final @NonNull JavaType<Character> character = JavaTypes.add(
		Character.class,
		Character.class, char.class, "Char", "char")
		.addKey(new SaInternalKey(3L))
		.convertsTo(JavaTypes.byteArray,
			(c, v) -> ByteArray.valueOf(NumberCodecs.fixedLenInt16,
				(short) v.charValue()))
		.convertsFrom(JavaTypes.byteArray,
			(c, v) -> (char) v.read(NumberCodecs.fixedLenInt16).shortValue());

	/**
	 * Registered with a key only, with no constructor or converters.
	 */
	public static final @NonNull JavaType<Number> number = JavaTypes.add(Number.class,
		Number.class, "Number")
		.addKey(new SaInternalKey(4L))
		;

	/**
	 * Byte.parseByte throws NumberFormatException outside -128..127, for example on "200". Any
	 * nonzero byte converts to true.
	 */
	public static final @NonNull JavaType<Byte> int8 = JavaTypes.add(Byte.class,
		Byte.class, byte.class, "Byte", "byte", "int8")
		.addKey(new SaInternalKey(5L))
		.setNoArgConstructor((c, p) -> (byte) 0)
		.convertsTo(JavaTypes.string, (c, v) -> v.toString())
		.convertsFrom(JavaTypes.string, (c, v) -> Byte.parseByte(v))
		.convertsTo(JavaTypes.bool, (c, v) -> v.byteValue() != 0)
		.convertsFrom(JavaTypes.bool, (c, v) -> (byte) (v ? 1 : 0))
		.convertsTo(JavaTypes.byteArray,
			(c, v) -> ByteArray.valueOf(NumberCodecs.int8, v))
		.convertsFrom(JavaTypes.byteArray,
			(c, v) -> v.read(NumberCodecs.int8));

	/**
	 * Narrowing to int8 keeps the low 8 bits, so 300 becomes 44.
	 */
	public static final @NonNull JavaType<Short> int16 = JavaTypes.add(Short.class,
		Short.class, short.class, "Short", "short", "int16")
		.addKey(new SaInternalKey(6L))
		.setNoArgConstructor((c, p) -> (short) 0)
		.convertsTo(JavaTypes.string, (c, v) -> v.toString())
		.convertsFrom(JavaTypes.string, (c, v) -> Short.parseShort(v))
		.convertsTo(JavaTypes.int8, (c, v) -> v.byteValue())
		.convertsFrom(JavaTypes.int8, (c, v) -> v.shortValue())
		.convertsTo(JavaTypes.byteArray,
			(c, v) -> ByteArray.valueOf(NumberCodecs.fixedLenInt16, v))
		.convertsFrom(JavaTypes.byteArray,
			(c, v) -> v.read(NumberCodecs.fixedLenInt16));

	/**
	 * Bytes use the variable-length codec. Narrowing keeps the low bits: 70000 becomes 4464 as
	 * int16. Any nonzero value is true.
	 */
	public static final @NonNull JavaType<Integer> int32 = JavaTypes.add(
		Integer.class,
		Integer.class, int.class, "Integer", "int", "int32")
		.addKey(new SaInternalKey(7L))
		.setNoArgConstructor((c, p) -> 0)
		.convertsTo(JavaTypes.string, (c, v) -> v.toString())
		.convertsFrom(JavaTypes.string, (c, v) -> Integer.parseInt(v))
		.convertsTo(JavaTypes.int8, (c, v) -> v.byteValue())
		.convertsFrom(JavaTypes.int8, (c, v) -> v.intValue())
		.convertsTo(JavaTypes.int16, (c, v) -> v.shortValue())
		.convertsFrom(JavaTypes.int16, (c, v) -> v.intValue())
		.convertsTo(JavaTypes.bool, (c, v) -> v != 0)
		.convertsFrom(JavaTypes.bool, (c, v) -> v ? 1 : 0)
		.convertsTo(JavaTypes.byteArray,
			(c, v) -> ByteArray.valueOf(NumberCodecs.varLenInt32, v))
		.convertsFrom(JavaTypes.byteArray,
			(c, v) -> v.read(NumberCodecs.varLenInt32));

	/**
	 * Narrowing conversions truncate the same way as int32. Unlike int32, it has no bool
	 * converter.
	 */
	public static final @NonNull JavaType<Long> int64 = JavaTypes.add(Long.class,
		Long.class, long.class, "Long", "long", "int64")
		.addKey(new SaInternalKey(8L))
		.setNoArgConstructor((c, p) -> 0L)
		.convertsTo(JavaTypes.string, (c, v) -> v.toString())
		.convertsFrom(JavaTypes.string, (c, v) -> Long.parseLong(v))
		.convertsTo(JavaTypes.int8, (c, v) -> v.byteValue())
		.convertsFrom(JavaTypes.int8, (c, v) -> v.longValue())
		.convertsTo(JavaTypes.int16, (c, v) -> v.shortValue())
		.convertsFrom(JavaTypes.int16, (c, v) -> v.longValue())
		.convertsTo(JavaTypes.int32, (c, v) -> v.intValue())
		.convertsFrom(JavaTypes.int32, (c, v) -> v.longValue())
		.convertsTo(JavaTypes.byteArray,
			(c, v) -> ByteArray.valueOf(NumberCodecs.varLenInt64, v))
		.convertsFrom(JavaTypes.byteArray,
			(c, v) -> v.read(NumberCodecs.varLenInt64))

		;

	/**
	 * Stored as the IEEE bit pattern in a fixed four-byte int, so 1.0f becomes 0x3F800000.
	 * floatToIntBits maps every NaN to one canonical NaN, so NaN payloads are not kept.
	 */
	public static final @NonNull JavaType<Float> binary32 = JavaTypes.add(Float.class,
		Float.class, float.class, "Float", "float", "binary32")
		.addKey(new SaInternalKey(9L))
		.setNoArgConstructor((c, p) -> 0.0f)
		.convertsTo(JavaTypes.byteArray,
			(c, v) -> ByteArray.valueOf(NumberCodecs.fixedLenInt32,
				Float.floatToIntBits(v)))
		.convertsFrom(JavaTypes.byteArray,
			(c, v) -> Float.intBitsToFloat(v.read(NumberCodecs.fixedLenInt32)))
		.convertsTo(JavaTypes.string, (c, v) -> v.toString())
		.convertsFrom(JavaTypes.string, (c, v) -> Float.parseFloat(v))

		;

	/**
	 * Same scheme with a fixed eight-byte long via doubleToLongBits, so 1.0 becomes
	 * 0x3FF0000000000000.
	 */
	public static final @NonNull JavaType<Double> binary64 = JavaTypes.add(Double.class,
		double.class, "Double", "double", "binary64")
		.setNoArgConstructor((c, p) -> 0.0)
		.addKey(new SaInternalKey(10L))
		.convertsTo(JavaTypes.byteArray,
			(c, v) -> ByteArray.valueOf(NumberCodecs.fixedLenInt64,
				Double.doubleToLongBits(v)))
		.convertsFrom(JavaTypes.byteArray,
			(c, v) -> Double.longBitsToDouble(v.read(NumberCodecs.fixedLenInt64)))
		.convertsTo(JavaTypes.string, (c, v) -> v.toString())
		.convertsFrom(JavaTypes.string, (c, v) -> Double.parseDouble(v))

		;

	/**
	 * Integer targets use the exact conversions, which throw ArithmeticException when a fraction
	 * or range would be lost: both 1.5 and 70000 fail to int16. A float widens to double before
	 * BigDecimal.valueOf, so 0.1f becomes 0.10000000149011612. It has no int8 converter.
	 */
	public static final @NonNull JavaType<BigDecimal> decimal = JavaTypes.add(
		BigDecimal.class, "BigDecimal", "BigDecial", "decimal")
		.addKey(new SaInternalKey(11L))
		.setNoArgConstructor((c, p) -> BigDecimal.ZERO)
		.convertsTo(JavaTypes.string, (c, v) -> v.toString())
		.convertsFrom(JavaTypes.string, (c, v) -> new BigDecimal(v))
		.convertsTo(JavaTypes.int16, (c, v) -> v.shortValueExact())
		.convertsFrom(JavaTypes.int16, (c, v) -> BigDecimal.valueOf(v))
		.convertsTo(JavaTypes.int32, (c, v) -> v.intValueExact())
		.convertsFrom(JavaTypes.int32, (c, v) -> BigDecimal.valueOf(v))
		.convertsTo(JavaTypes.int64, (c, v) -> v.longValueExact())
		.convertsFrom(JavaTypes.int64, (c, v) -> BigDecimal.valueOf(v))
		.convertsTo(JavaTypes.binary32, (c, v) -> v.floatValue())
		.convertsFrom(JavaTypes.binary32, (c, v) -> BigDecimal.valueOf(v))
		.convertsTo(JavaTypes.binary64, (c, v) -> v.doubleValue())
		.convertsFrom(JavaTypes.binary64, (c, v) -> BigDecimal.valueOf(v));

	/**
	 * Zero is the default, and no converters are set.
	 */
	public static final @NonNull JavaType<BigInteger> bigInteger = JavaTypes.add(
		BigInteger.class,
		"BigInteger")
		.addKey(new SaInternalKey(12L))
		.setNoArgConstructor((c, p) -> BigInteger.ZERO);

	/**
	 * The no-arg constructor returns the current time, so each call gives a different value.
	 */
	public static final @NonNull JavaType<Instant> instant = JavaTypes.add(
		Instant.class).setNoArgConstructor((c, p) -> Instant.now())
		.addKey(new SaInternalKey(13L));

	/**
	 * Like voidValue below, it is registered only under its binary name, with no SaInternalKey or
	 * constructor.
	 */
	public static final @NonNull JavaType<Throwable> throwable = JavaTypes.add(
		Throwable.class);

	public static final @NonNull JavaType<Void> voidValue = JavaTypes.add(Void.class);

	public static final @NonNull JavaType<URL> url = JavaTypes.add(URL.class)
		.convertsTo(JavaTypes.string, (c, v) -> v.toString())
		.convertsFrom(JavaTypes.string, (c, v) -> {
			try {
				return new URL(v);
			}
			catch (MalformedURLException e) {
				// A malformed string surfaces as SaIoRuntimeException, which wraps the
				// MalformedURLException.
				throw new SaIoRuntimeException(e);
			}
		})
		;
}
