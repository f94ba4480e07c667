/*
 * Exception for a type key that cannot be instantiated, named NotInstantiable plus the key's text,
 * with no message. Its details are built fresh and hold only the type, leaving out any details the
 * parent would add.
 */
package com.alvefen.core.lang;

import com.alvefen.core.lang.detail.MutableDetails;
import com.alvefen.core.type.TypeKey;

import org.checkerframework.checker.nullness.qual.NonNull;

public class NotInstantiableException extends SaRuntimeException {
	private static final long serialVersionUID = 1L;
	private final @NonNull TypeKey<?> type;

	public NotInstantiableException(@NonNull TypeKey<?> type) {
		super(new MultiPartName("NotInstantiable", type.toString()), null, null);
		this.type = type;
	}

	public @NonNull TypeKey<?> typeKeyBeingUsed() {
		return type;
	}

	@Override
	protected @NonNull MutableDetails<@NonNull Object> makeDetails() {
		return new MutableDetails<>(1).add("type", type);
	}
}
