package com.alvefen.core.entity.facets;

import com.alvefen.core.entity.Attribute;
import com.alvefen.core.system.ActorContext;
import com.alvefen.core.type.SimpleJavaType;

import org.checkerframework.checker.nullness.qual.NonNull;

/**
    Specifies initialization for an attribute
 */
public interface AttributeInitializationFacet extends Facet {
    /**
     * The facet key under which an attribute type's initialization facet is registered and looked
     * up.
     */
    static final @NonNull SimpleJavaType<AttributeInitializationFacet> type = SimpleJavaType
            .builder(AttributeInitializationFacet.class, Facet.type)
            .declaration(AttributeInitializationFacet.class,"type")
            .register();
    
    /**
        Set the initial value of the attribute.
        
        @param ctx the actor context
        @param attribute the attribute to set the value to.
     */
    boolean initAttribute(@NonNull ActorContext ctx, @NonNull Attribute<?> attribute);
}
