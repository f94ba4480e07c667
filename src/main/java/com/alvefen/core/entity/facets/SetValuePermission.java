/*
 * Pairs an attribute with a collection of roles. hasRole tells whether the calling context holds
 * any of those roles. verify, run as an attribute verifier, rejects any change to a value that is
 * already set. support(roles) returns a builder that creates one instance per build and registers
 * it as both facet and verifier.
 */
package com.alvefen.core.entity.facets;

import com.alvefen.annotation.ClassType;
import com.alvefen.core.credentials.Role;
import com.alvefen.core.entity.AttributeBuilder;
import com.alvefen.core.entity.AttributeType;
import com.alvefen.core.lang.MultiPartName;
import com.alvefen.core.system.ActorContext;
import com.alvefen.core.type.SimpleJavaType;
import com.alvefen.core.type.Type;
import com.alvefen.core.util.Level;
import com.alvefen.core.util.NoticeSet;

import java.util.Collection;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

public class SetValuePermission implements AttributeVerifier, Facet {
    /**
     * Stored as passed rather than copied, so later changes to the caller's collection show up
     * here.
     */
    private final @NonNull Collection<Role> roles;

    public SetValuePermission(@NonNull Collection<Role> roles) {
        this.roles = roles;
    }

    @ClassType
    public final static @NonNull SimpleJavaType<SetValuePermission> type =  SimpleJavaType
            .builder(SetValuePermission.class,Facet.type)
            .declaration(SetValuePermission.class,"type")
            .register();

    public @NonNull String toString() {
        return getClass().getSimpleName() + roles;
    }

    /**
     * Returns at the first role whose hasRole(ctx) is true; an empty collection always yields
     * false.
     */
    public boolean hasRole(@NonNull ActorContext ctx) {
        for (Role role : roles) {
            if (role.hasRole(ctx)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean verify(@NonNull ActorContext ctx, @NonNull AttributeType<?> attrType, @Nullable Object previousValue, @Nullable Object value, @NonNull NoticeSet notices) {
        // Same rule as ReadOnly: a null previous value accepts anything, otherwise only a value
        // equal to it passes.
        if (previousValue != null) {
            if (!previousValue.equals(value)) {
                notices.addNotice(Level.SEVERE,
                        new MultiPartName(attrType.multiPartName(), getClass().getSimpleName()),
                        "Attribute value cannot be changed");
                return false;

            }
        }
        return true;
    }

    @Override
    public @NonNull Type<? extends Facet> type() {
        return type;
    }

    public static @NonNull AttributeBuilder support(@NonNull Collection<Role> roles) {
        return new AttributeBuilder() {
            @Override
            public void build(AttributeType<?>.AttributeTypeBuilderSpi builder) {
                // One instance is made per build, and each instance holds the same given roles
                // collection.
                SetValuePermission verifier = new SetValuePermission(roles);
                builder.attrFacets().put(verifier);
                AttributeVerifiers.getOrCreateVerifiers(builder).add(verifier);
            }
        };
    }
}
