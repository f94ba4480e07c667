/*
 * Token naming a property to look up; it prints as the name with a leading "$".
 */
package com.alvefen.core.serialization.json.reader;

import com.fasterxml.jackson.core.JsonLocation;

import org.checkerframework.checker.nullness.qual.NonNull;

public class JsonSerReference extends JsonSerTokenBase implements JsonSerToken {
	private final @NonNull String value;
	
	public JsonSerReference(@NonNull JsonLocation loc,@NonNull String value) {
		super(loc);
		this.value = value;
	}

	/**
	 * JsonSerObjectReader.toValue resolves this name against its properties.
	 */
	public @NonNull String reference() {
		return value;
	}

	@Override
	public @NonNull String toString() {
		return "$"+value;
	}

	@Override
	public @NonNull JsonSerPosition pos() {
		return pos;
	}

	@Override
	public @NonNull JsonSerTokenType tokenType() {
		return JsonSerTokenType.reference;
	}
}
