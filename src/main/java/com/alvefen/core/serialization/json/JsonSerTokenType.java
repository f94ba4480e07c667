/*
 * Kinds of JSON token, each tied to the class that implements it. Code that switches on
 * tokenType(), such as the object reader's value conversion, relies on this pairing to pick the
 * cast.
 */
package com.alvefen.core.serialization.json;

import org.checkerframework.checker.nullness.qual.NonNull;

public enum JsonSerTokenType {
	key(JsonSerKey.class), 
	value(JsonSerValue.class), 
	nullValue(JsonSerNullValue.class),
	reference(JsonSerReference.class), 
	namedValue(JsonSerNamedValueSet.class), 
	start(JsonSerStart.class);
	
	public final Class<? extends JsonSerToken> tokenClass;
	
	JsonSerTokenType(@NonNull Class<? extends JsonSerToken> tokenClass) {
		this.tokenClass = tokenClass;
	}
}
