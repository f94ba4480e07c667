/*
 * Declares a callback that configures an attribute type through its builder, plus a nested variant
 * bound to one attribute value type.
 */
package com.alvefen.core.entity;

import org.checkerframework.checker.nullness.qual.NonNull;

@FunctionalInterface
public interface AttributeBuilder {
    @FunctionalInterface
    static interface TypedAttributeBuilder<T> {
        void build(AttributeType<T>.@NonNull AttributeTypeBuilderSpi builder);
    }



    void build(AttributeType<?>.@NonNull AttributeTypeBuilderSpi builder);
}
