/*
 * Defines the shared catalogue of core value types as public constants, each wrapping a JDK or
 * project class and registering how its values convert to and from other catalogued types. Every
 * constant is built the same way: a builder gets a short name, a key domain, the Java class and
 * often a list of supertypes, then `declaration` points back at the field, `convertsTo` and
 * `convertsFrom` attach lambdas, and `register` finishes it. A `CoreInstType` also takes a factory
 * such as `Date::new`. A `NamedType` reuses an existing type's class under a `MultiPartName`
 * instead. Every converter lambda takes three arguments but reads only the value `v`.
 */
package com.alvefen.core.type;

import com.alvefen.core.data.ByteArray;
import com.alvefen.core.data.ImmutableByteArray;
import com.alvefen.core.data.MutableByteArray;
import com.alvefen.core.data.bytereader.ByteArrayReader;
import com.alvefen.core.key.SystemKey;
import com.alvefen.core.key.SystemKeyDomain;
import com.alvefen.core.lang.MultiPartName;
import com.alvefen.core.system.ActorContext;
import com.alvefen.core.util.CommonUtil;
import com.alvefen.core.util.DebugString;
import com.alvefen.core.util.StringFormattable;
import com.alvefen.core.util.StringUtil;
import com.alvefen.core.util.WebUtil;

import java.io.Closeable;
import java.io.DataInput;
import java.io.DataOutput;
import java.io.File;
import java.io.Serializable;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Base64;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * Constants in an interface are implicitly static and initialize top to bottom when `Types` is
 * first initialized. Each builder call captures the constants it names at that moment, so a type
 * must be declared after every type it refers to. A reference written as `Types.x` to a later
 * field still compiles, but it passes null.
 */
public interface Types {
	/**
	 * A sequence of characters.  This should only be treated as a
	 * view of a {@link #string}.  Code should generally not
	 * create a new immutable-like instance of a charSequence
	 * type as the type definition does not assert immutability.
	 * 
	 * The concrete class of an implementation supporting the charSequence
	 * type does not need to support the equals or hashCode operators
	 * consistently for the hashing to work.
	 * 
	 */
	public static final @NonNull CoreType<CharSequence> charSequence = CoreType.builder("charSequence",SystemKeyDomain.saShortKey,CharSequence.class,List.of())
			.declaration(Types.class,"charSequence")
			.register();
	
	/**
	 * `javaSerializable` through `javaByteArray` wrap plain JDK classes and register no converters
	 * of their own. Later types name them as supertypes or as conversion sources and targets.
	 */
	public static final @NonNull CoreType<Serializable> javaSerializable = CoreType.builder("javaSerializable",SystemKeyDomain.saShortKey,Serializable.class)
			.declaration(Types.class,"javaSerializable")
			.register();
	
	public static final @NonNull CoreType<Closeable> javaCloseable = CoreType.builder("javaCloseable",SystemKeyDomain.saShortKey,Closeable.class)
			.declaration(Types.class,"javaCloseable")
			.register();
	
	public static final @NonNull CoreType<DataInput> javaDataInput = CoreType.builder("javaDataInput",SystemKeyDomain.saShortKey, DataInput.class)
			.declaration(Types.class,"javaDataInput")
			.register();
	
	public static final @NonNull CoreType<DataOutput> javaDataOutput = CoreType.builder("javaDataOutput", SystemKeyDomain.saShortKey,DataOutput.class)
			.declaration(Types.class,"javaDataOutput")
			.register();
	
	public static final @NonNull CoreType<Throwable> javaThrowable = CoreType.builder("javaThrowable",SystemKeyDomain.saShortKey,Throwable.class)
			.declaration(Types.class,"javaThrowable")
			.register();
	
	/**
	 * `javaThrowable` is the only supertype listed for `javaException`. `debugString` registers
	 * one shared lambda for both of them.
	 */
	public static final @NonNull CoreType<Exception> javaException = CoreType.builder("javaException",SystemKeyDomain.saShortKey,Exception.class,List.of(javaThrowable))
			.declaration(Types.class,"javaException")
			.register();
	
	public static final @NonNull CoreType<Object> javaObject = CoreType.builder("javaObject", SystemKeyDomain.saShortKey,Object.class)
			.declaration(Types.class,"javaObject")
			.register();
	
	/**
	 * Raw `byte[]` is the common bridge: `string`, the byte-array types and every numeric type
	 * convert to or from it.
	 */
	public static final @NonNull CoreType<byte[]> javaByteArray = CoreType.builder("javaByteArray",SystemKeyDomain.saShortKey,byte[].class)
			.declaration(Types.class,"javaByteArray")
			.register();
	
