/*
 * Prevents an attribute's value from changing once it has been set. support() returns one shared
 * builder that registers the singleton as both facet and verifier. verify compares the new value
 * with the previous one, and hasFacet reports whether an attribute type carries the facet.
 */
package com.alvefen.core.entity.facets;

import com.alvefen.annotation.ClassType;
import com.alvefen.core.entity.AttributeBuilder;
import com.alvefen.core.entity.AttributeType;
import com.alvefen.core.lang.MultiPartName;
import com.alvefen.core.system.ActorContext;
import com.alvefen.core.type.SimpleJavaType;
import com.alvefen.core.type.Type;
import com.alvefen.core.util.Level;
import com.alvefen.core.util.NoticeSet;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

public class ReadOnly implements AttributeVerifier,Facet {
    private ReadOnly() {}

    @ClassType
    public final static @NonNull SimpleJavaType<ReadOnly> type =  SimpleJavaType
            .builder(ReadOnly.class,Facet.type)
            .declaration(ReadOnly.class,"type")
            .register();

    public @NonNull String toString() {
        return getClass().getSimpleName();
    }

    private static final @NonNull ReadOnly singleton = new ReadOnly();


    @Override
    public boolean verify(@NonNull ActorContext ctx, @NonNull AttributeType<?> attrModel, @Nullable Object previousValue, @Nullable Object value, @NonNull NoticeSet notices) {
        // A null previous value means nothing was set yet, so any first value, null included, is
        // accepted.
        if (previousValue != null) {
            // Uses the previous value's equals: "A" to "A" passes, "A" to "B" fails, and "A" to
            // null fails because equals(null) is false.
            if (!previousValue.equals(value)) {
                notices.addNotice(Level.SEVERE,
                        new MultiPartName(attrModel.multiPartName(), getClass().getSimpleName()),
                        "Value cannot be changed from \"$[#1.p1]\" to $[#1.p2]",
                        previousValue,value);
                return false;

            }
        }
        return true;
    }

    public @NonNull Type<? extends Facet> type() {
        return type;
    }

    public static boolean hasFacet(@NonNull AttributeType<?> attrType) {
        return attrType.tryGetFacet(ReadOnly.type) != null;
    }

    /**
     * Shared by every caller of support(); the stateless singleton is reused across all
     * attributes.
     */
    private static final @NonNull AttributeBuilder support =
            new AttributeBuilder() {
                public void build(AttributeType<?>.AttributeTypeBuilderSpi builder) {
                    builder.attrFacets().put(singleton);
                    AttributeVerifiers.getOrCreateVerifiers(builder).add(singleton);
                }
            };

    public static final @NonNull AttributeBuilder support() {return support;}
}
