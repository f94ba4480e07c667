/*
 * Mutable indirection around a TypeConverter: convert and toString forward to whichever converter
 * was set last, so code holding the reference picks up a later setTypeConverter replacement.
 * Instances come only from valueOf, because the constructor is private.
 */
package com.alvefen.core.type.converter;

import com.alvefen.core.system.ActorContext;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.dataflow.qual.SideEffectFree;

public class TypeConverterReference<FROM, TO> implements TypeConverter<FROM, TO> {
	private @NonNull TypeConverter<FROM,TO> typeConverter;
	
	private TypeConverterReference(@NonNull TypeConverter<FROM,TO> typeConverter) {
		this.typeConverter = typeConverter;
	}
	
	/**
	 * Replacing the target changes behaviour for every holder of this reference at once.
	 */
	public void setTypeConverter(@NonNull TypeConverter<FROM,TO> typeConverter) {
		this.typeConverter = typeConverter;
	}

	@Override
	public @NonNull TO convert(ActorContext ctx,@NonNull FROM from) {
		return typeConverter.convert(ctx,from);
	}
	
	@SideEffectFree
	@Override
	public @NonNull String toString() {
		return typeConverter.toString();
	}
	
	// An existing reference is reused rather than wrapped again
	public static <FROM,TO> @NonNull TypeConverterReference<FROM,TO> valueOf(@NonNull TypeConverter<FROM,TO> typeConverter) {
		// A reference is itself a TypeConverter, so passing one returns it unchanged; for example,
		// valueOf(valueOf(c)) yields the same object as valueOf(c).
		if(typeConverter instanceof TypeConverterReference)
			return (TypeConverterReference<FROM,TO>)typeConverter;
		else
			return new TypeConverterReference<>(typeConverter);
	}
}
