/*
 * An entity-type facet that runs a list of entity event handlers as one handler, in insertion
 * order. toEventHandlers creates the facet on first use for an entity type builder, registers it
 * in the builder's entity facets and returns the same instance afterwards. The lookup helpers read
 * it back from an entity type: getEventHandlers goes through getFacet and tryGetEventHandlers may
 * return null. getEventHandlersOrEmpty substitutes the shared handler that reports the event as
 * not handled.
 */
package com.alvefen.core.entity.facets;

import com.alvefen.annotation.ClassType;
import com.alvefen.core.entity.Entity;
import com.alvefen.core.entity.EntityType;
import com.alvefen.core.system.ActorContext;
import com.alvefen.core.type.SimpleJavaType;
import com.alvefen.core.type.Type;

import java.util.LinkedList;
import java.util.List;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
        <code>EntityEventHandlers</code> is a collection of 0 or more <code>EntityEventHandler</code>.
     
        <code>EntityEventHandler</code> may be added at any time but should generally be added on registering.

        The event handlers will be called in the order in which they are declared.
 */
public class EntityEventHandlers implements EntityEventHandler, Facet {
    @ClassType
    public static final @NonNull SimpleJavaType<EntityEventHandlers> type = SimpleJavaType
            .builder(EntityEventHandlers.class, Facet.type)
            .declaration(EntityEventHandlers.class,"type")
            .register(); 
    
    /**
     * Handlers are kept in the order they were added, and handleEvent visits them in this order.
     */
    private final @NonNull LinkedList<@NonNull EntityEventHandler> handlers;
    
    private EntityEventHandlers() {
        this.handlers = new LinkedList<>();
    }
    
    public void addHandler(@NonNull EntityEventHandler handler) {
        this.handlers.add(handler);
    }
    
    public void addHandlers(@NonNull List<@NonNull EntityEventHandler> handlers) {
        this.handlers.addAll(handlers);
    }

    @Override
    public @NonNull Type<EntityEventHandlers> type() {
        return type;
    }
    
    @Override
    public @NonNull String toString() {
        return "EventHandlers"+handlers;
    }
    
    @Override
    public boolean handleEvent(@NonNull ActorContext ctx,@NonNull EntityEvent event,@NonNull Entity entity) {
        boolean result = false;
        for (EntityEventHandler handler: handlers) {
            // Each handler is called before the flags are combined, so no handler is skipped once
            // another returns true. An empty list yields false.
            boolean handled = handler.handleEvent(ctx, event, entity);
            result = result || handled;
        }
        return result;
    }
    
    public static @NonNull EntityEventHandler getEventHandlers(@NonNull EntityType entityType) {
        return entityType.getFacet(type);
    }

    
    public static @Nullable EntityEventHandler tryGetEventHandlers(@NonNull EntityType entityType) {
        return entityType.tryGetFacet(type);
    }
    
    public static @NonNull EntityEventHandler getEventHandlersOrEmpty(@NonNull EntityType entityType) {
        EntityEventHandler handler = tryGetEventHandlers(entityType);
        if (handler != null)
            return handler;
        // Callers can invoke handleEvent on the result without a null check, because the fallback
        // always returns false.
        return EntityEventHandler.nullEventHandler;
    }
    
    public final static @NonNull EntityEventHandlers toEventHandlers(EntityType.@NonNull EntityTypeBuilderSpi builder) {
        // Looking up first keeps one facet per builder, so handlers added in separate calls
        // accumulate in one list.
        EntityEventHandlers handler = builder.entityFacets().tryGet(type);
        if (handler != null)
            return handler;
        handler = new EntityEventHandlers();
        builder.entityFacets().put(handler);
        return handler;
    }
    
}