	/**
	 * Bytes are encoded and decoded with the same `CommonUtil.utf8` charset in both directions.
	 * Any `javaObject` becomes a string through `toString`, so Integer 42 becomes "42".
	 */
	public static final @NonNull CoreType<String> string = CoreType.builder("string",SystemKeyDomain.saShortKey,String.class,List.of(javaObject,javaSerializable,charSequence))
			.declaration(Types.class,"string")
			.convertsTo((c,k,v)->v.getBytes(CommonUtil.utf8), javaByteArray)
			.convertsFrom((c,k,v)->new String(v,CommonUtil.utf8), javaByteArray)
			.convertsFrom((c,k,v)->v.toString(),javaObject)
			.register();
	
	/**
	 * Plain objects and strings go through `DebugString.valueOf`. Throwables are first rendered by
	 * `StringUtil.toString` and then wrapped, using one lambda registered for both `javaException`
	 * and `javaThrowable`.
	 */
	public static final @NonNull CoreType<DebugString> debugString = CoreType.builder("debugString", SystemKeyDomain.saShortKey, DebugString.class, List.of(charSequence, javaObject))
			.declaration(Types.class,"debugString")
			.convertsTo((c,k,v)->v.toString(),string)
			.convertsFrom((c,k,v)->DebugString.valueOf(v), javaObject, string)
			.convertsFrom((c,k,v)->new DebugString(StringUtil.toString(v)),javaException,javaThrowable)
			.register();
	
	/**
	 * No converters are declared here. `name`, `date` and `javaInstant` register conversions into
	 * this type.
	 */
	public static final @NonNull CoreType<StringFormattable> stringFormattable = CoreType.builder("stringFormattable",SystemKeyDomain.saShortKey, StringFormattable.class)
			.declaration(Types.class,"stringFormattable")
			.register();
	
	/**
	 * Converting to `stringFormattable` returns the same name instance with no wrapper. Parsing
	 * from a string goes through `MultiPartName.valueOf`.
	 */
	public static final @NonNull CoreType<MultiPartName> name = CoreType.builder("name",SystemKeyDomain.saShortKey,MultiPartName.class)
			.declaration(Types.class,"name")
			.convertsTo((c,k,v)->v.toString(),string)
			.convertsTo((c,k,v)->DebugString.valueOf(v),debugString)
			.convertsTo((c,k,v)->v,stringFormattable)
			.convertsFrom((c,k,v)->MultiPartName.valueOf(v),string)
			.register();
	
	/**
	 * The factory builds a `MutableByteArray`, while conversion from `byte[]` yields an
	 * `ImmutableByteArray`. Text converts through `asString` with UTF-8 on the way out and
	 * `ByteArray.valueOf` on the way in.
	 */
	public static final @NonNull CoreInstType<ByteArray> byteArray = CoreInstType.builder("byteArray", SystemKeyDomain.saShortKey, ByteArray.class,MutableByteArray::new,List.of())
			.declaration(Types.class,"byteArray")
			.convertsTo((c,k,v)->v.asString(StandardCharsets.UTF_8),string)
			.convertsFrom((c,k,v)->ByteArray.valueOf(v),string)
			.convertsTo((c,k,v)->DebugString.valueOf(v),debugString)
			.convertsTo((c,k,v)->v.getBytes(),javaByteArray)
			.convertsFrom((c,k,v)->new ImmutableByteArray(v),javaByteArray)
			.register();
	
	/**
	 * Both byte-array variants list `byteArray` as their supertype, and each builds its own
	 * concrete class from a raw `byte[]`.
	 */
	public static final @NonNull CoreType<ImmutableByteArray> immutableByteArray = CoreType.builder("immutableByteArray",SystemKeyDomain.saShortKey, ImmutableByteArray.class, List.of(byteArray))
			.declaration(Types.class,"immutableByteArray")
			.convertsFrom((c,k,v)->new ImmutableByteArray(v),javaByteArray)
			.register();
	
	public static final @NonNull CoreInstType<MutableByteArray> mutableByteArray = CoreInstType.builder("mutableByteArray",SystemKeyDomain.saShortKey, MutableByteArray.class,MutableByteArray::new,List.of(byteArray))
			.declaration(Types.class,"mutableByteArray")
			.convertsFrom((c,k,v)->new MutableByteArray(v),javaByteArray)
			.register();
	
