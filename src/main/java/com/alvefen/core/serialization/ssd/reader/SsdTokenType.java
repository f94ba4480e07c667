/*
 * Lists the kinds of token the reader can hand out. Each kind is paired with the class that
 * represents it, for callers that switch on tokenType.
 */
package com.alvefen.core.serialization.ssd.reader;

import org.checkerframework.checker.nullness.qual.NonNull;

public enum SsdTokenType {
	key(SsdKey.class),
	value(SsdValue.class),
	nullValue(SsdNullValue.class),
	reference(SsdReference.class),
	namedValue(SsdNamedValueSet.class),
	start(SsdStart.class),
	;

	public final Class<? extends SsdToken> tokenClass;

	SsdTokenType(@NonNull Class<? extends SsdToken> tokenClass) {
		this.tokenClass = tokenClass;
	}
}
