/*
 * Only tryGetRawProperty has to be implemented, and every default method builds on it. The try
 * forms return null when nothing is found, and the get forms throw NoSuchElementException carrying
 * the full name. The typed forms pass a found value through Type.convert, and the key-based
 * overloads unpack a PropertyKey into name and type. The registered type constant lets other
 * values be converted into a reader, which multi-part lookups in implementations rely on.
 */
package com.alvefen.core.property;

import com.alvefen.core.lang.MultiPartName;
import com.alvefen.core.system.ActorContext;
import com.alvefen.core.type.SimpleJavaType;
import com.alvefen.core.type.Type;
import com.alvefen.core.type.TypeConversionException;

import java.util.NoSuchElementException;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Reads properties by multi-part name, optionally converting them to a type.
 */
public interface PropertyReader {
	@SuppressWarnings("unchecked")
	public final static @NonNull SimpleJavaType<PropertyReader> type = (SimpleJavaType<PropertyReader>)
			SimpleJavaType.builder(PropertyReader.class)
			.register();

	@Nullable Object tryGetRawProperty(@NonNull ActorContext ctx,@NonNull MultiPartName name) throws TypeConversionException;
	
	default @NonNull Object getRawProperty(@NonNull ActorContext ctx, @NonNull MultiPartName name) throws NoSuchElementException,TypeConversionException {
		@Nullable Object value = tryGetRawProperty(ctx, name);
		if (value!=null)
			return value;
		else
			throw new NoSuchElementException(name.fullName());
	}
	
	default <T> @Nullable T tryGetProperty(@NonNull ActorContext ctx,@NonNull MultiPartName name,@NonNull Type<T> type) throws TypeConversionException {
		@Nullable Object value = tryGetRawProperty(ctx, name);
		// Only a non-null raw value reaches convert; any TypeConversionException it throws
		// propagates instead of becoming null.
		if (value!=null)
			return type.convert(ctx,value);
		
		return null;
	}
	
	default <T> @NonNull T getProperty(@NonNull ActorContext ctx,@NonNull MultiPartName name,@NonNull Type<T> type) throws NoSuchElementException,TypeConversionException {
		@Nullable T value = tryGetProperty(ctx, name, type);
		if (value!=null)
			return value;
		
		throw new NoSuchElementException(name.fullName());
	}
	
	default <T> @NonNull T getProperty(ActorContext ctx,MultiPartName name,Type<T> type,@NonNull Object defaultValue) throws NoSuchElementException,TypeConversionException {
		@Nullable T value = tryGetProperty(ctx, name, type);
		if (value!=null)
			return value;
		
		// The default goes through the same type conversion on every miss, so it may be given in
		// any form that type accepts.
		return type.convert(ctx, defaultValue);
	}
	
	default <T> @NonNull T getProperty(@NonNull ActorContext ctx,@NonNull PropertyKey<T> propertyKey) throws NoSuchElementException,TypeConversionException {
		return getProperty(ctx,propertyKey.propertyKey(),propertyKey.propertyType());
	}
	
	default <T> @Nullable T tryGetProperty(@NonNull ActorContext ctx,@NonNull PropertyKey<T> propertyKey) throws TypeConversionException {
		return tryGetProperty(ctx,propertyKey.propertyKey(),propertyKey.propertyType());
	}
}
