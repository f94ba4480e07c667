package com.alvefen.core.entity.facets;

import com.alvefen.core.entity.Attribute;
import com.alvefen.core.system.ActorContext;

import org.checkerframework.checker.nullness.qual.NonNull;

/**
    An <code>AttributeEventHandler</code> performs actions in response to an attribute event.

        On one hand, attribute value can be get/set but it may be that other activities need to
        be performed at the same time. This is where an <code>AttributeEventHandler</code> comes in.
        It can hook an event for an attribute and perform a set of actions.
                
     
        <code>AttributeEventHandler</code> functions are hooked to a given attribute type. Then, any
        event can call the <code>handleEvent</code> method passing in the <code>event</code> with
        the <code>ctx</code> along with the <code>attr</code> value for the action to be performed.
*/
@FunctionalInterface
public interface AttributeEventHandler {
    /**
        Handle an event.
        
        @param ctx the actor context.
        @param event the event being processed.
        @param attr the attribute that event is being performed against.
        
        @return true if the event was handled, false otherwise.
     */
    boolean handleEvent(@NonNull ActorContext ctx, @NonNull EntityEvent event,@NonNull Attribute<?> attr);

    
    /**
     * Shared no-op handler for attribute types that have no handlers facet. It always reports the
     * event as not handled, so callers can invoke a handler without checking for null.
     */
    AttributeEventHandler nullEventHandler = new AttributeEventHandler() {
    
        // The fixed name makes this handler recognizable when handler lists are printed.
        @Override
        public @NonNull String toString() {
            return "nullEventHandler";
        }
    
        @Override
        public boolean handleEvent(@NonNull ActorContext ctx,@NonNull EntityEvent event,@NonNull Attribute<?> attr) {
            return false;
        }
    };
}
