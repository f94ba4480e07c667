/*
 * Callback that pushes an object's bytes into a DigestWriter.
 */
package com.alvefen.core.crypto.digest;

import org.checkerframework.checker.nullness.qual.NonNull;

@FunctionalInterface
public interface Digestible {
	void digest(@NonNull DigestWriter digest);
}