	/**
	 * A named view of `immutableByteArray`, identified by "Core.Types.fixedSize" rather than by a
	 * key domain. `int16`, `int32`, `int64`, `date` and `calendar` reach it through the
	 * `ByteArray.fixedSize*` methods, while `int8` uses `ByteArray.valueOf`.
	 */
	public static final @NonNull NamedType<ImmutableByteArray> fixedSizeByteArray = NamedType.builder(Types.immutableByteArray, MultiPartName.valueOf("Core.Types.fixedSize"))
			.declaration(Types.class,"fixedSizeByteArray")
			.register();
	
	/**
	 * The string form is `Class.getName`: String.class gives "java.lang.String" and byte[].class
	 * gives "[B". Only outgoing conversions are registered.
	 */
	public static final @NonNull CoreType<Class<?>> javaClass = CoreType.builder("javaClass", SystemKeyDomain.saShortKey, Class.class, List.of())
			.declaration(Types.class,"javaClass")
			.convertsTo((c,k,v)->v.getName(),string)
			.convertsTo((c,k,v)->DebugString.valueOf(v),debugString)
			.convertsTo((c,k,v)->MultiPartName.valueOf(v), name)
			.register();
	
	/**
	 * Base for the integer and real types. Its `toString` and `DebugString` converters accept any
	 * `Number` subclass.
	 */
	public static final @NonNull CoreType<Number> number = CoreType.builder("number",SystemKeyDomain.saShortKey,Number.class,List.of(javaSerializable))
			.declaration(Types.class,"number")
			.convertsTo((c,k,v)->v.toString(), string)
			.convertsTo((c,k,v)->DebugString.valueOf(v), debugString)
			.register();
	
	/**
	 * `addKeys` registers the primitive class, its `MultiPartName` and the alias "int8", so
	 * lookups by primitive resolve to this type. Byte sources go through `asInteger` and a cast
	 * that keeps only the low 8 bits: 300 becomes 44. `Byte.parseByte("128")` throws
	 * `NumberFormatException`.
	 */
	public static final @NonNull CoreType<Byte> int8 = CoreType.builder("int8", SystemKeyDomain.saShortKey, Byte.class,List.of(Types.number,javaSerializable,javaObject))
			.declaration(Types.class,"int8")
			.addKeys(byte.class,MultiPartName.valueOf(byte.class),"int8")
			.convertsTo((c,k,v)->Byte.toString(v),Types.string)
			.convertsFrom((c,k,v)->Byte.parseByte(v),Types.string)
			.convertsTo((c,k,v)->ByteArray.valueOf(v),Types.fixedSizeByteArray,Types.immutableByteArray,Types.byteArray)
			.convertsFrom((c,k,v)->(byte)v.asInteger(),Types.byteArray)
			.convertsFrom((c,k,v)->(byte)new ImmutableByteArray(v).asInteger(),Types.javaByteArray)
			.register();
	
	/**
	 * Widens from `int8` through `shortValue`. Byte sources are cast from `asInteger`, keeping the
	 * low 16 bits, so 70000 becomes 4464. The fixed-size form uses `fixedSizeShort`, while the
	 * other byte forms use `valueOf`.
	 */
	public static final @NonNull CoreType<Short> int16 = CoreType.builder("int16", SystemKeyDomain.saShortKey, Short.class,List.of(Types.number,javaSerializable,javaObject))
			.declaration(Types.class,"int16")
			.addKeys(short.class,MultiPartName.valueOf(short.class),"int16")
			.convertsTo((c,k,v)->Short.toString(v),Types.string)
			.convertsFrom((c,k,v)->Short.parseShort(v),Types.string)
			.convertsTo((c,k,v)->ByteArray.valueOf(v),Types.immutableByteArray,Types.byteArray)
			.convertsFrom((c,k,v)->v.shortValue(),Types.int8)
			.convertsFrom((c,k,v)->(short)v.asInteger(),Types.byteArray)
			.convertsFrom((c,k,v)->(short)new ImmutableByteArray(v).asInteger(),Types.javaByteArray)
			.convertsTo((c,k,v)->ByteArray.fixedSizeShort(v), Types.fixedSizeByteArray)
			.register();
	
