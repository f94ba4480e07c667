/*
 * Builds attribute-builder pieces that give an attribute its starting value when its entity is
 * initialized. Each support overload returns a TypedAttributeBuilder whose build step uses
 * AttributeEventHandlers to register one event handler on the attribute type being built. That
 * handler sets the attribute only on the standard initialize event. The overloads differ in where
 * the value comes from: a fixed object, a supplier, or a new instance of the attribute's own
 * entity type.
 */
package com.alvefen.core.entity.facets;

import com.alvefen.core.entity.AttributeBuilder;
import com.alvefen.core.entity.AttributeType;
import com.alvefen.core.entity.Entity;
import com.alvefen.core.entity.EntityType;

import java.util.function.Supplier;

import org.checkerframework.checker.nullness.qual.NonNull;

public class InitialValue {
    /**
     * The same value object is set on every initialized attribute, so a mutable value would be
     * shared between entities.
     */
    public static <T> AttributeBuilder.@NonNull TypedAttributeBuilder<T> support(@NonNull T value) {
        return new AttributeBuilder.TypedAttributeBuilder<T>() {
            @Override
            public void build(AttributeType<T>.AttributeTypeBuilderSpi builder) {
                AttributeEventHandlers
                        .toEventHandlers(builder)
                        .addHandler((ctx, event, attribute) -> {
                            // Any other event leaves the attribute untouched and yields false.
                            if (event == EntityEvent.StandardEntityEvent.initialize) {
                                attribute.setValue(ctx, value);
                                return true;
                            } else {
                                return false;
                            }
                        });
            }
        };
    }

    public static <T> AttributeBuilder.@NonNull TypedAttributeBuilder<T> support(@NonNull Supplier<T> value) {
        return new AttributeBuilder.TypedAttributeBuilder<T>() {
            @Override
            public void build(AttributeType<T>.AttributeTypeBuilderSpi builder) {

                AttributeEventHandlers
                        .toEventHandlers(builder)
                        .addHandler((ctx, event, attribute) -> {
                            if (event == EntityEvent.StandardEntityEvent.initialize) {
                                // The supplier is called once per initialize event, so a supplier
                                // such as ArrayList::new gives each entity its own object.
                                attribute.setValue(ctx, value.get());
                                return true;
                            } else {
                                return false;
                            }
                        });
            }
        };
    }

    public static AttributeBuilder.@NonNull TypedAttributeBuilder<Entity> support() {
        return new AttributeBuilder.TypedAttributeBuilder<Entity>() {
            @Override
            public void build(AttributeType<Entity>.AttributeTypeBuilderSpi builder) {
                AttributeEventHandlers
                        .toEventHandlers(builder)
                        .addHandler((ctx, event, attribute) -> {
                            if (event == EntityEvent.StandardEntityEvent.initialize) {
                                // The cast assumes the attribute's value type is an EntityType;
                                // any other value type makes this throw ClassCastException at
                                // initialization.
                                attribute.setValue(ctx, ((EntityType) attribute.valueType()).newInstance(ctx));
                                return true;
                            } else {
                                return false;
                            }
                        });
            }
        };
    }
}
