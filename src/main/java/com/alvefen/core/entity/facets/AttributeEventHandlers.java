/*
 * An attribute-type facet that groups several attribute event handlers and runs them as one.
 * toEventHandlers creates a single instance per attribute type builder on demand and stores it in
 * the builder's facet set. support wraps a handler in an AttributeBuilder that adds the handler
 * there when the builder runs. At event time, tryGetEventHandlers and getEventHandlersOrEmpty
 * fetch the facet from the attribute type; the latter falls back to the shared handler that
 * reports the event as not handled.
 */
package com.alvefen.core.entity.facets;

import com.alvefen.annotation.ClassType;
import com.alvefen.core.entity.Attribute;
import com.alvefen.core.entity.AttributeBuilder;
import com.alvefen.core.entity.AttributeType;
import com.alvefen.core.system.ActorContext;
import com.alvefen.core.type.SimpleJavaType;
import com.alvefen.core.type.Type;

import java.util.LinkedList;
import java.util.List;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

public class AttributeEventHandlers implements AttributeEventHandler, Facet {
    @ClassType
    public static final @NonNull SimpleJavaType<AttributeEventHandlers> type = SimpleJavaType
            .builder(AttributeEventHandlers.class, Facet.type)
            .declaration(AttributeEventHandlers.class,"type")
            .register();

    private final @NonNull List<@NonNull AttributeEventHandler> handlers;
    
    /**
     * Private, so instances come only from toEventHandlers, which registers each one in a
     * builder's facets.
     */
    private AttributeEventHandlers() {
        this.handlers = new LinkedList<>();
    }
    
    public void addHandler(@NonNull AttributeEventHandler handler) {
        this.handlers.add(handler);
    }
    
    public void addHandlers(@NonNull List<@NonNull AttributeEventHandler> handlers) {
        this.handlers.addAll(handlers);
    }

    @Override
    public @NonNull Type<AttributeEventHandlers> type() {
        return type;
    }
    
    @Override
    public @NonNull String toString() {
        return "EventHandlers"+handlers;
    }

    @Override
    public boolean handleEvent(@NonNull ActorContext ctx,@NonNull EntityEvent event,@NonNull Attribute<?> attr) {
        boolean result = false;
        for (AttributeEventHandler handler: handlers) {
            // Each handler is called before the flags are combined, so every handler runs even
            // after one has handled the event. For results false, true, false, all three run and
            // the method returns true. An empty list returns false.
            boolean handled = handler.handleEvent(ctx, event, attr);
            result = result || handled;
        }
        return result;
    }
    
    public static @Nullable AttributeEventHandlers tryGetEventHandlers(@NonNull AttributeType<?> attrType) {
        return attrType.tryGetFacet(type);
    }
    
    public static @NonNull AttributeEventHandler getEventHandlersOrEmpty(@NonNull AttributeType<?> attrType) {
        AttributeEventHandlers handler = tryGetEventHandlers(attrType);
        if (handler != null)
            return handler;
        return AttributeEventHandler.nullEventHandler;
    }
    
    public final static @NonNull AttributeEventHandlers toEventHandlers(AttributeType<?>.@NonNull AttributeTypeBuilderSpi builder) {
        // An existing facet is reused, so repeated calls on one builder add to the same handler
        // list instead of replacing it.
        AttributeEventHandlers handler = builder.attrFacets().tryGet(type);
        if (handler != null)
            return handler;
        handler = new AttributeEventHandlers();
        builder.attrFacets().put(handler);
        return handler;
    }
    
    public static @NonNull AttributeBuilder support(@NonNull AttributeEventHandler handler) {
        return new AttributeBuilder() {
            
            @Override
            public void build(AttributeType<?>.@NonNull AttributeTypeBuilderSpi builder) {
                toEventHandlers(builder).addHandler(handler);
            }
        };
    }
    
}
