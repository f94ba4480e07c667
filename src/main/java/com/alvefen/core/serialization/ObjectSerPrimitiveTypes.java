/*
 * Declares the registered primitive types used by serialization, each wrapping a core type with
 * identity converters to and from the matching JSON and XML primitive types. bestPrimitiveTypeFor
 * maps any type onto these constants, falling back to object when none is registered for it.
 */
package com.alvefen.core.serialization;

import com.alvefen.core.serialization.json.JsonPrimitiveTypes;
import com.alvefen.core.serialization.xml.XmlPrimitiveTypes;
import com.alvefen.core.system.ActorContext;
import com.alvefen.core.type.ArrayType;
import com.alvefen.core.type.Type;
import com.alvefen.core.type.TypeOf;
import com.alvefen.core.type.Types;
import com.alvefen.core.util.WebUtil;

import java.math.BigDecimal;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

public interface ObjectSerPrimitiveTypes {

	@NonNull ObjectSerPrimitiveType<Object> object = new ObjectSerPrimitiveType<>("object",Types.javaObject)
		.builder()
		.declaration(ObjectSerPrimitiveTypes.class,"object")
		.convertsTo((c,k,v)->v,
					JsonPrimitiveTypes.object,
					XmlPrimitiveTypes.object)
		.convertsFrom((c,k,v)->v, 
					  JsonPrimitiveTypes.object,
					  XmlPrimitiveTypes.object)
		.register();
	
	/**
	 * Unlike the other constants, timestamp also converts to and from Types.date through WebUtil,
	 * so dates travel as web time strings; its name differs from the string constant's, so both
	 * can share Types.string as base.
	 */
	@NonNull ObjectSerPrimitiveType<String> timestamp = new ObjectSerPrimitiveType<>("timestampString",Types.string)
		.builder()
		.declaration(ObjectSerPrimitiveTypes.class,"timestamp")
		.convertsFrom((c,k,v)->WebUtil.toWebTime(v),
					  Types.date)
		.convertsTo((c,k,v)->WebUtil.toDate(v),
				    Types.date)
		.convertsTo((c,k,v)->v,
					JsonPrimitiveTypes.timestamp,
					XmlPrimitiveTypes.timestamp)
		.convertsFrom((c,k,v)->v, 
					  JsonPrimitiveTypes.timestamp,
					  XmlPrimitiveTypes.timestamp)
		.register();
	
	@NonNull ObjectSerPrimitiveType<String> string = new ObjectSerPrimitiveType<>("string",Types.string)
			.builder()
			.declaration(ObjectSerPrimitiveTypes.class,"string")
			.convertsTo((c,k,v)->v,
						JsonPrimitiveTypes.string,
						XmlPrimitiveTypes.string)
			.convertsFrom((c,k,v)->v, 
						  JsonPrimitiveTypes.string,
						  XmlPrimitiveTypes.string)
			.register();

	
	@NonNull ObjectSerPrimitiveType<Boolean> bool = new ObjectSerPrimitiveType<>("bool",Types.bool)
			.builder()
			.declaration(ObjectSerPrimitiveTypes.class,"bool")
			.convertsTo((c,k,v)->v,
						JsonPrimitiveTypes.bool,
						XmlPrimitiveTypes.bool)
			.convertsFrom((c,k,v)->v, 
						  JsonPrimitiveTypes.bool,
						  XmlPrimitiveTypes.bool)
			.register();
	
	@NonNull ObjectSerPrimitiveType<BigDecimal> bigDecimal = new ObjectSerPrimitiveType<>("bigDecimal",Types.bigDecimal)
			.builder()
			.declaration(ObjectSerPrimitiveTypes.class,"bigDecimal")
			.convertsTo((c,k,v)->v,
						JsonPrimitiveTypes.bigDecimal,
						XmlPrimitiveTypes.bigDecimal)
			.convertsFrom((c,k,v)->v, 
						  JsonPrimitiveTypes.bigDecimal,
						  XmlPrimitiveTypes.bigDecimal)
			.register();

	
	/**
	 * Arrays are resolved element-first and rewrapped, so a BigDecimal array maps to an array of
	 * the bigDecimal constant, and nested arrays recurse once per level. Calling this static
	 * method initializes the interface, so every constant has registered its converter before the
	 * lookup; a type with no converter yields object.
	 */
	static @NonNull Type<?> bestPrimitiveTypeFor(@NonNull ActorContext ctx,@NonNull Type<?> baseType) {
		if (baseType instanceof ArrayType<?> arrayType)
			return bestPrimitiveTypeFor(ctx,arrayType.contentType()).arrayOf();
		TypeOf tot = TypeOf.type(baseType);
		@Nullable ObjectSerPrimitiveType<?> type = ObjectSerPrimitiveType.typeOfType.tryConvert(ctx, tot);
		if (type!=null)
			return type;
		return object;
	}
}
