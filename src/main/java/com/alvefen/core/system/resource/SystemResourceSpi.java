/*
 * A resource provider hands its resource to actors through resource and releases it through
 * closeResource under a system context.
 */
package com.alvefen.core.system.resource;

import com.alvefen.core.system.ActorContext;
import com.alvefen.core.system.SystemActorContext;

import org.checkerframework.checker.nullness.qual.NonNull;

public interface SystemResourceSpi<RESOURCE> {

    @NonNull RESOURCE resource(@NonNull ActorContext actorCtx);

    void closeResource(@NonNull SystemActorContext ctx);

}
