/*
 * Adds closing to the lazily computed single-value supplier. Closing closes the value once, if it
 * was created, and clears the reference.
 */
package com.alvefen.core.util;

import java.util.function.Supplier;

import org.checkerframework.checker.nullness.qual.NonNull;

public class CloseableImmutableSupplier<T extends AutoCloseable> extends ImmutableSupplier<T> implements AutoCloseable {
    public CloseableImmutableSupplier(@NonNull Supplier<T> supplier) {
		super(supplier);
	}

	@Override
    public void close() throws Exception {
        // The check is repeated under the lock, so concurrent closes call close once. The finally
        // clears the value even if close throws.
        if (value != null)
            synchronized(this) {
                if (value != null)
                    try {
                        value.close();
                    } finally {
                        value = null;
                    }
            }
    }
}