	/**
	 * Narrowing to `int8` and `int16` truncates silently: 300 becomes 44 as int8. Conversion from
	 * `number` uses `intValue`, which drops any fraction, so Double 3.9 becomes 3.
	 */
	public static final @NonNull CoreType<Integer> int32 = CoreType.builder("int32",SystemKeyDomain.saShortKey,Integer.class,List.of(Types.number,javaSerializable,javaObject))
			.declaration(Types.class,"int32")
			.addKeys(int.class,MultiPartName.valueOf(int.class),"int32")
			.convertsTo((c,k,v)->v.byteValue(),Types.int8)
			.convertsTo((c,k,v)->v.shortValue(),Types.int16)
			.convertsTo((c,k,v)->Integer.toString(v), Types.string)
			.convertsFrom((c,k,v)->Integer.parseInt(v),Types.string)
			.convertsFrom((c,k,v)->v.intValue(), Types.int16, Types.int8, Types.number)
			.convertsTo((c,k,v)->ByteArray.valueOf(v),Types.immutableByteArray,Types.byteArray)
			.convertsFrom((c,k,v)->v.asInteger(),Types.byteArray)
			.convertsFrom((c,k,v)->new ImmutableByteArray(v).asInteger(),Types.javaByteArray)
			.convertsTo((c,k,v)->ByteArray.fixedSizeInt(v), Types.fixedSizeByteArray)
			.register();
	
	/**
	 * Widens losslessly from the three smaller integer types. Byte sources are read through
	 * `asLong`, with no cast afterwards.
	 */
	public static final @NonNull CoreType<Long> int64 = CoreType.builder("int64",SystemKeyDomain.saShortKey,Long.class,List.of(Types.number,Types.javaSerializable,Types.javaObject))
			.declaration(Types.class,"int64")
			.addKeys(long.class,MultiPartName.valueOf(long.class),"int64")
			.convertsTo((c,k,v)->Long.toString(v), Types.string)
			.convertsFrom((c,k,v)->Long.parseLong(v), Types.string)
			.convertsTo((c,k,v)->ByteArray.valueOf(v), Types.immutableByteArray, Types.byteArray)
			.convertsTo((c,k,v)->ByteArray.fixedSizeLong(v), Types.fixedSizeByteArray)
			.convertsFrom((c,k,v)->v.longValue(), Types.int32, Types.int16, Types.int8)
			.convertsFrom((c,k,v)->v.asLong(), Types.byteArray)
			.convertsFrom((c,k,v)->new ImmutableByteArray(v).asLong(), Types.javaByteArray)
			.register();
	
	/**
	 * Integer sources can round: long 16777217 becomes 1.6777216E7 as a float. The alias "float"
	 * is registered alongside "real32".
	 */
	public static final @NonNull CoreType<Float> real32 = CoreType.builder("real32",SystemKeyDomain.saShortKey,Float.class,List.of(Types.number,javaSerializable,javaObject))
			.declaration(Types.class,"real32")
			.addKeys(float.class,MultiPartName.valueOf(float.class),"real32","float")
			.convertsTo((c,k,v)->Float.toString(v), Types.string)
			.convertsFrom((c,k,v)->Float.parseFloat(v), Types.string)
			.convertsTo((c,k,v)->ByteArray.valueOf(v), Types.immutableByteArray, Types.byteArray)
			.convertsFrom((c,k,v)->v.floatValue(), Types.int64, Types.int32, Types.int16, Types.int8, Types.number)
			.convertsFrom((c,k,v)->v.asFloat(), Types.byteArray)
			.convertsFrom((c,k,v)->new ImmutableByteArray(v).asFloat(), Types.javaByteArray)
			.register();
	
	/**
	 * Widening from `real32` exposes the float's binary value, so 0.1f becomes
	 * 0.10000000149011612.
	 */
	public static final @NonNull CoreType<Double> real64 = CoreType.builder("real64",SystemKeyDomain.saShortKey,Double.class,List.of(Types.number,javaSerializable,javaObject))
			.declaration(Types.class,"real64")
			.addKeys(double.class,MultiPartName.valueOf(double.class),"real64","double")
			.convertsTo((c,k,v)->Double.toString(v), Types.string)
			.convertsFrom((c,k,v)->Double.parseDouble(v), Types.string)
			.convertsTo((c,k,v)->ByteArray.valueOf(v), Types.immutableByteArray, Types.byteArray)
			.convertsFrom((c,k,v)->v.doubleValue(), Types.real32, Types.int64, Types.int32, Types.int16, Types.int8, Types.number)
			.convertsFrom((c,k,v)->v.asDouble(), Types.byteArray)
			.convertsFrom((c,k,v)->new ImmutableByteArray(v).asDouble(), Types.javaByteArray)
			.register();
	
