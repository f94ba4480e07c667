/*
 * Declares a single-method factory that builds an ActorContext for the given multi-part name.
 */
package com.alvefen.core.system;

import com.alvefen.core.lang.MultiPartName;

import org.checkerframework.checker.nullness.qual.NonNull;

@FunctionalInterface
public interface ActorContextFactory {
    @NonNull ActorContext newActorContext(@NonNull MultiPartName name);
}
