/*
 * Creates a service implementation lazily on the first spi call and returns the cached instance
 * after that. Subclasses supply the creation step through createSpi.
 */
package com.alvefen.core.system;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

public abstract class SystemServiceProvider<C>{

    /**
     * Transient, so Java serialization drops the cache and the next spi call creates the
     * implementation again.
     */
    private transient @Nullable C cachedSpi = null;

    protected final @NonNull C spi(@NonNull SystemActorContext ctx) {
        // The cache is read once into a local, so the null check and the return see the same
        // value.
        @Nullable C spi = cachedSpi;
        if (spi != null)
            return spi;
        @NonNull C newSpi = createSpi(ctx);
        cachedSpi = newSpi;
        return newSpi;
    }

    protected abstract @NonNull C createSpi(@NonNull SystemActorContext ctx);
}
