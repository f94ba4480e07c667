/*
 * Lets an object report a non-negative ordinal number.
 */
package com.alvefen.core.lang;

import org.checkerframework.checker.index.qual.NonNegative;

@FunctionalInterface
public interface OrdinalKey {
	public @NonNegative int ordinal();
}
