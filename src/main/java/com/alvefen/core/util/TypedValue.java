package com.alvefen.core.util;

import com.alvefen.core.type.SimpleJavaType;
import com.alvefen.core.type.Type;
import com.alvefen.core.type.Typed;

import java.io.Serializable;
import java.util.Objects;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * A value together with its type. Immutable ones are compared by type and value, so they serve as
 * typed lookup keys.
 */
public interface TypedValue<V> extends com.alvefen.core.type.TypedValue<V>, Typed<TypedValue<V>>, Serializable {

	/**
	 * Raw, so that the generic types of implementations, built from their raw class literals, can
	 * name it as their super type.
	 */
	@SuppressWarnings("rawtypes")
	public static final @NonNull SimpleJavaType<TypedValue> genericType = SimpleJavaType.builder(TypedValue.class).register();

	@Override
	@NonNull Type<V> valueType();

	@Override
	@NonNull V value();

	public static <T> @NonNull TypedValue<T> of(@NonNull Type<T> type, @NonNull T value) {
		return new ImmutableTypeValue<>(type, value);
	}

	public static class ImmutableTypeValue<V> implements TypedValue<V> {
		private static final long serialVersionUID = 1L;

		private final @NonNull Type<V> valueType;
		private final @NonNull V value;

		public ImmutableTypeValue(@NonNull Type<V> valueType, @NonNull V value) {
			this.valueType = valueType;
			this.value = value;
		}

		@Override
		public @NonNull Type<V> valueType() {
			return valueType;
		}

		@Override
		public @NonNull V value() {
			return value;
		}

		@SuppressWarnings("rawtypes")
		@Override
		public @NonNull SimpleJavaType<TypedValue> type() {
			return genericType;
		}

		@Override
		public int hashCode() {
			return valueType.hashCode() * 31 + value.hashCode();
		}

		@Override
		public boolean equals(@Nullable Object obj) {
			if (obj instanceof ImmutableTypeValue) {
				ImmutableTypeValue<?> comp = (ImmutableTypeValue<?>) obj;
				return valueType.equals(comp.valueType) && Objects.equals(value, comp.value);
			}
			return false;
		}

		@Override
		public @NonNull String toString() {
			return valueType + ":" + value;
		}
	}
}
