/*
 * Defines a text value type that reuses a base type for instance checks, casts and generated
 * source, while keeping its own sacore/text name and its own converters. Creating one registers it
 * with the default type system under that name and a text: key, and mirrorTypeConversion copies
 * the base type's conversions onto it.
 */
package com.alvefen.core.text.entity;

import com.alvefen.core.lang.MultiPartName;
import com.alvefen.core.text.writer.code.CodeContext;
import com.alvefen.core.type.Type;
import com.alvefen.core.type.TypeKey;
import com.alvefen.core.type.TypeSystem;
import com.alvefen.core.type.converter.TypeConverter;

import org.checkerframework.checker.nullness.qual.NonNull;

public class TextValueType<@NonNull T> extends Type<T> {
	private final @NonNull Type<T> baseType;
	
	public TextValueType(@NonNull String name,@NonNull Type<T> javaType) {
		super(TypeKey.valueOf(new MultiPartName("sacore","text",name)));
		this.baseType = javaType;
		// Registration happens in the constructor, so merely creating an instance makes it visible
		// to the default type system.
		TypeSystem.defaultTypeSystem.addType(this);
		TypeSystem.defaultTypeSystem.registerTypeKeys(this,"text:"+name);
	}
	
	public @NonNull Type<T> baseType() {
		return baseType;
	}
	
	@SuppressWarnings("null")
	public <O> void mirrorTypeConversion(@NonNull Type<O> type) {
		// Each direction is installed only when no converter with the given type exists yet,
		// reusing the base type's converter with that type; existing converters are kept.
		if (this.tryGetConverter(type) == null) {
			@NonNull TypeConverter<O,T> converter = this.baseType.getConverter(type);
			this.convertsFrom(type,converter);
		}
		
		if (type.tryGetConverter(this) == null) {
			@NonNull TypeConverter<T,O> converter = type.getConverter(this.baseType);
			this.convertsTo(type,converter);
		}
	}
	
	@Override
	public void codeGenWriteImports(@NonNull CodeContext ctx) {
		baseType.codeGenWriteImports(ctx);
	}
	
	@Override
	public @NonNull String codeGenTypeString(int usageFlags) {
		return baseType.codeGenTypeString(usageFlags);
	}
	
	@Override
	public boolean isInstance(@NonNull Object obj) {
		return baseType.isInstance(obj);
	}
	
	@Override
	public @NonNull T cast(@NonNull Object obj) {
		return baseType.cast(obj);
	}

	@Override
	protected void process(@NonNull TypeSystem typeSystem) {
		// We have customized the value, no automated work
	}
}
