/*
 * Lets an object build its own log details on demand for an actor context and level; it may return
 * null instead of details.
 */
package com.alvefen.core.log;

import com.alvefen.core.lang.Level;
import com.alvefen.core.lang.detail.Details;
import com.alvefen.core.system.ActorContext;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

@FunctionalInterface
public interface Loggable {
    @Nullable Details<Object> toLogDetails(@NonNull ActorContext ctx, @NonNull Level level);
}
