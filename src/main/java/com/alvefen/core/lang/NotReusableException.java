/*
 * Exception for a type key that cannot be reused, named NotReusable plus the key's text, with no
 * message. Its details extend the parent's details with the type.
 */
package com.alvefen.core.lang;

import com.alvefen.core.lang.detail.MutableDetails;
import com.alvefen.core.type.TypeKey;

import org.checkerframework.checker.nullness.qual.NonNull;

public class NotReusableException extends SaRuntimeException {
	private static final long serialVersionUID = 1L;
	private final @NonNull TypeKey<?> type;

	public NotReusableException(@NonNull TypeKey<?> type) {
		super(new MultiPartName("NotReusable", type.toString()), null, null);
		this.type = type;
	}

	public @NonNull TypeKey<?> typeKeyBeingUsed() {
		return type;
	}

	@Override
	protected @NonNull MutableDetails<@NonNull Object> makeDetails() {
		return super.makeDetails().add("type", type);
	}
}