	/**
	 * Narrowing uses the `*ValueExact` methods, so out-of-range values throw `ArithmeticException`
	 * instead of wrapping. 300 to `int8` throws here, while `int32` to `int8` gives 44. Integer
	 * sources pass through `longValue`.
	 */
	public static final @NonNull CoreType<BigInteger> bigInteger = CoreType.builder("bigInteger",SystemKeyDomain.saShortKey,BigInteger.class,List.of(Types.number,javaSerializable,javaObject))
			.declaration(Types.class,"bigInteger")
			.addKeys("bigInteger","BigInteger","integer")
			.convertsTo((c,k,v)->v.toString(), Types.string)
			.convertsTo((c,k,v)->ByteArray.valueOf(v), Types.immutableByteArray, Types.byteArray)
			.convertsFrom((c,k,v)->BigInteger.valueOf(v.longValue()), Types.int64, Types.int32, Types.int16, Types.int8)
			.convertsFrom((c,k,v)->v.asBigInteger(), Types.byteArray)
			.convertsFrom((c,k,v)->new ImmutableByteArray(v).asBigInteger(), Types.javaByteArray)
			.convertsTo((c,k,v)->v.longValueExact(), Types.int64)
			.convertsTo((c,k,v)->v.intValueExact(), Types.int32)
			.convertsTo((c,k,v)->v.shortValueExact(), Types.int16)
			.convertsTo((c,k,v)->v.byteValueExact(), Types.int8)
			.register();
	
	/**
	 * Narrowing uses non-exact `longValue`, `intValue` and similar methods, which drop the
	 * fraction and may wrap: 2.9 becomes 2. Real sources use `BigDecimal.valueOf(double)`, so
	 * real64 0.1 gives 0.1, but real32 0.1f gives 0.10000000149011612. `bigInteger` converts
	 * exactly, with scale 0.
	 */
	public static final @NonNull CoreType<BigDecimal> bigDecimal = CoreType.builder("bigDecimal",SystemKeyDomain.saShortKey,BigDecimal.class,List.of(Types.number,javaSerializable,javaObject))
			.declaration(Types.class,"bigDecimal")
			.addKeys("bigDecimal","BigDecimal","decimal")
			.convertsTo((c,k,v)->v.toString(), Types.string)
			.convertsTo((c,k,v)->ByteArray.valueOf(v), Types.immutableByteArray, Types.byteArray)
			.convertsTo((c,k,v)->v.longValue(), Types.int64)
			.convertsTo((c,k,v)->v.intValue(), Types.int32)
			.convertsTo((c,k,v)->v.shortValue(), Types.int16)
			.convertsTo((c,k,v)->v.byteValue(), Types.int8)
			.convertsTo((c,k,v)->v.floatValue(), Types.real32)
			.convertsTo((c,k,v)->v.doubleValue(), Types.real64)
			.convertsFrom((c,k,v)->BigDecimal.valueOf(v.doubleValue()), Types.real64, Types.real32)
			.convertsFrom((c,k,v)->BigDecimal.valueOf(v.longValue()), Types.int64, Types.int32, Types.int16, Types.int8)
			.convertsFrom((c,k,v)->new BigDecimal(v), Types.bigInteger)
			.convertsFrom((c,k,v)->v.asBigDecimal(), Types.byteArray)
			.convertsFrom((c,k,v)->new ImmutableByteArray(v).asBigDecimal(), Types.javaByteArray)
			.register();
	
	/**
	 * `int32` and `number` both receive Integer 1 or 0. Numbers map to true when nonzero. The
	 * `number` source compares `doubleValue`, so 0.5 and NaN are both true. Strings are true only
	 * for "true" or "y" in any case, or exactly "1": "Yes", " true" and null all give false. A
	 * `byte[]` is read through `asLong`.
	 */
	public static final @NonNull CoreType<Boolean> bool = CoreType.builder("bool", SystemKeyDomain.saShortKey, Boolean.class, List.of(javaSerializable, javaObject))
			.declaration(Types.class,"bool")
			.addKeys(boolean.class,MultiPartName.valueOf(boolean.class),"boolean","Boolean","bool")
			.convertsTo((c,k,v)->v.toString(), Types.string)
			.convertsTo((c,k,v)->Boolean.TRUE.equals(v) ? 1 : 0, Types.int32, Types.number)
			.convertsTo((c,k,v)->Boolean.TRUE.equals(v) ? (byte)1 : (byte)0, Types.int8)
			.convertsTo((c,k,v)->Boolean.TRUE.equals(v) ? (short)1 : (short)0, Types.int16)
			.convertsTo((c,k,v)->Boolean.TRUE.equals(v) ? (long)1 : (long)0, Types.int64)
			.convertsTo((c,k,v)->Boolean.TRUE.equals(v) ? BigDecimal.ONE : BigDecimal.ZERO, Types.bigDecimal)
			.convertsFrom((c,k,v)->v.byteValue() != 0 ? Boolean.TRUE : Boolean.FALSE, Types.int8)
			.convertsFrom((c,k,v)->v.shortValue() != 0 ? Boolean.TRUE : Boolean.FALSE, Types.int16)
			.convertsFrom((c,k,v)->v.intValue() != 0 ? Boolean.TRUE : Boolean.FALSE, Types.int32)
			.convertsFrom((c,k,v)->v.longValue() != 0 ? Boolean.TRUE : Boolean.FALSE, Types.int64)
			.convertsFrom((c,k,v)->v.signum() != 0 ? Boolean.TRUE : Boolean.FALSE, Types.bigDecimal)
			.convertsFrom((c,k,v)->v.doubleValue() != 0 ? Boolean.TRUE : Boolean.FALSE, Types.number)
			.convertsFrom((c,k,v)->"true".equalsIgnoreCase(v) || "1".equals(v) || "y".equalsIgnoreCase(v), Types.string)
			.convertsFrom((c,k,v)->new ImmutableByteArray(v).asLong() != 0 ? Boolean.TRUE : Boolean.FALSE, Types.javaByteArray)
			.register();
	
