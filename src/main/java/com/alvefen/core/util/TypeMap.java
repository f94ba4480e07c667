package com.alvefen.core.util;

import com.alvefen.core.system.ActorContext;
import com.alvefen.core.type.InstantiableType;
import com.alvefen.core.type.Type;
import com.alvefen.core.type.Typed;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Stream;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Values keyed by their type: the value stored under a Type<X> is an X.
 */
public class TypeMap<T> {
	private final @NonNull Map<@NonNull Type<?>, @NonNull T> map = new LinkedHashMap<>();

	public TypeMap() {
	}

	@SuppressWarnings("unchecked")
	public <X> void put(@NonNull Type<X> type, @NonNull X value) {
		map.put(type, (T) value);
	}

	/**
	 * Stores a Typed value under its own type.
	 */
	public void put(@NonNull T value) {
		map.put(((Typed<?>) value).type(), value);
	}

	public void clear() {
		map.clear();
	}

	public @NonNull Stream<@NonNull T> streamValues() {
		return map.values().stream();
	}

	public boolean containsKey(@NonNull Type<?> type) {
		return map.containsKey(type);
	}

	public <X> @Nullable X tryGet(@NonNull Type<X> type) {
		T value = map.get(type);
		return value == null ? null : type.cast(value);
	}

	public <X> @NonNull X get(@NonNull Type<X> type) {
		return CommonUtil.asNonNull("TypeMap", type, tryGet(type));
	}

	/**
	 * The value of that type, created through the type and stored first when there is none.
	 */
	@SuppressWarnings("unchecked")
	public <X> @NonNull X getOrCreate(@NonNull ActorContext ctx, @NonNull Type<X> type) {
		X value = tryGet(type);
		if (value == null) {
			value = type instanceof InstantiableType ? ((InstantiableType<X>) type).newInstance(ctx) : type.instantiate(ctx);
			put(type, value);
		}
		return value;
	}
}
