/*
 * Limits the character length of an attribute value's string form to a range. Each verifier
 * overload returns a builder that adds a new instance to the attribute's verifier list. verify
 * converts a non-null value with toString and records a SEVERE notice named maxSize or minSize
 * when the length falls outside the bounds.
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

import java.util.Objects;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

public class StringSizeContaint implements AttributeVerifier, Facet {
    /**
     * Both bounds are inclusive: with 1 and 5, lengths 1 through 5 pass.
     */
    private final int minSize;
    private final int maxSize;

    private StringSizeContaint(int minSize, int maxSize) {
        this.minSize = minSize;
        this.maxSize = maxSize;
    }

    @ClassType
    public final static @NonNull SimpleJavaType<StringSizeContaint> type =  SimpleJavaType
            .builder(StringSizeContaint.class,Facet.type)
            .declaration(StringSizeContaint.class,"type")
            .register();

    public @NonNull String toString() {
        return "StringSize["+ minSize +"-"+ maxSize +"]";
    }

    @Override
    public boolean verify(@NonNull ActorContext ctx, @NonNull AttributeType<?> attrType, @Nullable Object previousValue, @Nullable Object value, @NonNull NoticeSet notices) {
        if (value != null) {
            @NonNull String str = Objects.toString(value);
            // length() counts UTF-16 code units, so a character outside the Basic Multilingual
            // Plane, such as an emoji, counts as 2.
            int calcSize = str.length();
            // Example with bounds 1-5: "abcdef" gives 6, which is over 5, and fails here; "" gives
            // 0, which is under 1, and fails below; "abc" passes both checks.
            if (calcSize > maxSize) {
                notices.addNotice(Level.SEVERE,
                        new MultiPartName(attrType.multiPartName(), "maxSize"),
                        "Value must be fewer than $[#1.p2] charactes, it is currently $[#1.p3] characters",
                        str,
                        maxSize,
                        calcSize
                );
                return false;
            } else if (calcSize < minSize) {
                notices.addNotice(Level.SEVERE,
                        new MultiPartName(attrType.multiPartName(), "minSize"),
                        "Value must be greater than $[#1.p2] charactes, it is currently $[#1.p3] characters",
                        str,
                        minSize,
                        calcSize
                );
                return false;
            }
        }
        return true;
    }

    @Override
    public @NonNull Type<? extends Facet> type() {
        return type;
    }

    /**
     * Fixes the minimum at 1, so an empty string is rejected while null still passes.
     */
    public static @NonNull AttributeBuilder verifier(int maxSize) {
        return new AttributeBuilder() {
            @Override
            public void build(AttributeType<?>.AttributeTypeBuilderSpi builder) {
                // Only the verifier list receives the instance; no facet entry is added.
                AttributeVerifiers.getOrCreateVerifiers(builder)
                        .add(new StringSizeContaint(1,maxSize));
            }
        };
    }

    /**
     * Bounds are taken as given; with minSize greater than maxSize, no length can pass.
     */
    public static @NonNull AttributeBuilder verifier(int minSize, int maxSize) {
        return new AttributeBuilder() {
            @Override
            public void build(AttributeType<?>.AttributeTypeBuilderSpi builder) {
                AttributeVerifiers.getOrCreateVerifiers(builder)
                        .add(new StringSizeContaint(minSize,maxSize));
            }
        };
    }
}
