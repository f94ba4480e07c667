/*
 * Token that names a property; JsonSerObjectReader resolves that name as a raw property, and
 * toString shows it with a leading "$".
 */
package com.alvefen.core.serialization.json;

import com.fasterxml.jackson.core.JsonLocation;

import org.checkerframework.checker.nullness.qual.NonNull;

public class JsonSerReference extends JsonSerTokenBase implements JsonSerToken {
	private final @NonNull String value;
	
	public JsonSerReference(@NonNull JsonLocation loc,@NonNull String value) {
		super(loc);
		this.value = value;
	}

	/**
	 * The name as written, without the "$" that toString adds.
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
