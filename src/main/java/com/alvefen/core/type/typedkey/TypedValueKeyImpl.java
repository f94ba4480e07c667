/*
 * Immutable key holding a key value, its Type and a display name. Equality and hashing use only
 * the key value and the exact runtime class, ignoring name and type, so two keys with equal key
 * values but different types compare equal.
 */
package com.alvefen.core.type.typedkey;

import com.alvefen.core.type.Type;

import org.checkerframework.checker.nullness.qual.EnsuresNonNullIf;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.checkerframework.dataflow.qual.Pure;
import org.checkerframework.dataflow.qual.SideEffectFree;

public class TypedValueKeyImpl<K,T> implements TypedValueKey<K, T> {
	protected final @NonNull K valueKey;
	protected final @NonNull Type<T> valueType;
	protected final @NonNull String name; 
	
	public TypedValueKeyImpl(@NonNull K valueKey,@NonNull Type<T> valueType) {
		// Uses the key's toString() as the display name.
		this(valueKey.toString(),valueKey,valueType);
	}
	
	public TypedValueKeyImpl(@NonNull String name, @NonNull K valueKey,@NonNull Type<T> valueType) {
		this.valueKey = valueKey;
		this.valueType = valueType;
		this.name = name;
	}

	@Pure
	@Override
	public int hashCode() {
		return valueKey.hashCode();
	}

	@EnsuresNonNullIf(expression = "#1",result=true)
	@Pure
	@Override
	public boolean equals(@Nullable Object obj) {
		// Because classes must match exactly, an anonymous subclass from withConversion never
		// equals a plain TypedValueKeyImpl with the same key value.
		if(obj==null || obj.getClass()!=this.getClass())
			return false;
		@NonNull TypedValueKey<?, ?> comp = (TypedValueKey<?, ?>)obj;
		return comp.valueKey().equals(valueKey);
	}

	@SideEffectFree
	@Override
	public @NonNull String toString() {
		return name;
	}

	@Override
	public final @NonNull K valueKey() {
		return this.valueKey;
	}

	@Override
	public final @NonNull Type<T> valueType() {
		return this.valueType;
	}
}
