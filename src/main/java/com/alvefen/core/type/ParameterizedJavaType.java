package com.alvefen.core.type;

import com.alvefen.core.key.SystemKey;
import com.alvefen.core.key.SystemKeyDomain;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;

import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * A generic type (its base) with given parameter types, e.g. MutableTypedValue of int32 or a
 * TreeMap of string to string. One instance per base and parameter list in the base's type system.
 */
public class ParameterizedJavaType<T> extends SimpleJavaType<T> {
	private final @NonNull Type<?> baseType;
	private final @NonNull List<Type<?>> parameters;

	@SuppressWarnings("unchecked")
	protected ParameterizedJavaType(@NonNull Type<?> baseType, @NonNull List<Type<?>> parameters) {
		super(baseType.typeSystem(), systemKey(baseType, parameters), (Class<T>) baseType.javaClass(), List.of((Type<? super T>) baseType));
		this.baseType = baseType;
		this.parameters = List.copyOf(parameters);
	}

	private static @NonNull SystemKey systemKey(@NonNull Type<?> baseType, @NonNull List<Type<?>> parameters) {
		List<Object> values = new ArrayList<>();
		values.add(ParameterizedJavaType.class);
		values.add(baseType.systemKey());
		for (Type<?> p : parameters)
			values.add(p.systemKey());
		return SystemKey.valueOf(SystemKeyDomain.saRawKey, values);
	}

	public @NonNull Type<?> baseType() {
		return baseType;
	}

	public @NonNull List<Type<?>> parameters() {
		return parameters;
	}

	@Override
	public String toString() {
		StringJoiner sj = new StringJoiner(",", baseType + "<", ">");
		for (Type<?> p : parameters)
			sj.add(p.toString());
		return sj.toString();
	}

	/** The cached type of base with these parameters; created and added on first use. */
	@SuppressWarnings("unchecked")
	public static <T> @NonNull ParameterizedJavaType<T> of(@NonNull Type<? super T> baseType, @NonNull Type<?> @NonNull ... parameters) {
		List<Object> key = new ArrayList<>();
		key.add(ParameterizedJavaType.class);
		key.add(baseType);
		key.addAll(Arrays.asList(parameters));
		TypeSystem typeSystem = baseType.typeSystem();
		synchronized (typeSystem) {
			Type<?> existing = typeSystem.tryGetType(key);
			if (existing instanceof ParameterizedJavaType<?> p && p.baseType == baseType)
				return (ParameterizedJavaType<T>) p;
			ParameterizedJavaType<T> type = new ParameterizedJavaType<>(baseType, Arrays.asList(parameters));
			typeSystem.addType(type);
			typeSystem.registerTypeKeys(type, key, type.systemKey());
			return type;
		}
	}

	@SuppressWarnings("unchecked")
	/** A map type with key and value types, to be given converters: builder(MapType.treeMap, Types.string, Types.string)... */
	public static <K, V, M extends Map<K, V>> SimpleJavaType.@NonNull SimpleBuilder<M, ParameterizedJavaType<M>> builder(
			@NonNull MapType<?, ?, ?> mapType, @NonNull Type<K> keyType, @NonNull Type<V> valueType) {
		return new SimpleJavaType.SimpleBuilder<M, ParameterizedJavaType<M>>(ParameterizedJavaType.<M>of((Type<? super M>) (Type<?>) mapType, keyType, valueType));
	}
}