	/**
	 * Uses the `saRawKey` domain, unlike most types here, and the factory `Date::new` yields the
	 * current time. The `int64`, byte-array and fixed-size forms all carry `getTime` milliseconds
	 * since the epoch.
	 */
	public static final @NonNull CoreInstType<Date> date = CoreInstType.builder("date", SystemKeyDomain.saRawKey, Date.class, Date::new,List.of(javaSerializable,javaObject))
			.declaration(Types.class,"date")
			.convertsTo((c,k,v)->{
				// A fresh `SimpleDateFormat` per call, because instances hold mutable state and
				// must not be shared between concurrent conversions. It formats in the JVM default
				// time zone, with the zone name at the end.
				SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS z");
				return df.format(v);
			},Types.string)
			.convertsTo((c,k,v)->new StringFormattable() {
				@Override
				public @NonNull String format(@NonNull ActorContext ctx, @NonNull String formatString) {
					// `formatString` follows `SimpleDateFormat` pattern rules and throws
					// `IllegalArgumentException` if malformed. The context argument is ignored.
					return new SimpleDateFormat(formatString).format(v);
				}
			}, Types.stringFormattable)
			.convertsTo((c,k,v)->ByteArray.valueOf(v.getTime()),Types.immutableByteArray,Types.byteArray)
			.convertsTo((c,k,v)->ByteArray.fixedSizeLong(v.getTime()),Types.fixedSizeByteArray)
			.convertsTo((c,k,v)->v.getTime(), Types.int64)
			.convertsFrom((c,k,v)->new Date(v.asLong()),Types.byteArray)
			.convertsFrom((c,k,v)->new Date(v.longValue()), Types.int64)
			.register();
	
	/**
	 * The factory `Calendar::getInstance` gives the current time in the default zone and locale.
	 * Conversion to `date` uses `getTime`, and the numeric and byte forms use `getTimeInMillis`.
	 */
	public static final @NonNull CoreInstType<Calendar> calendar = CoreInstType.builder("calendar", SystemKeyDomain.saRawKey, Calendar.class, Calendar::getInstance, List.of(javaSerializable,javaObject))
			.declaration(Types.class,"calendar")
			.convertsTo((c,k,v)->{
				// Formats the calendar's instant, not its own zone. The `SimpleDateFormat` uses
				// the JVM default zone, so a calendar set to another zone still prints in the
				// default one.
				SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS z");
				return df.format(v.getTime());
			},Types.string)
			.convertsTo((c,k,v)->ByteArray.valueOf(v.getTimeInMillis()),Types.immutableByteArray,Types.byteArray)
			.convertsTo((c,k,v)->ByteArray.fixedSizeLong(v.getTimeInMillis()),Types.fixedSizeByteArray)
			.convertsTo((c,k,v)->v.getTimeInMillis(), Types.int64)
			.convertsTo((c,k,v)->v.getTime(), Types.date)
			.convertsFrom((c,k,v)->{
						// Each incoming conversion starts from a default-zone `Calendar` and sets
						// only its instant. Whatever the source, the result therefore carries the
						// local zone and locale.
						Calendar cal = Calendar.getInstance();
						// Reads back with `asLong` the millisecond value that the outgoing
						// byte-array converter wrote through
						// `ByteArray.valueOf(getTimeInMillis())`.
						cal.setTime(new Date(v.asLong()));
						return cal;
					},
					Types.byteArray)
			.convertsFrom((c,k,v)->{
						Calendar cal = Calendar.getInstance();
						cal.setTime(new Date(v.longValue()));
						return cal;
					},
					Types.int64)
			.convertsFrom((c,k,v)->{
						Calendar cal = Calendar.getInstance();
						cal.setTime(v);
						return cal;
					},
					Types.date)
			.register();
	
