/*
 * Contract for values that register themselves into an actor context under a default scope.
 */
package com.alvefen.core.crypto.property;

import com.alvefen.core.system.ActorContext;

import org.checkerframework.checker.nullness.qual.NonNull;

public interface RegisterableProperty {
    void registerProperty(@NonNull ActorContext ctx, boolean defaultSystemProperty);
}
