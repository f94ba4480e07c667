/*
 * Defines a Type that gives a JSON-level view of an existing base type. It shares the base type's
 * Java class, compatible types and Java declaration, but has its own system key and a key string
 * used in toString. builder() registers a converter from TypeOf(baseType) to this JSON type. That
 * converter is how JsonPrimitiveTypes.bestPrimitiveTypeFor finds the JSON type for a given base
 * type.
 */
package com.alvefen.core.serialization.json;

import com.alvefen.core.entity.code.ClassFileBuilder;
import com.alvefen.core.key.SystemKey;
import com.alvefen.core.key.SystemKeyDomain;
import com.alvefen.core.type.SimpleJavaType;
import com.alvefen.core.type.Type;
import com.alvefen.core.type.TypeOf;
import com.alvefen.core.type.TypeSystem;
import com.alvefen.core.type.TypeWithTypeBuilder;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

public class JsonPrimitiveType<JT>
extends TypeWithTypeBuilder<JT> {

	/**
	 * This is the target type of the TypeOf converter added in builder(). It is raw because
	 * JsonPrimitiveType is generic.
	 */
	@SuppressWarnings("rawtypes")
	public static SimpleJavaType<JsonPrimitiveType> typeOfType
		= SimpleJavaType.builder(JsonPrimitiveType.class).register();


	
	private final @NonNull Type<JT> baseType;
	private final @NonNull String key;
	
	/**
	 * Convenience constructor that takes the type system from the base type.
	 */
	JsonPrimitiveType(@NonNull String key,@NonNull Type<JT> baseType) {
		this(baseType.typeSystem(),key,baseType);
	}
	
	JsonPrimitiveType(@NonNull TypeSystem typeSystem,@NonNull String key,@NonNull Type<JT> baseType) {
		// The system key mixes the base type with key.hashCode()*37 plus the class hash, so
		// different keys over one base type get different system keys. For example,
		// "bool".hashCode() is 3029738, which times 37 gives 112100306 before the class hash is
		// added. The int arithmetic wraps on overflow.
		super(typeSystem,
				SystemKey.valueOf(SystemKeyDomain.hashCode,baseType,key.hashCode()*37+JsonPrimitiveType.class.hashCode()),
				baseType.javaClass(),
				baseType.compatibleTypes());
		this.baseType = baseType;
		this.key = key;
	}
	
	@NonNull
	Type<JT> baseType() {
		return baseType;
	}

	@Override
	public @NonNull String toString() {
		return "JsonType[" + key + "]";
	}
	
	@Override
	public @NonNull String javaDeclaration(@Nullable ClassFileBuilder builder) {
		// Java code sees the base type's declaration, so the JSON wrapper leaves generated
		// signatures unchanged.
		return baseType.javaDeclaration(builder);
	}
	
	class JsonPrimitiveTypeBuilder
	extends TypeBuilder<JsonPrimitiveType<JT>,JsonPrimitiveTypeBuilder> {

		/**
		 * Runs the enclosing type's assertOkayToBuild before any builder step can be applied.
		 */
		private JsonPrimitiveTypeBuilder() {
			super();
			JsonPrimitiveType.this.assertOkayToBuild();
		}
	}
	
	JsonPrimitiveTypeBuilder builder() {
		// The converter lambda ignores its inputs and always returns this JSON type, for any
		// TypeOf(baseType) it is asked about.
		return new JsonPrimitiveTypeBuilder()
				.addKeys(systemKey)
				.addConverter(TypeOf.type(baseType),(c,k,v)->this,typeOfType);
				
	}
}
