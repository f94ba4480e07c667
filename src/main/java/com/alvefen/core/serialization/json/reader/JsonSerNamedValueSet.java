/*
 * A named group of tokens, reported as the namedValue token type, which can be built from a key
 * token by taking its key as the name. add appends a child without indexing it by name, and key
 * supplies the name a parent's addChild uses for lookup.
 */
package com.alvefen.core.serialization.json.reader;

import com.fasterxml.jackson.core.JsonLocation;

import org.checkerframework.checker.nullness.qual.NonNull;

public class JsonSerNamedValueSet extends JsonSerNamedTokenBase implements JsonSerToken {

	public JsonSerNamedValueSet(@NonNull JsonSerPosition loc, @NonNull String label) {
		super(loc, label);
	}

	public JsonSerNamedValueSet(@NonNull JsonLocation loc, @NonNull String label) {
		super(loc, label);
	}

	public JsonSerNamedValueSet(@NonNull JsonSerKey element) {
		super(element, element.key());
	}


	public void add(@NonNull JsonSerToken token) {
		addChild(token);
	}

	public @NonNull String key() {
		return name;
	}

	@Override
	public @NonNull JsonSerTokenType tokenType() {
		return JsonSerTokenType.namedValue;
	}
}
