/*
 * Lists the kinds of token the JSON token reader produces, pairing each kind with the token class
 * that represents it, kept in tokenClass.
 */
package com.alvefen.core.serialization.json.reader;

import org.checkerframework.checker.nullness.qual.NonNull;

public enum JsonSerTokenType {
	key(JsonSerKey.class),
	value(JsonSerValue.class),
	nullValue(JsonSerNullValue.class),
	reference(JsonSerReference.class),
	namedValue(JsonSerNamedValueSet.class),
	start(JsonSerStart.class),
	
	;
	
	public final Class<? extends JsonSerToken> tokenClass;
	
	private JsonSerTokenType(@NonNull Class<? extends JsonSerToken> tokenClass) { this.tokenClass = tokenClass; }
	
}
