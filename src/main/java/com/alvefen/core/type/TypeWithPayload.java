package com.alvefen.core.type;

import com.alvefen.core.key.SystemKey;

import java.util.Objects;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * A type with the values of its base type and an extra payload that tells it apart (the JSON name
 * of a string, the OID of an ASN.1 sequence). Equal base and payload make equal types, so a
 * converter registered for one instance is found with another.
 */
public class TypeWithPayload<T> extends Type<T> {
	private final @NonNull Type<T> baseType;
	private final @NonNull Object payload;

	public TypeWithPayload(@NonNull Type<T> baseType, @NonNull Object payload) {
		super(baseType.typeSystem(), SystemKey.valueOf(baseType.systemKey(), payload), baseType.javaClass(), java.util.List.of(baseType));
		this.baseType = baseType;
		this.payload = payload;
	}

	public @NonNull Type<T> baseType() {
		return baseType;
	}

	public @NonNull Object payload() {
		return payload;
	}

	@Override
	public boolean isInstance(@Nullable Object obj) {
		return baseType.isInstance(obj);
	}

	@Override
	public @NonNull T cast(@NonNull Object obj) {
		return baseType.cast(obj);
	}

	@Override
	public int hashCode() {
		return Objects.hash(baseType, payload);
	}

	@Override
	public boolean equals(@Nullable Object obj) {
		return obj instanceof TypeWithPayload<?> other && other.baseType.equals(baseType) && other.payload.equals(payload);
	}

	@Override
	public String toString() {
		return baseType + "(" + payload + ")";
	}
}
