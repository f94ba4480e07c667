/*
 * An attribute-type facet holding an ordered chain of attribute verifiers for value changes.
 * getOrCreateVerifiers creates and registers one instance per builder on first use and returns
 * that same instance afterwards. tryGetVerifiers reads it back from an attribute type and yields
 * null if none was registered. verify runs the chain in insertion order.
 */
package com.alvefen.core.entity.facets;

import com.alvefen.annotation.ClassType;
import com.alvefen.core.entity.AttributeType;
import com.alvefen.core.system.ActorContext;
import com.alvefen.core.type.SimpleJavaType;
import com.alvefen.core.type.Type;
import com.alvefen.core.util.NoticeSet;

import java.util.Collection;
import java.util.LinkedList;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

public class AttributeVerifiers implements Facet {
    @ClassType
    public static final @NonNull SimpleJavaType<AttributeVerifiers> type = SimpleJavaType.builder(AttributeVerifiers.class, Facet.type)
            .declaration(AttributeVerifiers.class,"type")
            .register(); 
    
    private final @NonNull LinkedList<@NonNull AttributeVerifier> verifiers;
    
    private AttributeVerifiers() {
        this.verifiers = new LinkedList<>();
    }
    
    public void add(@NonNull AttributeVerifier verifier) {
        this.verifiers.add(verifier);
    }
    
    public void add(@NonNull Collection<@NonNull AttributeVerifier> verifiers) {
        this.verifiers.addAll(verifiers);
    }

    @Override
    public @NonNull Type<AttributeVerifiers> type() {
        return type;
    }
    
    @Override
    public @NonNull String toString() {
        return "Verifiers"+verifiers;
    }
    
    public boolean verify(
            @NonNull ActorContext ctx,
            @NonNull AttributeType<?> attrType,
            @Nullable Object previousValue, 
            @Nullable Object value,
            @NonNull NoticeSet notices) {
        for(var handler: verifiers) {
            // Stops at the first verifier that returns false, so later ones are skipped. With
            // verifiers returning true, false, true, only the first two run and the result is
            // false. An empty chain returns true.
            if (!handler.verify(ctx, attrType, previousValue, value, notices))
                return false;
        }
        return true;
    }
    
    public static @Nullable AttributeVerifiers tryGetVerifiers(@NonNull AttributeType<?> attrType) {
        return attrType.tryGetFacet(type);
    }
    
    public static @NonNull AttributeVerifiers getOrCreateVerifiers(AttributeType<?>.@NonNull AttributeTypeBuilderSpi builder) {
        // Looking up first keeps one verifier chain per builder across calls, so verifiers added
        // in separate steps accumulate.
        @Nullable AttributeVerifiers verifier = builder.attrFacets().tryGet(type);
        if (verifier != null)
            return verifier;
        verifier = new AttributeVerifiers();
        builder.attrFacets().put(verifier);
        return verifier;
    }
}
