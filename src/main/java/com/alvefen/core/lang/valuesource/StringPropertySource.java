/*
 * Exposes a string and simple values derived from it as named properties. It has the same
 * reflective keys as ObjectPropertySource plus length, case conversions, a char array and UTF-8
 * bytes.
 */
package com.alvefen.core.lang.valuesource;

import com.alvefen.core.system.ActorContext;
import com.alvefen.core.type.Type;

import java.nio.charset.StandardCharsets;
import java.util.Objects;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

public class StringPropertySource implements PropertySource {
	private final @NonNull String value;

	public StringPropertySource(@NonNull String text) {
		this.value = text;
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
			case "length":
				// Length counts UTF-16 code units, so a character outside the Basic Multilingual
				// Plane counts as 2.
				return value.length();
			case "toLower":
				// The no-argument case conversions use the default locale, so results can differ
				// between machines.
				return value.toLowerCase();
			case "toUpper":
				return value.toUpperCase();
			case "chars":
				// chars and bytes build a new array on each call, so callers can modify it without
				// affecting the string.
				return value.toCharArray();
			case "bytes":
				return value.getBytes(StandardCharsets.UTF_8);
			default: 
				return null;
		}
	}
}
