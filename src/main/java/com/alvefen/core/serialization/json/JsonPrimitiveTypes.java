/*
 * Builds and registers the fixed JSON primitive types: object, timestamp string, string, boolean
 * and BigDecimal. Each one wraps a core base type through JsonPrimitiveType.builder().
 * bestPrimitiveTypeFor then maps any type to one of these through the TypeOf converters they
 * register, falling back to object.
 */
package com.alvefen.core.serialization.json;

import com.alvefen.core.system.ActorContext;
import com.alvefen.core.type.ArrayType;
import com.alvefen.core.type.Type;
import com.alvefen.core.type.TypeOf;
import com.alvefen.core.type.Types;
import com.alvefen.core.util.WebUtil;

import java.math.BigDecimal;

import org.checkerframework.checker.nullness.qual.NonNull;

public interface JsonPrimitiveTypes {

	@NonNull
	JsonPrimitiveType<Object> object = new JsonPrimitiveType<>("object",Types.javaObject)
			.builder()
			.declaration(JsonPrimitiveTypes.class,"object")
			.register();

	/**
	 * The timestamp type is a string on the JSON side. Its WebUtil converters turn Types.date
	 * values into web-time strings and back.
	 */
	@NonNull
	JsonPrimitiveType<String> timestamp = new JsonPrimitiveType<>("timestampString",Types.string)
			.builder()
			.declaration(JsonPrimitiveTypes.class, "timestamp")
			.convertsFrom((c,k,v)->WebUtil.toWebTime(v),Types.date)
			.convertsTo((c,k,v)->WebUtil.toDate(v),Types.date)
			.register();

	@NonNull
	JsonPrimitiveType<String> string = new JsonPrimitiveType<>("string",Types.string)
			.builder()
			.declaration(JsonPrimitiveTypes.class, "string")
			.register();

	@NonNull
	JsonPrimitiveType<Boolean> bool = new JsonPrimitiveType<>("bool",Types.bool)
			.builder()
			.declaration(JsonPrimitiveTypes.class, "bool")
			.register();

	@NonNull
	JsonPrimitiveType<BigDecimal> bigDecimal = new JsonPrimitiveType<>("bigDecimal",Types.bigDecimal)
			.builder()
			.declaration(JsonPrimitiveTypes.class, "bigDecimal")
			.register();

	/**
	 * Arrays are resolved element by element. For example, an ArrayType of arrays of Types.bool
	 * becomes bool.arrayOf().arrayOf().
	 */
	static @NonNull Type<?> bestPrimitiveTypeFor(@NonNull ActorContext ctx, @NonNull Type<?> baseType) {
		if (baseType instanceof ArrayType) {
			ArrayType<?> arrayType = (ArrayType<?>)baseType;
			return bestPrimitiveTypeFor(ctx,arrayType.contentType()).arrayOf();
		}
		TypeOf tot = TypeOf.type(baseType);
		// This finds the converter that JsonPrimitiveType.builder registered from
		// TypeOf(baseType); the result is null when none exists.
		JsonPrimitiveType<?> type = JsonPrimitiveType.typeOfType.tryConvert(ctx, tot);
		if (type != null)
			return type;
		// Any type without such a converter is written as the generic object type.
		return object;
	}
}
