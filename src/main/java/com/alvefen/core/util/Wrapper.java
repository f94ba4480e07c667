package com.alvefen.core.util;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Implemented by objects that wrap another object, so a chain of wrappers can be searched for one
 * of a given class.
 */
public interface Wrapper {
	/**
	 * This object or one it wraps that is a wrapperType, else null.
	 */
	<T> @Nullable T unwrap(@NonNull Class<T> wrapperType);

	/**
	 * obj itself when it is a type, else what obj unwraps to when it is a Wrapper, else null.
	 */
	static <T> @Nullable T unwrap(@NonNull Class<T> type, @Nullable Object obj) {
		if (type.isInstance(obj))
			return type.cast(obj);
		if (obj instanceof Wrapper)
			return ((Wrapper) obj).unwrap(type);
		return null;
	}
}
