/*
 * Exception for the case where no converter links two type keys: the name is NoSuchConverter
 * followed by the two keys' texts, the message reads from -> to, and the details add fromType and
 * toType to the parent's details.
 */
package com.alvefen.core.lang;

import com.alvefen.core.lang.detail.MutableDetails;
import com.alvefen.core.type.TypeKey;

import org.checkerframework.checker.nullness.qual.NonNull;

public class NoSuchConverterException extends SaRuntimeException {
	private static final long serialVersionUID = 1L;
	private final @NonNull TypeKey<?> fromType;
	private final @NonNull TypeKey<?> toType;

	public NoSuchConverterException(@NonNull TypeKey<?> fromType, @NonNull TypeKey<?> toType) {
		super(new MultiPartName("NoSuchConverter", fromType.toString(), toType.toString()),
				fromType + " -> " + toType, null);
		this.fromType = fromType;
		this.toType = toType;
	}

	public @NonNull TypeKey<?> fromTypeKey() {
		return fromType;
	}

	public @NonNull TypeKey<?> toTypeKey() {
		return toType;
	}

	@Override
	protected @NonNull MutableDetails<@NonNull Object> makeDetails() {
		return super.makeDetails().add("fromType", fromType).add("toType", toType);
	}
}
