/*
 * Defines a named serialization primitive that wraps a base type and reuses its Java class,
 * compatible types and Java declaration. builder() registers a converter from the base type to
 * this instance under typeOfType, which is how a base type is later mapped to its primitive.
 */
package com.alvefen.core.serialization;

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

public class ObjectSerPrimitiveType<JT> extends TypeWithTypeBuilder<JT> {
	private final @NonNull Type<JT> baseType;
	private final @NonNull String key;
	
	public static SimpleJavaType<ObjectSerPrimitiveType> typeOfType = SimpleJavaType.builder(ObjectSerPrimitiveType.class).register();
	ObjectSerPrimitiveType(@NonNull String key,@NonNull Type<JT> baseType) {
		this(baseType.typeSystem(),key,baseType);
	}
	/**
	 * The system key mixes the base type with a hash of the name, so two primitives over one base,
	 * such as the timestamp and string constants over Types.string, get keys that differ by the
	 * name's hash.
	 */
	ObjectSerPrimitiveType(@NonNull TypeSystem typeSystem,@NonNull String key,@NonNull Type<JT> baseType) {
		super(typeSystem,
			  SystemKey.valueOf(SystemKeyDomain.hashCode, 
					  			baseType,
					  			key.hashCode()*37+ObjectSerPrimitiveType.class.hashCode()),
			  baseType.javaClass(),
			  baseType.compatibleTypes());
		this.baseType=baseType;
		this.key=key;
	}
	
	@NonNull Type<JT> baseType() {
		return baseType;
	}

	class ObjectSerPrimitiveTypeBuilder extends Type<JT>.TypeBuilder<ObjectSerPrimitiveType<JT>, ObjectSerPrimitiveTypeBuilder> {
		private ObjectSerPrimitiveTypeBuilder() {
			super();
			ObjectSerPrimitiveType.this.assertOkayToBuild();
		}
	}
	
	/**
	 * The converter ignores its arguments and returns this instance, so typeOfType converting
	 * TypeOf.type(baseType) yields this primitive.
	 */
	@NonNull ObjectSerPrimitiveTypeBuilder builder() {
		return new ObjectSerPrimitiveTypeBuilder()
			.addKeys(systemKey)
			.addConverter(TypeOf.type(baseType), 
						  (c,k,v)->this,
						  typeOfType);
	}

	@Override
	public @NonNull String toString() {
		return "ObjectSer[" + key + "]";
	}

	@Override
	public @NonNull String javaDeclaration(@Nullable ClassFileBuilder builder) {
		return baseType.javaDeclaration(builder);
	}
	
	
}
