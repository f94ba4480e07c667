/*
 * Typed converter from FROM to TO within an actor context, plus one shared identity converter that
 * returns its input unchanged.
 */
package com.alvefen.core.type.converter;

import com.alvefen.core.system.ActorContext;

import org.checkerframework.checker.nullness.qual.NonNull;

@FunctionalInterface
public interface TypeConverter<FROM,TO> {
	public TO convert(ActorContext ctx,FROM from);
	
	public static final TypeConverter<?, ?> identityConverter = 
			new TypeConverter<Object, Object>() {
				@Override
				public @NonNull Object convert(ActorContext ctx,Object from) {
					return from;
				}};
	@SuppressWarnings("unchecked")
	public static <F,T> TypeConverter<F,T> identityConverter() {
		return (TypeConverter<F, T>) identityConverter;
	}
}
