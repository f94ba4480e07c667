/*
 * Pins an attribute to one allowed value. support(value) returns a builder that creates a
 * RequiredValue holding that value on each build and registers it as both facet and verifier.
 * verify then records a SEVERE notice when a non-null value differs from it.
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
import com.alvefen.core.util.StringHelper;

import java.util.Objects;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

public class RequiredValue implements AttributeVerifier, Facet {
    /**
     * The one value accepted; toString shows it through StringHelper.
     */
    private final @NonNull Object requiredValue;

    private RequiredValue(@NonNull Object requiredValue) {
        this.requiredValue = requiredValue;
    }

    @ClassType
    public final static @NonNull SimpleJavaType<RequiredValue> type =  SimpleJavaType
            .builder(RequiredValue.class,Facet.type)
            .declaration(RequiredValue.class,"type")
            .register();

    public @NonNull String toString() {
        return new StringHelper(getClass()).append(requiredValue).toString();
    }

    @Override
    public boolean verify(@NonNull ActorContext ctx, @NonNull AttributeType<?> attrType, @Nullable Object previousValue, @Nullable Object value, @NonNull NoticeSet notices) {
        // Null passes this check, so pair it with NotNull when the value must also be present.
        if (value != null) {
            // Objects.equals relies on the value's equals, so the types must match: with a
            // required Integer 1, a Long 1L is rejected.
            if (!Objects.equals(value,requiredValue)) {
                notices.addNotice(Level.SEVERE,
                        new MultiPartName(attrType.multiPartName(), getClass().getSimpleName()),
                        "Value must be \"$[#1.p1]\", not \"$[#1.p2]",
                        requiredValue,value);
                return false;

            }
        }
        return true;
    }

    @Override
    public @NonNull Type<? extends Facet> type() {
        return type;
    }

    public static @NonNull AttributeBuilder support(@NonNull Object value) {
        return new AttributeBuilder() {
            @Override
            public void build(AttributeType<?>.AttributeTypeBuilderSpi builder) {
                // A fresh instance is made on each build, so each attribute type built with this
                // builder holds its own facet object.
                RequiredValue verifier = new RequiredValue(value);
                builder.attrFacets().put(verifier);
                AttributeVerifiers.getOrCreateVerifiers(builder).add(verifier);
            }
        };
    }
}
