/*
 * Pairs a lookup key with the Type its value should have, and turns a raw Object into that type
 * through asType. The plain factories build TypedValueKeyImpl objects that keep the default
 * asType. withConversion instead overrides asType to run the Type's own convert, starting from the
 * value's detected type.
 */
package com.alvefen.core.type.typedkey;

import com.alvefen.core.system.ActorContext;
import com.alvefen.core.type.JavaTypes;
import com.alvefen.core.type.Type;

import org.checkerframework.checker.nullness.qual.NonNull;

public interface TypedValueKey<K,T> {
	public @NonNull K valueKey();
	public @NonNull Type<T> valueType();
	public default @NonNull T asType(@NonNull ActorContext ctx,@NonNull Object value) {
		@NonNull Type<T> valueType = valueType();
		// String-typed keys accept any value through its toString()
		if(!valueType.isInstance(value) && valueType==JavaTypes.string)
			value = value.toString();
		// For a string-typed key, an Integer 5 becomes "5" before this cast; for any other key
		// type the value is cast as given.
		return valueType().cast(value);
	}
	public static <K,T> @NonNull TypedValueKey<K,T> valueOf(@NonNull K key,Type<T> type) {
		// The key's toString() becomes the display name.
		return new TypedValueKeyImpl<>(key,type);
	}
	public static <K,T> @NonNull TypedValueKey<K,T> valueOf(@NonNull String name,@NonNull K key,Type<T> type) {
		return new TypedValueKeyImpl<>(name,key,type);
	}
	public static <K,T> @NonNull TypedValueKey<K,T> withConversion(@NonNull K key,@NonNull Type<T> type) {
		return new TypedValueKeyImpl<K,T>(key,type) {
			@Override
			public @NonNull T asType(@NonNull ActorContext ctx, @NonNull Object value) {
				return type.convert(ctx, Type.valueOf(value), value);
			}
		};
	}
}
