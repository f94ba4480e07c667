/*
 * Base for providers whose service object of type C is built for an ActorContext by the subclass's
 * createSpi.
 */
package com.alvefen.core.system;

import org.checkerframework.checker.nullness.qual.NonNull;

public abstract class ActorServiceProvider<C> {

    protected final @NonNull C spi(@NonNull ActorContext ctx) {
        // Nothing is cached here, so every call reaches createSpi and any reuse of instances is up
        // to the subclass.
        return createSpi(ctx);
    }

    protected abstract @NonNull C createSpi(@NonNull ActorContext ctx);

}
