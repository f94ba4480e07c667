/*
 * Exposes reflective facts about a wrapped object as named properties: its Type, class, full and
 * simple class names, and string form. PropertySource.valueOf falls back to it for values that are
 * not keyed sources, maps, lists, arrays or strings.
 */
package com.alvefen.core.lang.valuesource;

import com.alvefen.core.system.ActorContext;
import com.alvefen.core.type.Type;

import java.util.Objects;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

public class ObjectPropertySource implements PropertySource {
	private final @NonNull Object value;

	public ObjectPropertySource(@NonNull Object object) {
		this.value = object;
	}

	@Override
	public @Nullable Object tryGetRawPropertyValue(@NonNull ActorContext ctx,@NonNull String key,
			Type<?> valueKey) {
		switch(key) {
			case "type":
				return Type.valueOf(value);
			case "class":
				return value.getClass();
			case "classFullName":
				return value.getClass().getName();
			case "classShortName":
				return value.getClass().getSimpleName();
			case "string":
				return Objects.toString(value);
			// Unknown keys yield null, which PropertySource.tryGetValue treats as an absent
			// property.
			default: 
				return null;
		}
	}
}