	/**
	 * The factory `Instant::now` gives the current moment. String forms go through
	 * `WebUtil.toWebTime` and `WebUtil.toDate`. `Date.from` throws `IllegalArgumentException` for
	 * instants beyond the range a `Date` can hold.
	 */
	public static final @NonNull CoreInstType<Instant> javaInstant = CoreInstType.builder("javaInstant", SystemKeyDomain.saShortKey, Instant.class, Instant::now, List.of())
			.declaration(Types.class,"javaInstant")
			.convertsFrom((c,k,v)->v.toInstant(), Types.date)
			.convertsTo((c,k,v)->Date.from(v), Types.date)
			.convertsTo((c,k,v)->WebUtil.toWebTime(v), Types.string)
			.convertsFrom((c,k,v)->WebUtil.toDate(v).toInstant(),Types.string)
			.convertsTo((c,k,v)->new StringFormattable() {
						@Override
						public @NonNull String format(@NonNull ActorContext ctx, @NonNull String formatString) {
							// Patterns here follow `DateTimeFormatter` rules, which differ from
							// the `SimpleDateFormat` patterns used by `date`. A malformed pattern
							// throws `IllegalArgumentException`.
							@NonNull DateTimeFormatter formatter = DateTimeFormatter.ofPattern(formatString);
							// An `Instant` has no zone, so it is placed in the system default zone
							// first. Without that step, fields such as year or hour could not be
							// formatted.
							return formatter.format(ZonedDateTime.ofInstant(v, ZoneId.systemDefault()));
						}
					},
					Types.stringFormattable)
			.register();
	
	/**
	 * The string form is the ISO-8601 text from `Duration.toString`, such as "PT1.5S", and
	 * `Duration.parse` reads it back.
	 */
	public static final @NonNull CoreType<Duration> javaDuration = CoreType.builder("javaDuration", SystemKeyDomain.saShortKey, Duration.class, List.of())
			.declaration(Types.class,"javaDuration")
			.convertsTo((c,k,v)->{
				// Writes the seconds first and then the nanosecond part. The reader below must
				// consume them in the same order.
				MutableByteArray data = new MutableByteArray(14);
				data.writeVarSizeLong(v.getSeconds());
				data.writeVarSizeLong(v.getNano());
				return data.toImmutableByteArray();
			}, byteArray)
			.convertsFrom((c,k,v)->{
				ByteArrayReader r = v.openReader();
				long seconds = r.readVarSizeLongFully();
				long nanos = r.readVarSizeLongFully();
				// `getNano` is never negative, so negative durations round-trip through a negative
				// seconds value. For -1.5 s the stored pair is -2 and 500000000, and
				// `ofSeconds(-2).plusNanos(500000000)` rebuilds -1.5 s.
				return Duration.ofSeconds(seconds).plusNanos(nanos);
			} , byteArray)
			.convertsTo((c,k,v)->v.toString(),string)
			.convertsFrom((c,k,v)->Duration.parse(v), string)
			.register();
	
	/**
	 * The ID string round-trips for known zones. `TimeZone.getTimeZone` returns GMT for an
	 * unrecognized ID rather than failing, so "Mars/Base" becomes GMT.
	 */
	public static final @NonNull CoreType<TimeZone> timeZone = CoreType.builder("timeZone",SystemKeyDomain.saShortKey,TimeZone.class,List.of(javaSerializable,javaObject))
			.declaration(Types.class,"timeZone")
			.convertsTo((c,k,v)->v.getID(),string)
			.convertsFrom((c,k,v)->TimeZone.getTimeZone(v),string)
			.register();

	/**
	 * A `bigDecimal` value always becomes a key in the `saShortKey` domain. A `byteArray` is
	 * passed whole to the `SystemKey` constructor, and `toByteArray` produces the outgoing form.
	 */
	public static final @NonNull CoreType<SystemKey> systemKey = CoreType.builder("systemKey", SystemKeyDomain.saShortKey, SystemKey.class)
			.declaration(Types.class,"systemKey")
			.convertsTo((c,k,v)->v.toString(), string)
			.convertsTo((c,k,v)->v.toByteArray(), byteArray)
			.convertsFrom((c,k,v)->new SystemKey(SystemKeyDomain.saShortKey,v), bigDecimal)
			.convertsFrom((c,k,v)->new SystemKey(v), byteArray)
			.register();
	
