/*
 * Marks an attribute as a primary key without checking any value. support() returns a shared
 * builder that only puts the singleton into the attribute's facets. hasFacet lets other code ask
 * whether an attribute type carries the mark.
 */
package com.alvefen.core.entity.facets;

import com.alvefen.annotation.ClassType;
import com.alvefen.core.entity.AttributeBuilder;
import com.alvefen.core.entity.AttributeType;
import com.alvefen.core.type.SimpleJavaType;
import com.alvefen.core.type.Type;

import org.checkerframework.checker.nullness.qual.NonNull;

public class PrimaryKey implements Facet {
    private PrimaryKey() {
    }

    @ClassType
    public final static @NonNull SimpleJavaType<PrimaryKey> type = SimpleJavaType
            .builder(PrimaryKey.class, Facet.type)
            .declaration(PrimaryKey.class, "type")
            .register();

    public @NonNull String toString() {
        return getClass().getSimpleName();
    }

    private static final @NonNull PrimaryKey singleton = new PrimaryKey();

    public @NonNull Type<? extends Facet> type() {
        return type;
    }

    /**
     * Finds the mark by looking up the facet under PrimaryKey.type; a null result means it is
     * absent.
     */
    public static boolean hasFacet(@NonNull AttributeType<?> attrType) {
        return attrType.tryGetFacet(PrimaryKey.type) != null;
    }

    private static final @NonNull AttributeBuilder support =
            new AttributeBuilder() {
                public void build(AttributeType<?>.AttributeTypeBuilderSpi builder) {
                    // No verifier is added, since the class does not implement AttributeVerifier.
                    builder.attrFacets().put(singleton);
                }
            };

    public static final @NonNull AttributeBuilder support() {
        return support;
    }


}
