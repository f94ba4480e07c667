/*
 * Provides a resource to actor contexts and lets callers close it and commit or roll back its
 * work; ResourceSet keeps one of these per resource key.
 */
package com.alvefen.core.system.resource;

import com.alvefen.core.system.ActorContext;

import org.checkerframework.checker.nullness.qual.NonNull;

public interface ResourceSpi<RESOURCE extends Object> {
    @NonNull RESOURCE resource(@NonNull ActorContext ctx);

    void closeResource(@NonNull ActorContext ctx);

    void commit(@NonNull ActorContext ctx);

    void rollback(@NonNull ActorContext ctx);
}