	/**
	 * Incoming strings and bytes are resolved against the working directory, so "data/x" becomes
	 * an absolute path. The byte form is the absolute path as UTF-8 text.
	 */
	public static final @NonNull CoreType<File> javaFile = CoreType.builder("javaFile",SystemKeyDomain.saShortKey,File.class,List.of(javaSerializable,javaObject))
			.declaration(Types.class,"javaFile")
			.convertsTo((c,k,v)->v.getAbsolutePath(), string)
			.convertsFrom((c,k,v)->new File(v).getAbsoluteFile(), string)
			.convertsTo((c,k,v)->ByteArray.valueOf(v.getAbsolutePath()), byteArray)
			.convertsFrom((c,k,v)->new File(v.asString(StandardCharsets.UTF_8)).getAbsoluteFile(), byteArray)
			.register();
	
	/**
	 * `toString` keeps a relative `Path` relative, while parsing a string makes it absolute, so
	 * "a/b" does not come back unchanged. Conversion from `javaFile` uses `toPath` without
	 * resolving the path. Both byte directions always use absolute paths.
	 */
	public static final @NonNull CoreType<Path> fileFilePath = CoreType.builder("fileFilePath",SystemKeyDomain.saShortKey,Path.class,List.of(javaObject))
			.declaration(Types.class,"fileFilePath")
			.convertsTo((c,k,v)->v.toString(), string)
			.convertsFrom((c,k,v)->new File(v).getAbsoluteFile().toPath(), string)
			.convertsTo((c,k,v)->v.toFile(), javaFile)
			.convertsFrom((c,k,v)->v.toPath(), javaFile)
			.convertsTo((c,k,v)->ByteArray.valueOf(v.toFile().getAbsolutePath()), byteArray)
			.convertsFrom((c,k,v)->new File(v.asString(StandardCharsets.UTF_8)).getAbsoluteFile().toPath(), byteArray)
			.register();
	
	/**
	 * A named view of `string`, so the value is an ordinary `String`. Converting to plain `string`
	 * returns the same text, and the byte forms go through `ByteArray.parseHexString` and
	 * `toHexString`.
	 */
	public static final @NonNull NamedType<String> hexString = NamedType.builder(string, new MultiPartName("Core","hexString"))
			.declaration(Types.class,"hexString")
			.convertsTo((c,k,v)->v.toString(),string)
			.convertsTo((c,k,v)->ByteArray.parseHexString(v), byteArray)
			.convertsFrom((c,k,v)->v.toHexString(false), byteArray)
			.register();
	
	/**
	 * Uses the standard `java.util.Base64` alphabet with padding, so bytes {1,2,3} encode to
	 * "AQID". Decoding throws `IllegalArgumentException` on characters outside that alphabet. The
	 * `hexString` target decodes and re-encodes as hex in a single step.
	 */
	public static final @NonNull NamedType<String> base64String = NamedType.builder(string, new MultiPartName("Core","base64String"))
			.declaration(Types.class,"base64String")
			.convertsTo((c,k,v)->v.toString(),string)
			.convertsTo((c,k,v)->new ImmutableByteArray(Base64.getDecoder().decode(v)).toHexString(false), hexString)
			.convertsTo((c,k,v)->new ImmutableByteArray(Base64.getDecoder().decode(v)),byteArray)
			.convertsFrom((c,k,v)->Base64.getEncoder().encodeToString(v.getBytes()),byteArray)
			.register();
	
	/**
	 * Mirrors `base64String`, but both directions go through `ByteArray.parseBase64UrlEncoded` and
	 * `base64UrlEncode` instead of `java.util.Base64`.
	 */
	public static final @NonNull NamedType<String> base64UrlString = NamedType.builder(string, new MultiPartName("Core","base64UrlString"))
			.declaration(Types.class,"base64UrlString")
			.convertsTo((c,k,v)->v.toString(),string)
			.convertsTo((c,k,v)->ByteArray.parseBase64UrlEncoded(v).toHexString(false), hexString)
			.convertsTo((c,k,v)->ByteArray.parseBase64UrlEncoded(v), byteArray)
			.convertsFrom((c,k,v)->v.base64UrlEncode(), byteArray)
			.register();
}
