package com.alvefen.core.type;

import org.checkerframework.checker.nullness.qual.NonNull;

/** A value together with the type it is to be read as. */
public interface TypedValue<V> {
	@NonNull Type<V> valueType();

	@NonNull V value();
}
