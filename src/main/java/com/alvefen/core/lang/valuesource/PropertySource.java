/*
 * Specializes keyed lookup to string keys and lets nested data be walked by multi-part names.
 * Implementations usually supply only tryGetRawPropertyValue, and the default tryGetValue hands
 * the raw object to the key's asType for conversion. valueOf wraps maps, lists, arrays, strings
 * and plain objects as sources. PropertySourceValueKey uses valueOf so that each intermediate step
 * of a path becomes a source before the next part is looked up.
 */
package com.alvefen.core.lang.valuesource;

import com.alvefen.core.lang.MultiPartName;
import com.alvefen.core.system.ActorContext;
import com.alvefen.core.type.JavaType;
import com.alvefen.core.type.Type;
import com.alvefen.core.type.typedkey.TypedValueKey;
import com.alvefen.core.type.typedkey.TypedValueKeyImpl;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.checkerframework.dataflow.qual.SideEffectFree;

public interface PropertySource 
		extends KeyedValueSource<@NonNull String> {
	
	@SuppressWarnings("null")
	static final @NonNull Type<PropertySource> rawType = JavaType.forClass(PropertySource.class);
	
	/**
	 * Shared source with no properties, so every lookup on it yields null.
	 */
	static final @NonNull PropertySource emptyPropertySource = valueOf(Collections.emptyMap());
	
	/**
	 * Key whose value is converted into a PropertySource through valueOf. It is used for every
	 * part of a multi-part path except the last.
	 */
	class PropertySourceValueKey 
			extends TypedValueKeyImpl<@NonNull String,PropertySource> {

		public PropertySourceValueKey(@NonNull String valueKey) {
			super(valueKey, PropertySource.rawType);
		}

		@Override
		public @NonNull PropertySource asType(@NonNull ActorContext ctx,
				@NonNull Object value) {
			return PropertySource.valueOf(value);
		}
	
	}
	
	/**
	 * Resolves every part except the last to a nested source through getValue, which throws if a
	 * part is missing, then reads the last part as type T. For example, with parts a, b, c it
	 * looks up a on this source, b on that result, and then c typed as T.
	 */
	default <@NonNull T> @NonNull T getValue(@NonNull ActorContext ctx,
			@NonNull MultiPartName key,@NonNull Type<T> type) {
		@NonNull PropertySource source = this;
		@NonNull MultiPartName path = key;
		// An empty name has no final part to read, so it is rejected outright.
		if (path.isEmpty())
			throw new IllegalStateException();
		
		while (path.size() > 1) {
			@NonNull String root = path.part(0);
			path = path.removeFirst();
			source = source.getValue(ctx, new PropertySourceValueKey(root));
		}
		return source.getValue(ctx, TypedValueKey.valueOf(path.toString(),type));
	}
	
	/**
	 * Follows the same walk as getValue, but returns null as soon as any part along the path is
	 * missing instead of throwing.
	 */
	default <@NonNull T> @Nullable T tryGetValue(@NonNull ActorContext ctx,
			@NonNull MultiPartName key,@NonNull Type<T> type) {
		@NonNull PropertySource source = this;
		@NonNull MultiPartName path = key;
		if (path.isEmpty())
			throw new IllegalStateException();
		
		while (path.size() > 1) {
			@NonNull String root = path.part(0);
			path = path.removeFirst();
			@Nullable PropertySource newSource = source.tryGetValue(ctx, new PropertySourceValueKey(root));
			if (newSource == null)
				return null;
			source = newSource;
		}
		return source.tryGetValue(ctx, TypedValueKey.valueOf(path.toString(),type));
	}
	
	
	@Override
	default <@NonNull V> @Nullable V tryGetValue(@NonNull ActorContext ctx,
			@NonNull TypedValueKey<String, V> key) {
		// The requested type is passed to the raw lookup, but the implementations shown here
		// ignore it.
		@Nullable Object value = tryGetRawPropertyValue(ctx,key.valueKey(),key.valueType());
		if (value != null)
			return key.asType(ctx,value);
		return null;
	}
	
	default @Nullable Object tryGetRawPropertyValue(@NonNull ActorContext ctx,
			@NonNull String key,Type<?> valueKey) {
		return null;
	}
	
	static @NonNull PropertySource valueOf(@NonNull Object value) {
		// Values that are already keyed sources are returned unchanged rather than wrapped again.
		if (value instanceof KeyedValueSource) {
			return (PropertySource)value;
		} else if (value instanceof Map<?,?> map) {
			return valueOf(map);
		} else if (value instanceof List<?> list) {
			return valueOf(list);
		} else if (value instanceof Object[] array) {
			// Arrays are viewed as lists, so they get the same index and summary properties.
			return valueOf(Arrays.asList(array));
		} else if (value instanceof String text) {
			return new StringPropertySource(text);
		} else {
			return new ObjectPropertySource(value);
		}
	}
	
	/**
	 * Reads from the given map on each call, so later changes to the map are visible through this
	 * source.
	 */
	static @NonNull PropertySource valueOf(@NonNull Map<?,?> map) {
		return new PropertySource() {
			@Override
			public @Nullable Object tryGetRawPropertyValue(
					@NonNull ActorContext ctx,@NonNull String key,Type<?> valueKey) {
				return map.get(key);
			}
		};
	}
	
	/**
	 * Works like the map source above, but its toString names the source and lists its keys, which
	 * then appears in NoSuchElementException messages.
	 */
	static @NonNull PropertySource valueOf(@NonNull String name,@NonNull Map<?,?> map) {
		return new PropertySource() {
			@Override
			@SideEffectFree
			public @NonNull String toString() {
				return "PropertySource["+name+"]"+map.keySet(); 
			}
			
			@Override
			public @Nullable Object tryGetRawPropertyValue(
					@NonNull ActorContext ctx,@NonNull String key,Type<?> valueKey) {
				return map.get(key);
			}
		};
	}
	
	/**
	 * Overrides tryGetValue directly instead of tryGetRawPropertyValue, and resolves index and
	 * summary keys itself.
	 */
	static @NonNull PropertySource valueOf(@NonNull List<?> values) {
		return new PropertySource() {
			@Override
			public <@NonNull T> @Nullable T tryGetValue(@NonNull ActorContext ctx,
					@NonNull TypedValueKey<String, T> typedKey) {
				@NonNull String key = typedKey.valueKey();
				@Nullable Object value;
				// "#n" addresses the n-th element, counting from 1
				if (key.startsWith("#")) {
					int index;
					try {
						// For example, "#1" gives index 0, while "#0" gives -1, which the bounds
						// check below turns into null. A non-numeric suffix returns null.
						index = Integer.parseInt(key.substring(1))-1;
					} catch (NumberFormatException e) {
						return null;
					}
					value = index >= 0 && index < values.size() ? values.get(index) : null;
				} else {
					switch (key) {
						case "length":
							value = values.size();
							break;
						case "isEmpty":
							value = values.isEmpty();
							break;
						case "first":
							// On an empty list, first and last are null, meaning absent rather
							// than an error.
							value = values.isEmpty() ? null : values.get(0);
							break;
						case "last":
							value = values.isEmpty() ? null : values.get(values.size()-1);
							break;
						default:
							value = null;
							break;
					}
				}
				// A null list element cannot be told apart from a missing one.
				if (value != null)
					return typedKey.asType(ctx, value);
				return null;
			}
		};
	}
}
