/*
 * Lifecycle contract for a subsystem with resource type RESOURCE: implementations start and close
 * it against a system actor context.
 */
package com.alvefen.core.system.subsystem;

import com.alvefen.core.system.SystemActorContext;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

public interface SubsystemSpi<RESOURCE extends @Nullable Object> {

    void startSubsystem(
        @NonNull SystemActorContext ctx);

    void closeSubsystem(
        @NonNull SystemActorContext ctx);

}
