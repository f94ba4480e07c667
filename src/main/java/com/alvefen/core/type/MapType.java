/*
 * Describes a Java map class together with its key and value types, and makes new empty maps
 * through a supplier. The shared treeMap instance uses the Object type for both keys and values
 * and is added to the default type system when the class loads.
 */
package com.alvefen.core.type;

import com.alvefen.core.key.SystemKey;
import com.alvefen.core.key.SystemKeyDomain;
import com.alvefen.core.system.ActorContext;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Supplier;

import org.checkerframework.checker.nullness.qual.NonNull;

/** Type of a Java map class with its key and value (content) types. */
public class MapType<K, V, M extends Map<K, V>> extends SimpleJavaType<M> implements InstantiableType<M> {
	/** Any TreeMap; ParameterizedJavaType.builder(treeMap, keyType, valueType) makes typed ones. */
	public static final @NonNull MapType<Object, Object, TreeMap<Object, Object>> treeMap = new MapType<Object, Object, TreeMap<Object, Object>>(
			TypeSystem.defaultTypeSystem, castClass(TreeMap.class), Types.javaObject, Types.javaObject, TreeMap::new);

	static {
		// addType keeps the first type for each key, and the lazily derived type key comes from
		// the Java class alone, so a later MapType for TreeMap would not replace this one under
		// that key.
		treeMap.typeSystem().addType(treeMap);
	}

	private final @NonNull Type<K> keyType;
	private final @NonNull Type<V> contentType;
	private final @NonNull Supplier<M> factory;

	protected MapType(@NonNull TypeSystem typeSystem, @NonNull Class<M> mapClass, @NonNull Type<K> keyType,
			@NonNull Type<V> contentType, @NonNull Supplier<M> factory) {
		// The system key includes the key and content types' system keys, so a TreeMap of string
		// to string and a TreeMap of Object to Object get different keys; the compatible types
		// list is empty.
		super(typeSystem, SystemKey.valueOf(SystemKeyDomain.saRawKey, MapType.class, mapClass, keyType.systemKey(), contentType.systemKey()),
				mapClass, List.of());
		this.keyType = keyType;
		this.contentType = contentType;
		this.factory = factory;
		// The generic invoker ignores its arguments, so instantiate(ctx, args) gives the same new
		// empty map as newInstance.
		this.constructor = (c, args) -> factory.get();
	}

	@SuppressWarnings("unchecked")
	private static <M> @NonNull Class<M> castClass(@NonNull Class<?> mapClass) {
		return (Class<M>) mapClass;
	}

	public @NonNull Type<K> keyType() {
		return keyType;
	}

	public @NonNull Type<V> contentType() {
		return contentType;
	}

	@Override
	public @NonNull M newInstance(@NonNull ActorContext ctx) {
		return factory.get();
	}

	@Override
	public String toString() {
		return javaClass.getSimpleName() + "<" + keyType + "," + contentType + ">";
	}
}
