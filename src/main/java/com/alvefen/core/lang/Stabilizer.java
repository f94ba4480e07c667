package com.alvefen.core.lang;

import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * A Stabilizer is an object that can return a stable form of itself,
 * for example for lookup purposes.
 */
public interface Stabilizer {
	/**
	 * The result should serve as a lookup key in place of this object.
	 */
	@NonNull Object toStableForm();
}
