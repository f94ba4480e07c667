/*
 * Represents an annotation token read from json input, as a named token whose children hold its
 * values; toString gives @name with no values, @name(a, b) when all values are simple, and
 * @name(...) otherwise.
 */
package com.alvefen.core.serialization.json.reader;

import com.fasterxml.jackson.core.JsonLocation;

import java.util.stream.Collectors;

import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * An annotation token ({@code @name}) with optional values.
 */
public class JsonSerAnnotation extends JsonSerNamedTokenBase {

	public JsonSerAnnotation(@NonNull JsonLocation loc, @NonNull String name) {
		super(loc, name);
	}

	public @NonNull String key() {
		return name;
	}

	@Override
	public @NonNull String toString() {
		if (!hasValue())
			return "@" + name;
		if (!isComplex())
			return "@" + name +
					children.stream()
							.map(String::valueOf)
							.collect(Collectors.joining(", ", "(", ")"));
		return "@" + name + "(...)";
	}
}
