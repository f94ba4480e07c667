package com.alvefen.core.entity.facets;

import com.alvefen.core.entity.Entity;
import com.alvefen.core.system.ActorContext;

import org.checkerframework.checker.nullness.qual.NonNull;

/**
    An <code>EntityEventHandler</code> performs actions in response to an entity event.

        Each entity may support both verification and handling of entity events.
        <p>
        See <code>EntityEvent</code> for details on the set of default events.
 */
@FunctionalInterface
public interface EntityEventHandler {
    /**
        Handle an event.
        
        @param ctx the actor context.
        @param event the event being processed.
        @param entity the entity that event is being performed against.
        
        @return true if the event was handled, false otherwise.
     */
    boolean handleEvent(@NonNull ActorContext ctx, @NonNull EntityEvent event,@NonNull Entity entity);
    
    /**
     * Shared no-op handler for entity types that have no handlers facet. It always returns false,
     * so callers can invoke a handler without checking for null.
     */
    static final EntityEventHandler nullEventHandler = new EntityEventHandler() {
        
        @Override
        public String toString() {
            return "nullEventHandler";
        }
    
        @Override
        public boolean handleEvent(@NonNull ActorContext ctx,@NonNull EntityEvent event,@NonNull Entity entity) {
            return false;
        }
    };
}
