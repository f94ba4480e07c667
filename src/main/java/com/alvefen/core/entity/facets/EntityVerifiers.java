/*
 * An entity-type facet that acts as a single entity verifier by running a chain of verifiers.
 * getOrCreateVerifiers registers one instance in an entity type builder's facets on the first call
 * and returns that instance on later calls. tryGetVerifiers reads it back from the entity type, or
 * yields null if none was registered.
 */
package com.alvefen.core.entity.facets;

import com.alvefen.annotation.ClassType;
import com.alvefen.core.entity.Entity;
import com.alvefen.core.entity.EntityType;
import com.alvefen.core.system.ActorContext;
import com.alvefen.core.type.SimpleJavaType;
import com.alvefen.core.type.Type;
import com.alvefen.core.util.NoticeSet;

import java.util.Collection;
import java.util.LinkedList;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
    An implementation of <code>EntityVerifier</code> that maintains a sequence of <code>EntityVerifier</code>
    and checks each one in turn.
    
    The <code>EntityVerifiers</code> is implemented as a <code>Facet</code> of <code>EntityType</code>.
    
    To access an <code>EntityVerifiers</code>, use <code>EntityVerifiers.tryGetVerifiers</code>
 */
public class EntityVerifiers implements EntityVerifier, Facet {
    @ClassType
    public static final @NonNull SimpleJavaType<EntityVerifiers> type = SimpleJavaType.builder(EntityVerifiers.class, Facet.type)
            .declaration(EntityVerifiers.class,"type")
            .register(); 
    
    /**
     * The order in which verifiers are added is the order in which verify checks them.
     */
    private final @NonNull LinkedList<EntityVerifier> verifiers;
    
    private EntityVerifiers() {
        this.verifiers = new LinkedList<>();
    }
    
    public void add(@NonNull EntityVerifier verifier) {
        this.verifiers.add(verifier);
    }
    
    public void add(@NonNull Collection<EntityVerifier> verifiers) {
        this.verifiers.addAll(verifiers);
    }

    @Override
    public @NonNull Type<EntityVerifiers> type() {
        return type;
    }
    
    @Override
    public @NonNull String toString() {
        return "Verifiers"+verifiers;
    }
    
    @Override
    public boolean verify(
            @NonNull ActorContext ctx,
            @NonNull Entity entity,
            @NonNull NoticeSet notices) {
        // Returns false as soon as one verifier asks to stop, and the remaining verifiers are
        // skipped. For results true, false, true, the third is never called. With no verifiers the
        // entity passes and true is returned.
        for(var handler: verifiers) {
            if (!handler.verify(ctx, entity, notices))
                return false;
        }
        return true;
    }
    
    public static @Nullable EntityVerifiers tryGetVerifiers(@NonNull EntityType entityType) {
        return entityType.tryGetFacet(type);
    }
    
    public static @NonNull EntityVerifiers getOrCreateVerifiers(EntityType.@NonNull EntityTypeBuilderSpi builder) {
        // Reusing the registered instance lets verifiers added in separate build steps join the
        // same chain.
        EntityVerifiers verifier = builder.entityFacets().tryGet(type);
        if (verifier != null)
            return verifier;
        verifier = new EntityVerifiers();
        builder.entityFacets().put(verifier);
        return verifier;
    }
}
